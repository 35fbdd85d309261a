package com.gardatia.local.utils.fullpluginslist;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardatia.OfficeWidgetProvider;
import com.gardatia.R;
import com.gardatia.State;
import com.gardatia.local.utils.Constants;
import com.gardatia.local.utils.Utils;
import com.gardatia.theme.Theme;
import com.gardatia.theme.ThemeEngine;

/**
 * Popup that lists the widget's tabs as buttons next to the widget, positioned from the launcher's
 * source bounds. The built layout is cached per widget id so it can be reused on later openings.
 */
public class FullPluginsListActivity extends Activity {
    private static final String TAG = FullPluginsListActivity.class.getSimpleName();
    private int fadeInAnimation = R.anim.push_down_in;
    private int fadeOutAnimation = R.anim.push_down_out;
    private Rect bounds;
    private FrameLayout scrollView;
    private LinearLayout container;
    private int mAppWidgetId;
    private static int statusBar;
    private int padding;
    private boolean isStatusBarOnTop;
    LinearLayout fullPluginsListLayout;

    /**
     * These are static, so they are shared by all instances. A cached layout is reused only while
     * the orientation matches the value stored here.
     */
    public static CacheViewProvider cacheProvider;
    public static int screenOrientation;
    private int layoutForInflate;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        overridePendingTransition(fadeInAnimation, fadeOutAnimation);
        cacheProvider = CacheViewProvider.getInstance(FullPluginsListActivity.this);

        if (extras != null) {
            // If the extra is absent, the id falls back to INVALID_APPWIDGET_ID.
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            Log.d(TAG, "ID: " + mAppWidgetId);
        } else {
            finish();
        }
        // A transparent window background, so only the button strip shows over the home screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // This must come before any setContentView call, all of which happen later in onResume.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics( displaymetrics );

