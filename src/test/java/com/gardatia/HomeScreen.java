/*
 * Keeps static state that every test in the run shares: the next widget id, and one Service per
 * class name tied to the Application it was built in. addWidget and configure both end with run.
 * That loop lets the app settle by idling the main looper, creating and starting the services the
 * app asked for, and waiting on the provider's update tasks. tabs, rows and texts then turn the
 * widget's applied view, or the rows from its RemoteViewsService, into strings.
 */
package com.gardatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The home screen's part, as a launcher plays it: binds widget ids to a provider, opens the
 * configure activity, runs the services the app starts, and reads back what the widget shows.
 */
public class HomeScreen {
    /**
     * Starts at 1 and only grows, even across tests, so an id is never handed out twice.
     */
    private static int nextWidgetId = 1;
    /**
     * Keyed by class name, so a second start of the same service calls onStartCommand on the
     * existing instance, as Android does, instead of creating a new one.
     */
    private static final Map<String, Service> services = new HashMap<String, Service>();
    /**
     * Tracks which Application the cache belongs to; when a test brings a new one, startService
     * clears the cache so that no service carries over from another test.
     */
    private static Application servicesApp;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Binds a new widget id to the provider and sends it APPWIDGET_UPDATE, as the host does. */
    public static int addWidget(Class<? extends OfficeWidgetProvider> provider) {
        int id = nextWidgetId++;
        shadowOf(AppWidgetManager.getInstance(app())).bindAppWidgetId(id, new ComponentName(app(), provider));
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app(), provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        // Lets the provider's update finish before the id is returned, so the caller gets a widget
        // that has already been drawn.
        run();
        return id;
    }

    /** Opens a configure activity for the widget with the launcher's intent. */
    public static <T extends Activity> ActivityController<T> configure(Class<T> activity, int appWidgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(new ComponentName(app(), activity))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // setup creates, starts, resumes and shows the activity; run then delivers what its
        // onCreate sent or started.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        run();
        return controller;
    }

