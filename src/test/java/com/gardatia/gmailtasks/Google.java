/*
 * Builds the Robolectric device state that the Google plugin tests share, and acts out the user
 * steps they need. device installs Play services, adds ACCOUNT with an optional token, resets
 * EventBus and locks advanced mode. installApp registers apps that intent resolution can find.
 * signIn walks the permission-then-picker flow on a config activity. widgetWithTab and redraw put
 * a plugin tab on a home-screen widget and draw it, and await polls a condition while pumping the
 * main looper.
 */
package com.gardatia.gmailtasks;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.gardatia.HomeScreen;
import com.gardatia.OfficeWidgetProvider;
import com.gardatia.State;
import com.gardatia.billing.BillingHelper;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** What a device with a Google account and Play services holds, and the steps of signing in. */
class Google {
    /**
     * The one account every test signs in as; the stub servers are built for this address too.
     */
    static final String ME = "ann@example.com";
    static final Account ACCOUNT = new Account(ME, "com.google");

    /** Play services installed, the account on the device, and a token granted for the scope. */
    static void device(String scope, String token) {
        shadowOf(HomeScreen.app().getPackageManager()).installPackage(pkg("com.google.android.gms"));
        shadowOf(AccountManager.get(HomeScreen.app())).addAccount(ACCOUNT);
        // The token is stored under the auth type "oauth2: " followed by the scope, so only a
        // lookup for that scope on this account finds it. A null token leaves the account without
        // one.
        if (token != null) AccountManager.get(HomeScreen.app()).setAuthToken(ACCOUNT, "oauth2: " + scope, token);
        // Clearing the static default instance makes EventBus.getDefault build a new bus, so
        // subscribers from an earlier test receive nothing from this one.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // Every test starts locked; a test unlocks explicitly when it needs the plugin's data.
        BillingHelper.setAdvancedMode(HomeScreen.app(), false);
    }

    static PackageInfo pkg(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        return info;
    }

    /** Installs an app whose activity answers MAIN/LAUNCHER and, if given, another action. */
    static void installApp(String pkg, String label, String action, String scheme) {
        // The single activity of an installed app is always named as the package plus ".Main".
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(HomeScreen.app().getPackageManager());
        pm.installPackage(pkg(pkg));
        // ActivityInfo.loadLabel returns nonLocalizedLabel when set, so app pickers show this
        // label.
        pm.addActivityIfNotPresent(cn).nonLocalizedLabel = label;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Implicit intents carry the default category, so without it the activity would not
        // resolve for them.
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(cn, launcher);
        // With a null action only the launcher filter exists, which is how GoogleTasksTest
        // installs its tasks app; scheme is used only together with an action.
        if (action != null) {
            IntentFilter f = new IntentFilter(action);
            f.addDataScheme(scheme);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(cn, f);
        }
    }

    /** Log-in button: GET_ACCOUNTS asked (1003) and granted, then the account picked in the picker. */
    static void signIn(Activity a, int button, int pickerCode) {
        a.findViewById(button).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // The button must ask for GET_ACCOUNTS with request code 1003; anything else fails the
        // test at once.
        if (asked.requestCode != 1003 || !Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.GET_ACCOUNTS))
            throw new AssertionError("GET_ACCOUNTS not asked");
        // Granting comes before the result is delivered, so the activity's own permission check
        // passes while it handles the result.
        shadowOf(HomeScreen.app()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        a.onRequestPermissionsResult(1003, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // The picker must be the next activity started for result; its code depends on the plugin,
        // 1000 for Gmail and 2 for Tasks.
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        if (picker.requestCode != pickerCode) throw new AssertionError("picker code " + picker.requestCode);
        // Returns ME as the chosen account name, the way the system account picker would.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ME));
    }

    /** A widget whose selected tab is the given plugin tab, drawn once. */
    static int widgetWithTab(String tab) {
        int id = HomeScreen.addWidget(OfficeWidgetProvider.class);
        State s = State.getState(HomeScreen.app(), id);
        // Appends the tab to the existing list and then selects it through widgetViewMode. For
        // example, with two tabs already present the new one lands at index 2 and the mode becomes
        // 2.
        s.showTabs = Arrays.copyOf(s.showTabs, s.showTabs.length + 1);
        s.showTabs[s.showTabs.length - 1] = tab;
        s.widgetViewMode = s.showTabs.length - 1;
        // Stored before returning, so the provider reads the new tab when redraw sends its
        // broadcast.
        State.storeState(HomeScreen.app(), id, s);
        return id;
    }

    /** Asks the provider to redraw, as the update alarm does, and waits until the app is quiet. */
    static void redraw() {
        // An explicit component delivers the broadcast only to OfficeWidgetProvider.
        HomeScreen.app().sendBroadcast(new Intent("com.organizer.GET_COUNTERS")
                .setComponent(new ComponentName(HomeScreen.app(), OfficeWidgetProvider.class)));
        HomeScreen.run();
    }

    static void await(Callable<Boolean> done) throws Exception {
        // Up to 400 polls 25 ms apart, about ten seconds, idling the main looper each time so
        // results posted there can make the condition true.
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a condition that became true on the last idle still
        // passes.
        if (!done.call()) throw new AssertionError("timed out");
    }
}
