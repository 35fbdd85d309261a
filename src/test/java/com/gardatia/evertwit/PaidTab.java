/*
 * Drives the widget configuration screen as a user does. It opens the plugin picker and checks
 * that the paid plugin shows the purchase text, then turns on advanced mode and picks the plugin
 * again. It plays the plugin's own settings through the callback and saves. Last it fires the tab
 * button's broadcast, so the new tab is selected and the widget redraws, and returns the widget id
 * for the caller's assertions.
 */
package com.gardatia.evertwit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardatia.HomeScreen;
import com.gardatia.ListPlugins;
import com.gardatia.OfficeWidgetConfigurationGoogle;
import com.gardatia.OfficeWidgetProvider;
import com.gardatia.R;
import com.gardatia.billing.BillingHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** Adds a paid plugin's tab to a new widget as a user does: the picker keeps it locked until the extra pack is bought. */
class PaidTab {
    /**
     * Receives the intent the configuration started for a result and must finish the settings,
     * e.g. log in and save, before returning.
     */
    interface Settings {
        void play(Intent settings) throws Exception;
    }

    /** Adds and selects the tab; settings plays the plugin's settings screen the widget configuration opens. */
    static int add(String prefix, Settings settings) throws Exception {
        Application ctx = RuntimeEnvironment.getApplication();
        int id = HomeScreen.addWidget(OfficeWidgetProvider.class);
        ActivityController<OfficeWidgetConfigurationGoogle> c = HomeScreen.configure(OfficeWidgetConfigurationGoogle.class, id);
        OfficeWidgetConfigurationGoogle a = c.get();
        // The first pick only reads the row's state; advanced mode is still off, so it must show
        // the purchase text.
        TextView state = pick(a, prefix).findViewById(R.id.spinner_value);
        assertEquals(ctx.getString(R.string.buy_extra_pack_to_unlock_this_plugin), state.getText().toString());
        BillingHelper.setAdvancedMode(ctx, true);
        // pick builds a new picker, so this row is drawn with the plugin unlocked.
        View row = pick(a, prefix);
        row.performClick();
        // The row belongs to the picker activity; the result its click set is handed back to the
        // configuration, as if the picker had finished.
        Activity lp = (Activity) row.getContext();
        shadowOf(a).receiveResult(lp.getIntent(), Activity.RESULT_OK, shadowOf(lp).getResultIntent());
        // Choosing the plugin makes the configuration start its settings for a result, and that
        // intent goes to the callback.
        settings.play(shadowOf(a).getNextStartedActivityForResult().intent);
        // Pauses and resumes the configuration, as happens when the settings screen closes, before
        // saving.
        c.pause().resume();
        a.findViewById(R.id.save_button).performClick();
        // The tab button's broadcast; Robolectric matches no manifest filter with a data scheme, so it goes to the provider by name.
        Intent tab = shadowOf(OfficeWidgetProvider.makeControlPendingIntent(ctx, "active_" + prefix + "#0", id)).getSavedIntent();
        ctx.sendBroadcast(tab.setComponent(new ComponentName(ctx, OfficeWidgetProvider.class)));
        HomeScreen.run();
        return id;
    }

    private static View pick(Activity a, String prefix) {
        a.findViewById(R.id.tab_add_spinner).performClick();
        ListPlugins lp = Robolectric.buildActivity(ListPlugins.class, shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
        // Picker rows follow the order of plugins_prefixes, so the prefix's index there selects
        // its row; an unknown prefix gives -1, getChildAt returns null and the lookup fails.
        int i = Arrays.asList(a.getResources().getStringArray(R.array.plugins_prefixes)).indexOf(prefix);
        return ((ViewGroup) lp.findViewById(R.id.viewWidgetConfig)).getChildAt(i).findViewById(R.id.spinner);
    }
}