    /**
     * Delivers what is pending: main-looper messages, broadcasts, started services and the
     * AsyncTasks they run, until the app has been quiet for a while.
     */
    public static void run() {
        // The 30-second cap stops a task that never ends from hanging the caller; when it is
        // reached, run returns quietly and leaves work pending.
        long end = System.currentTimeMillis() + 30000;
        int quiet = 0;
        // Stops after five quiet passes in a row, and any busy pass resets the count to 0. For
        // example, an app that is already settled returns after five passes of 60 ms each, about
        // 300 ms.
        while (quiet < 5 && System.currentTimeMillis() < end) {
            // This check must come before idle, which empties the queue and would hide the fact
            // that messages had been waiting.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // The shadow only queues started services, so this loop drains the queue itself; each
            // start counts as work because it may post more.
            while ((started = shadowOf(app()).getNextStartedService()) != null) {
                startService(started);
                busy = true;
            }
            // Provider update tasks that are neither finished nor cancelled keep the loop busy,
            // because their results arrive later than this pass; null entries are ignored.
            for (int i = 0; i < OfficeWidgetProvider.mUpdateTasksMap.size(); i++) {
                WidgetUpdateTask task = OfficeWidgetProvider.mUpdateTasksMap.valueAt(i);
                busy |= task != null && task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled();
            }
            quiet = busy ? 0 : quiet + 1;
            try {
                // Waits briefly while busy so that later work can land, and longer once quiet.
                Thread.sleep(busy ? 20 : 60);
            } catch (InterruptedException e) {
                // An interrupt ends run at once and leaves any pending work undelivered.
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        ComponentName component = intent.getComponent();
        // Builds only the app's own services; an intent with no component, or one aimed at another
        // package, is dropped without notice.
        if (component == null || !component.getPackageName().equals(app().getPackageName())) return;
        if (servicesApp != app()) {
            services.clear();
            servicesApp = app();
        }
        try {
            Service service = services.get(component.getClassName());
            if (service == null) {
                // The class name comes from the intent, so the cast is unchecked; a name that is
                // not on the classpath surfaces as an IllegalStateException.
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
                // create runs onCreate just once, when the service is first built; later starts
                // skip it.
                service = Robolectric.buildService(type, intent).create().get();
                services.put(component.getClassName(), service);
            }
            // Passes flags 0 and start id 1 every time and ignores the return value, so the
            // service's restart mode has no effect here.
            service.onStartCommand(intent, 0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Brings the launcher to the front, as pressing Home does (Utils.homeIsShowing then sees it). */
    public static void showHome() {
        // Two fakes work together: the package manager resolves the HOME intent to a launcher
        // package, and the activity manager's only running task has that package's activity at its
        // base, so a comparison of the two finds the launcher in front.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.launcher";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(home, launcher);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName("com.launcher", "com.launcher.Home");
        task.numRunning = 1;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
    }

    /** Fires the scheduled alarm whose intent names this service class or action, as its time comes. */
    public static void fireAlarm(String what) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // Fires just the first matching alarm in getScheduledAlarms, then lets what it started
        // settle.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Because && binds tighter than ||, a match means either the action equals what, or
            // the intent has a component whose class name equals it.
            if (what.equals(intent.getAction()) || intent.getComponent() != null && what.equals(intent.getComponent().getClassName())) {
                alarms.fireAlarm(alarm);
                run();
                return;
            }
        }
        // A missing alarm fails the caller at once instead of passing quietly.
        throw new AssertionError("no alarm for " + what);
    }

    /** The widget's view as the host last applied it. */
    public static View widgetView(int appWidgetId) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(appWidgetId);
    }

    /** The tabs: each tab button's description and its badge, if any. */
    public static List<String> tabs(int appWidgetId) {
        List<String> tabs = new ArrayList<String>();
        collectTabs(widgetView(appWidgetId), tabs);
        return tabs;
    }

    private static void collectTabs(View view, List<String> tabs) {
        // A hidden subtree is skipped whole, so tabs that the layout hides are not listed.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        // A tab is recognised by its btn_background view, and its badge is the btn_warn view under
        // the same parent. For example, a description D with badge text 3 gives "D (3)", while an
        // empty or hidden badge adds nothing.
        if (view.getId() == R.id.btn_background) {
            View parent = (View) view.getParent();
            TextView badge = parent.findViewById(R.id.btn_warn);
            boolean shown = badge != null && badge.getVisibility() == View.VISIBLE && badge.getText().length() > 0;
            tabs.add(view.getContentDescription() + (shown ? " (" + badge.getText() + ")" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTabs(((ViewGroup) view).getChildAt(i), tabs);
        }
    }

    /** The rows of the selected tab, read through MyRemoteViewsService as the host binds it. */
    public static List<String> rows(int appWidgetId) {
        Intent intent = new Intent(app(), MyRemoteViewsService.class)
                .putExtra("appWidgetId", appWidgetId)
                .putExtra("text_align", app().getString(R.string.text_align));
        // Putting the intent's own URI into its data makes intents that differ only in their
        // extras, such as the widget id, compare as unequal, as per-widget RemoteViews adapters
        // need.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        // Builds a new service on every call and runs onCreate and onDataSetChanged the way a host
        // does before it asks for rows.
        RemoteViewsService service = Robolectric.buildService(MyRemoteViewsService.class, intent).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews views = factory.getViewAt(i);
            // Rows that come back as null are skipped rather than listed as blank.
            if (views == null) continue;
            // apply inflates the row with no parent so that texts can walk it. Text views reading
            // Mon and 3 give "Mon | 3 | ", which trim turns into "Mon | 3 |".
            View row = views.apply(app(), null);
            rows.add(texts(row).trim());
        }
        return rows;
    }

    /** All visible text under a view, joined by " | ". */
    public static String texts(View view) {
        // A view that is invisible or gone adds nothing, and neither do its children.
        if (view == null || view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty text views add nothing, which keeps separators from doubling.
            return text.length() > 0 ? text + " | " : "";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }
}