        padding = getResources().getDimensionPixelSize(R.dimen.padding_more_buttons);

    }



    @Override
    protected void onResume() {
        super.onResume();
        // These are the widget's on-screen rectangle as given by the launcher. All margins in
        // setLayoutParams are derived from them.
        bounds = getIntent().getSourceBounds();
        statusBar = getStatusBarHeight(this);
        Log.d(TAG, "Bnds centerX: " + bounds.centerX() + "  centerY: " + bounds.centerY() + " exactCenterX: " + bounds.exactCenterX() + " height: " + bounds.height() + " width: " + bounds.width() + " right: " + bounds.right + " top: " + bounds.top+" left: " + bounds.left);
        final State widgetState = State.getState(this, mAppWidgetId);
        Theme theme = widgetState.getTheme();

        // Themes with pressed icons always rebuild the list, because the highlighted icon depends
        // on the current view mode.
        if(theme.needUsePressedIcons()){
            setContentView(R.layout.full_plugins_list_activity);
            screenOrientation = getResources().getConfiguration().orientation;
            ThemeEngine t = ThemeEngine.getInstance();
            Log.d(TAG, "Window: " + getWindow() + " .decorWindow: " + getWindow().getDecorView());
            initLayout(widgetState, getWindow().getDecorView());

            try {
                int[] backgroundSelected = theme.getTabResources()[widgetState.getButtonsPosition().getId()];
                new LoadAsyncIcons(widgetState, theme, container,layoutForInflate, t, backgroundSelected[1]).execute();
            } catch (NullPointerException e) {
                Log.e(TAG, e.getLocalizedMessage() + " error");
            }
        } else if (cacheProvider.getCache(mAppWidgetId) != null && screenOrientation == getResources().getConfiguration().orientation) {
            ViewGroup cache = cacheProvider.getCache(mAppWidgetId);
            ((ViewGroup) cache.getParent()).removeAllViews();
            setContentView(cacheProvider.getCache(mAppWidgetId));
            initLayout(widgetState, cache);
            // Cached buttons already carry their icons, so only the badges and click listeners are
            // refreshed.
            new SetNotificationAndListeners(widgetState, container).execute();
        } else {
            setContentView(R.layout.full_plugins_list_activity);
            screenOrientation = getResources().getConfiguration().orientation;

            ThemeEngine t = ThemeEngine.getInstance();
            Log.d(TAG, "Window: " + getWindow() + " .decorWindow: " + getWindow().getDecorView());
            initLayout(widgetState, getWindow().getDecorView());

            try {
                int[] backgroundSelected = theme.getTabResources()[widgetState.getButtonsPosition().getId()];
                new LoadAsyncIcons(widgetState, theme, container,layoutForInflate, t, backgroundSelected[1]).execute();
            } catch (NullPointerException e) {
                Log.e(TAG, e.getLocalizedMessage() + " error");
            }

        }

        this.container.setBackgroundResource(theme.getBackgroundPluginsActivity(widgetState));
        fullPluginsListLayout = (LinearLayout) findViewById(R.id.fullPluginsListLayout);
        // Posted so it runs after layout. Only then are the container's measured sizes and the
        // content view's top known.
        fullPluginsListLayout.post(new Runnable() {
            public void run() {
                isStatusBarOnTop = isStatusBarOnTopInit(getWindow());
                LinearLayout.LayoutParams params = setLayoutParams(widgetState);
                scrollView.setLayoutParams(params);
            }
        });

        scrollView.setVisibility(View.VISIBLE);

        // A tap anywhere outside the buttons closes the list.
        fullPluginsListLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                overridePendingTransition(fadeInAnimation, fadeOutAnimation);
            }
        });

        IntentFilter timeChangeIntentFilter = new IntentFilter();
        timeChangeIntentFilter.addAction(Intent.ACTION_TIME_TICK);
        timeChangeIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        timeChangeIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        // This is registered in onResume and unregistered in onPause, so the two calls stay
        // paired.
        registerReceiver(timeChangedReceiver, timeChangeIntentFilter);

    }

    /**
     * Bottom buttons use a horizontal strip; any other position uses a vertical one. This sets the
     * fields read later by setLayoutParams and the receiver.
     */
    private void initLayout(State widgetState, View view) {
        if (widgetState.getButtonsPosition() == State.ButtonsPosition.BOTTOM) {
            layoutForInflate = R.layout.tab_buttons_linear_layout_bottom;
            container = (LinearLayout) view.findViewById(R.id.containerHorizontal);
            scrollView = (HorizontalScrollView) view.findViewById(R.id.listScrollHorizontal);
        } else {
            layoutForInflate = R.layout.tab_buttons_linear_layout_side;
            container = (LinearLayout) view.findViewById(R.id.containerVertical);
            scrollView = (ScrollView) view.findViewById(R.id.listScrollVertical);
        }
    }

    @SuppressWarnings("deprecation")
    private LinearLayout.LayoutParams setLayoutParams(State widgetState) {
        LinearLayout.LayoutParams params;
        if (widgetState.getButtonsPosition() == State.ButtonsPosition.BOTTOM) {
            params = setLayoutParams(widgetState,container.getMeasuredWidth());
            Log.d(TAG, "measured Width "+container.getMeasuredWidth());
        } else {
            params = setLayoutParams(widgetState,container.getMeasuredHeight());
            Log.d(TAG, "measured Height "+container.getMeasuredHeight());
        }
        return params;
    }

    @SuppressWarnings("deprecation")
    private LinearLayout.LayoutParams setLayoutParams(State widgetState, int measuredSize) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        if (widgetState.getButtonsPosition() == State.ButtonsPosition.BOTTOM) {
            // The strip's top sits a fixed height above the widget's bottom edge. Margins are
            // relative to the content area, hence the status bar is subtracted when it is on top.
            params.topMargin = (bounds.bottom - getResources().getDimensionPixelSize(R.dimen.full_plugin_list_bottom_height));
            if (isStatusBarOnTop) {
                params.topMargin -= statusBar;
            }

            ((HorizontalScrollView)scrollView).setFillViewport(true);

            if (bounds.left + padding - measuredSize>0){
                params.width = measuredSize;
                params.leftMargin = bounds.left + padding - measuredSize ;
            } else {
                params.width = bounds.left + padding;
                params.leftMargin = 0;
            }
        } else {
            // Side example: bounds.top=500, padding=20, statusBar=50, measured=300. The status bar
            // is on top, so topMargin=170 and the strip ends at 520. The test itself always
            // subtracts the status bar.
            if (bounds.top + padding - measuredSize - statusBar>0) {
                params.height = measuredSize;
                if (isStatusBarOnTop) {
                    params.topMargin = (bounds.top + padding - measuredSize - statusBar);
                } else {
                    params.topMargin = (bounds.top + padding - measuredSize );
                }
            } else {
                if (isStatusBarOnTop) {
                    params.height = bounds.top + padding-statusBar;
                } else {
                    params.height = bounds.top + padding;
                }
                params.topMargin = 0;
            }
            // The vertical strip is aligned with the widget's left edge.
            params.leftMargin = bounds.left;
        }
        return params;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Positions come from the source bounds, which no longer fit a new configuration, so the
        // list closes instead of relaying out.
        finish();
        overridePendingTransition(fadeInAnimation, fadeOutAnimation);
    }

    /**
     * Calendar and clock tabs only get their icons redrawn; their count stays 0, so they never
     * show a badge. Ids are looked up by name plus idx, and getIdentifier gives 0 when a name is
     * missing.
     */
    private void getPluginsNotifies(View tabWrapper, String plugin, int index, String idx, State state) {
        int n = 0;
        if (plugin.contains("calendar")) {
            changeCalendarIcon(state.getTheme(), tabWrapper, State.getTabCalendarState(this, mAppWidgetId));
        } else if (plugin.contains("clock")) {
            changeClockIcon(state, tabWrapper);
        } else {
            n = state.getNotifiesOfTab(index);
        }

        int warn_bg=getResources().getIdentifier("btn_warn_bg" + idx, "id", getPackageName());
        int warn=getResources().getIdentifier("btn_warn" + idx, "id", getPackageName());

        if (n != 0) {
            int notificationBgId=R.drawable.red_circle;
            if(state.theme==Theme.NOKIA.getId())notificationBgId=R.drawable.nokia_notification_bg;

            if(warn!=0 && warn_bg!=0) {
                ((TextView) tabWrapper.findViewById(warn)).setText(n > Constants.MAX_COUNT_UNREAD_MSG ? "99+" : "" + n);
                tabWrapper.findViewById(warn_bg).setVisibility(View.VISIBLE);
                ((ImageView)tabWrapper.findViewById(warn_bg)).setImageResource(notificationBgId);
                tabWrapper.findViewById(warn).setVisibility(View.VISIBLE);
            }
        } else {
            tabWrapper.findViewById(warn_bg).setVisibility(View.INVISIBLE);
            tabWrapper.findViewById(warn).setVisibility(View.INVISIBLE);
        }
    }

    private void changeClockIcon(State state, View tabWrapper) {
        Theme theme = state.getTheme();
        Bitmap clockIcon = theme.getClockIcon(this, State.getTabClockState(this, mAppWidgetId));
        ImageView back = (ImageView) tabWrapper.findViewById(R.id.btn_background);
        back.setImageBitmap(clockIcon);
    }

    private void changeCalendarIcon(Theme theme, View tabWrapper, boolean isPressed) {
        Bitmap calendarIcon = theme.getCalendarIcon(getApplicationContext(), isPressed);
        ((ImageView)tabWrapper.findViewById(R.id.btn_background)).setImageBitmap(calendarIcon);
    }

    /**
     * Returns 0 if the platform has no status_bar_height resource.
     */
    public static int getStatusBarHeight(Context c) {
        int result = 0;
        int resourceId = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = c.getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    // The status bar is shown on top when the content view does not start at the window's top edge.
    public static boolean isStatusBarOnTopInit(Window window){
        int contentViewTop = 0;
        if (window.findViewById(Window.ID_ANDROID_CONTENT) !=null) {
            contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        }

        return contentViewTop != 0;
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
        finish();
        // overridePendingTransition must follow finish for the exit animation to apply.
        overridePendingTransition(fadeInAnimation, fadeOutAnimation);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(timeChangedReceiver);
    }

    /**
     * Inflates one button per tab in the background and hands each to the UI thread, then adds the
     * settings button last. SetNotificationAndListeners relies on this order.
     */
    private class LoadAsyncIcons extends AsyncTask<Void, RelativeLayout, Void> {
        private State widgetState;
        private Theme theme;
        private LinearLayout container;
        private int layoutForInflate;

        private LoadAsyncIcons(State widgetState, Theme theme, LinearLayout container,
                               int layoutForInflate, ThemeEngine t, int backgroundId) {
            this.widgetState = widgetState;
            this.theme = theme;
            this.container = container;
            this.layoutForInflate = layoutForInflate;
            Log.d(TAG, "themeEngine " + t + " .widgetState: " + widgetState+" .getPos"+ widgetState.getButtonsPosition());
        }

        @Override
        protected Void doInBackground(Void... params) {
            LayoutInflater li = (LayoutInflater) FullPluginsListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            for (int i = 0; i < widgetState.getShowTabs().length; i++) {
                // Inflated without a parent; the view is attached later by addView.
                final RelativeLayout tabWrapper = (RelativeLayout) li.inflate(layoutForInflate, null);
                if (widgetState.getShowTabs()[i].contains("calendar")) {
                    // Only the tab matching the current view mode gets the pressed icon.
                    boolean isPressed = theme.needUsePressedIcons() && i == widgetState.getWidgetViewMode();
                    changeCalendarIcon(theme, tabWrapper, isPressed);
                } else if (widgetState.getShowTabs()[i].contains("clock")) {
                    boolean isPressed = theme.needUsePressedIcons() && i == widgetState.getWidgetViewMode();
                    Bitmap clockIcon = theme.getClockIcon(getApplicationContext(), isPressed);
                    ((ImageView) tabWrapper.findViewById(R.id.btn_background)).setImageBitmap(clockIcon);
                } else {
                    TypedArray ar_pressed = null;
                    if (theme.needUsePressedIcons()) {
                        ar_pressed = widgetState.getTheme().getIconsArrayPressed(getResources());
                    }
                    TypedArray ar = widgetState.getTheme().getIconsArray(getResources());

                    String prefix = Utils.getPluginPrefix(widgetState.getShowTabs()[i]);
                    // The prefix's position in plugins_prefixes is the index into the theme's icon
                    // arrays.
                    int icId = Utils.indexOf(getResources().getStringArray(R.array.plugins_prefixes), prefix);

                    int resId;
                    if (theme.needUsePressedIcons() && ar_pressed != null) {
                        if (widgetState.getWidgetViewMode() == i) {
                            resId = ar_pressed.getResourceId(icId, 0);
                        } else {
                            resId = ar.getResourceId(icId, 0);
                        }
                        ar_pressed.recycle();
                        ar.recycle();
                    } else {
                        resId = ar.getResourceId(icId, 0);
                        ar.recycle();
                    }

                    ((ImageView) tabWrapper.findViewById(R.id.btn_background)).setImageResource(resId);
                    ((ImageView) tabWrapper.findViewById(R.id.btn_background)).setImageLevel(Utils.getPluginInstanceNumber(widgetState.getShowTabs()[i]));
                }

                tabWrapper.setVisibility(View.VISIBLE);
                publishProgress(tabWrapper);
            }
            // The settings button is always the last child.
            publishProgress(setSettingsIcon(li));
            return null;
        }

        private RelativeLayout setSettingsIcon(LayoutInflater li) {
            final RelativeLayout tabWrapper = (RelativeLayout) li.inflate(layoutForInflate, null);
            ((ImageView) tabWrapper.findViewById(R.id.btn_background)).setImageResource(theme.getBigSettingsIcon());
            tabWrapper.setVisibility(View.VISIBLE);
            return tabWrapper;
        }

        @Override
        protected void onProgressUpdate(RelativeLayout... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread, where adding views is allowed.
            container.addView(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            ViewGroup  topLayout= (ViewGroup) findViewById(R.id.fullPluginsListLayout);
            // The finished root layout is cached for the next opening of this widget in the same
            // orientation.
            cacheProvider.addCache(mAppWidgetId, topLayout);
            // Badges and listeners are attached only after every button has been added.
            new SetNotificationAndListeners(widgetState, FullPluginsListActivity.this.container).execute();

            FullPluginsListActivity.this.fullPluginsListLayout = (LinearLayout) findViewById(R.id.fullPluginsListLayout);
            // The container has grown since the first layout pass, so the strip is positioned
            // again.
            FullPluginsListActivity.this.fullPluginsListLayout.post(new Runnable() {
                public void run() {
                    isStatusBarOnTop = isStatusBarOnTopInit(getWindow());
                    LinearLayout.LayoutParams params = setLayoutParams(widgetState);
                    scrollView.setLayoutParams(params);
                }
            });

        }
    }

    /**
     * Child i maps to getShowTabs()[i], except the last child, which is the settings button.
     */
    private class SetNotificationAndListeners extends AsyncTask<Void, ViewAndIndex, Void> {
        /**
         * A marker that no tab index can take.
         */
        private int SETTINGS_BUTTON_INDEX = -1;
        private State widgetState;
        private LinearLayout ll;

        private SetNotificationAndListeners(State widgetState, LinearLayout ll) {
            this.widgetState = widgetState;
            this.ll = ll;
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (int i = 0; i < ll.getChildCount(); i++) {
                if (i == ll.getChildCount() - 1) {
                    publishProgress(new ViewAndIndex(ll.getChildAt(i), SETTINGS_BUTTON_INDEX));
                } else {
                    publishProgress(new ViewAndIndex(ll.getChildAt(i), i));
                }

            }
            return null;
        }

        @Override
        protected void onProgressUpdate(final ViewAndIndex... child) {
            super.onProgressUpdate(child);
            final int index = child[0].index;
            if (index != SETTINGS_BUTTON_INDEX)
                getPluginsNotifies(child[0].view, widgetState.getShowTabs()[index], index, "", widgetState);

            // A tab sends its "active_" control intent, and settings opens the config activity.
            // The list closes either way, even if sending was canceled.
            child[0].view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        if (index != SETTINGS_BUTTON_INDEX)
                            OfficeWidgetProvider.makeControlPendingIntent(getApplicationContext(), "active_" + widgetState.getShowTabs()[index],
                                    mAppWidgetId).send();
                        else
                            OfficeWidgetProvider.makeControlPendingIntent(getApplicationContext(), "com.organizer.OPEN_CONFIG_ACTIVITY",
                                    mAppWidgetId).send();
                    } catch (PendingIntent.CanceledException e) {
                        Log.e(TAG, e.getLocalizedMessage());
                    }
                    finish();
                    overridePendingTransition(fadeInAnimation, fadeOutAnimation);
                }
            });
        }
    }

    /**
     * Pairs a child view with its tab index for publishProgress.
     */
    private class ViewAndIndex{
        View view;
        int index;

        private ViewAndIndex(View view, int index) {
            this.view = view;
            this.index = index;
        }
    }

    /**
     * Redraws the clock icons in the cached layout every minute and on time or zone changes.
     * Nothing happens when no layout is cached. Child i of the cached container matches
     * getShowTabs()[i].
     */
    private final BroadcastReceiver timeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            State state = State.getState(context, mAppWidgetId);
            if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED) || action.equals(Intent.ACTION_TIME_TICK)) {
                ViewGroup cache = cacheProvider.getCache(mAppWidgetId);
                if (cache != null) {
                    LinearLayout containers = (LinearLayout) cache.findViewById(container.getId());
                    for (int i = 0; i < state.getShowTabs().length; i++) {
                        if (state.getShowTabs()[i].contains("clock")) {
                            View button = containers.getChildAt(i);
                            changeClockIcon(state, button);
                        }
                    }
                }

            }
        }
    };
}
