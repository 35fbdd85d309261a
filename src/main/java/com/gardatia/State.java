/*
 * Loads, saves and deletes each widget's configuration in the "OfficeWidgetPrefsTest"
 * SharedPreferences, with most keys formatted with the widget id. getState builds a State: the
 * first time a widget is seen it writes a default tab list and refresh intervals, and later it
 * reads the saved tabs and drops any whose plugin prefix is no longer listed. storeState writes a
 * State back, and deleteStateForId removes the keys and asks each tab's plugin to delete its data.
 * Tabs are stored as "prefix#instance" strings under index-prefixed keys. Per-tab notification
 * counts live in an array that setTabCount allocates, so setTabCount must run before
 * setNotifiesForTab.
 */
package com.gardatia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.gardatia.local.utils.GlobalPreferenceUpdater;
import com.gardatia.local.utils.PluginWorker;
import com.gardatia.local.utils.Utils;
import com.gardatia.plugins.calendar.ConfigActivityCalendar;
import com.gardatia.plugins.contacts.ContactsListInflater;
import com.gardatia.plugins.weatherandclock.SOWClockPlugin;
import com.gardatia.theme.Theme;

import java.util.ArrayList;

public class State {

    @Deprecated
    public static final int BUTTONS_POS_BOTTOM = 0;
    @Deprecated
    public static final int BUTTONS_POS_LEFT = 2;
    @Deprecated
    public static final int BUTTONS_POS_RIGHT = 1;
    /**
     * Formatted with the widget id, e.g. widget 7 gives
     * "com.gardatia.PREF_STATE_TAB_CLOCK-7".
     */
    private static final String PREFS_STATE_TAB_CLOCK = "com.gardatia" + ".PREF_STATE_TAB_CLOCK-%d";
    /**
     * Same per-widget key pattern as the clock flag, used for the calendar tab's pressed state.
     */
    private static final String PREFS_STATE_TAB_CALENDAR = "com.gardatia" + ".PREFS_STATE_TAB_CALENDAR-%d";
    private static final String TAG = State.class.getSimpleName();
    @Deprecated
    public int widgetViewMode;
    /**
     * Kept if storeState runs on a State that getState did not fill.
     */
    private ButtonsPosition buttonsPos = ButtonsPosition.BOTTOM;
    int language;
    public int theme;
    public int multiline;
    /**
     * Widget size in home-screen cells; defaults are 3 rows by 4 columns.
     */
    int cellsVertical;
    int cellsHorizontal;
    /**
     * Widget size in pixels; getState defaults these to 240 vertical and 400 horizontal.
     */
    private int sizeVertical;
    private int sizeHorizontal;
    public static final int SIZE_VERTICAL_DEFAULT = 3;
    public static final int SIZE_HORIZONTAL_DEFAULT = 4;
    private int tabCount;
    private boolean isWeatherEnabled = true;

    int text_size;
    public String[] showTabs;
    /**
     * Notification count per tab position, allocated by setTabCount and zero-filled on each call.
     */
    private int[] notifiesTab;

    /**
     * A TABCOUNT of 0 or a missing TABCOUNT means first use: defaults are chosen and written at
     * once. Otherwise the saved tab list is read, cleaned and rewritten if entries were dropped.
     * Display settings are read after either branch.
     */
    public static State getState(Context context, int widgetId) {
        GlobalPreferenceUpdater.checkOldConfig(context, widgetId);
        boolean x1 = OfficeWidgetProvider.isAppWidgetId_x1Widget(widgetId, context);
        State state = new State();
        SharedPreferences prefs = context.getSharedPreferences("OfficeWidgetPrefsTest", Context.MODE_PRIVATE);
        String[] plugin_prefixes = null;
        // setTabCount also sizes notifiesTab to the stored count; the else branch depends on this
        // before calling setNotifiesForTab.
        state.setTabCount(prefs.getInt(String.format("TABCOUNT-%d", widgetId), 0));

        if (state.getTabCount() == 0) {
            if (OfficeWidgetProvider.isAppWidgetId_x1Widget(widgetId, context)) { //x1 widget has no clock tab
                state.showTabs = new String[]{"callsInt#0", "smsInt#0", "calendar#0"};
                state.isWeatherEnabled = false;
            } else {
                // Only on SDK levels above 11 does the default list get a contacts tab, and its
                // list is generated right away.
                if (Build.VERSION.SDK_INT > 11) {
                    state.showTabs = new String[]{"clock#0", "callsInt#0", "smsInt#0", "calendar#0", "contacts#0"};
                    ContactsListInflater.generate(context, widgetId);
                } else {
                    state.showTabs = new String[]{"clock#0", "callsInt#0", "smsInt#0", "calendar#0"};
                }
                state.isWeatherEnabled = true;
            }
            state.widgetViewMode = 0;
            // Reallocates notifiesTab for the default tabs, so all counts start at 0.
            state.setTabCount(state.showTabs.length);
            SharedPreferences.Editor ed = context.getSharedPreferences("OfficeWidgetPrefsTest", Context.MODE_PRIVATE).edit();
            ed.putInt(String.format("TABCOUNT-%d", widgetId), state.tabCount);
            ed.putInt(String.format("UpdateWMode-%d", widgetId), state.widgetViewMode);
            for (int i = 0; i < state.showTabs.length; i++) {
                // The tab index is prepended to the key, e.g. tab 2 of widget 7 is stored as
                // "2SHOWTABPOSITION-7".
                ed.putString(i + String.format("SHOWTABPOSITION-%d", widgetId), state.showTabs[i]);
            }
            ed.apply();

            //Set default interval
            context.getSharedPreferences("CallIntPlugin", Context.MODE_PRIVATE)
                    .edit().putInt(String.format("OWP-Phone-Interval-%d", widgetId), 15).apply();
            context.getSharedPreferences("SmsIntPlugin", Context.MODE_PRIVATE)
                    .edit().putInt(String.format("OWP-Sms-Interval-%d", widgetId), 15).apply();
            context.getSharedPreferences("CalendarPlugin", Context.MODE_PRIVATE)
                    .edit().putInt(String.format("OWP-Calendar-Interval-%d", widgetId), 15).apply();
            // The per-plugin interval of 15 is written into each plugin's own preferences file.
            ConfigActivityCalendar.setDefaultCalendarSelected(context, widgetId);
            state.multiline = 1;
        } else {
            // Tabs whose plugin prefix is not in plugins_prefixes are skipped, so they vanish from
            // showTabs.
            plugin_prefixes = context.getResources().getStringArray(R.array.plugins_prefixes);
            state.widgetViewMode = prefs.getInt(String.format("UpdateWMode-%d", widgetId), 0);
            ArrayList<String> tmp_show_tabs = new ArrayList<String>();
            for (int i = 0; i < state.tabCount; i++) {
                String prefix = prefs.getString(i + String.format("SHOWTABPOSITION-%d", widgetId), "");
                if (Utils.indexOf(plugin_prefixes, Utils.getPluginPrefix(prefix)) != -1) {
                    // An entry without an instance suffix gets "#0", e.g. "calendar" becomes
                    // "calendar#0".
                    if (prefix.split("#", 2).length < 2)
                        prefix += "#0";
                    tmp_show_tabs.add(prefix);
                    // Read from the stored position i and kept at the tab's position in the
                    // filtered list, which storeState writes back.
                    state.setNotifiesForTab(tmp_show_tabs.size() - 1, prefs.getInt(i + String.format("-CountOfNotifiesForTabs-%d", widgetId), 0));
                }
            }
            state.showTabs = tmp_show_tabs.toArray(new String[tmp_show_tabs.size()]);
            // When entries were dropped, the shorter list is written back and the view mode resets
            // to the first tab. notifiesTab keeps its stored length.
            if (state.tabCount != state.showTabs.length) {
                state.widgetViewMode = 0;
                state.tabCount = state.showTabs.length;
                SharedPreferences.Editor ed = context.getSharedPreferences("OfficeWidgetPrefsTest", Context.MODE_PRIVATE).edit();
                ed.putInt(String.format("TABCOUNT-%d", widgetId), state.tabCount);
                ed.putInt(String.format("UpdateWMode-%d", widgetId), state.widgetViewMode);
                for (int i = 0; i < state.showTabs.length; i++) {
                    ed.putString(i + String.format("SHOWTABPOSITION-%d", widgetId), state.showTabs[i]);
                }
                ed.apply();
            }
        }

        // LANGUAGE is a single key shared by all widgets.
        state.language = prefs.getInt("LANGUAGE", 0);
        state.buttonsPos =
                ButtonsPosition.getPositionById(prefs.getInt(String.format("BUTTONPOSITION-%d", widgetId), 0));
        // The default theme depends on whether this is an x1 widget.
        state.theme = prefs.getInt(String.format("THEME-%d", widgetId), Utils.getDefaultTheme(x1, context));
        state.text_size = prefs.getInt(String.format("TEXTSIZE-%d", widgetId), 0);
        state.multiline = prefs.getInt(String.format("MULTILINE-%d", widgetId), 1);
        state.cellsVertical = prefs.getInt(String.format("SizeVertical-%d", widgetId), SIZE_VERTICAL_DEFAULT);
        state.cellsHorizontal = prefs.getInt(String.format("SizeHorizontal-%d", widgetId), SIZE_HORIZONTAL_DEFAULT);
        state.sizeVertical = prefs.getInt(String.format("PixelSizeVertical-%d", widgetId), 240);
        state.sizeHorizontal = prefs.getInt(String.format("PixelSizeHorizontal-%d", widgetId), 400);
        // A stored flag wins; without one the first-run choice stays, and any other widget gets
        // true.
        state.isWeatherEnabled =
                context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE)
                        .getBoolean(String.format("OWP-WeatherEnabled-%d", widgetId), state.isWeatherEnabled);

        // Clamps the view mode to the last tab, e.g. mode 4 with 3 tabs becomes 2. An empty tab
        // list gives -1.
        if (state.widgetViewMode >= state.showTabs.length)
            state.widgetViewMode = state.showTabs.length - 1;
        return state;
    }

    /**
     * Stores the current layout's size
     *
     * @param context
     */
    public void storeWidgetSize(Context context, int widgetId) {
        // Writes only the cell and pixel sizes, leaving the other settings untouched.
        context.getSharedPreferences("OfficeWidgetPrefsTest", Context.MODE_PRIVATE).edit().putInt(String.format(
                "SizeVertical-%d", widgetId), cellsVertical).putInt(String.format("SizeHorizontal-%d",
                widgetId), cellsHorizontal).putInt(String.format("PixelSizeHorizontal-%d", widgetId), sizeHorizontal)
                .putInt(String.format("PixelSizeVertical-%d", widgetId), sizeVertical).apply();
    }

    /**
     * tabCount is taken from showTabs before writing, so the stored count matches the tab keys.
     * Counts for tabs past the notifiesTab array are written as 0, and getNotifiesOfTab logs them.
     */
    public static void storeState(Context context, int widgetId, State state) {
        state.tabCount = state.showTabs.length;
        SharedPreferences.Editor ed = context.getSharedPreferences("OfficeWidgetPrefsTest", Context.MODE_PRIVATE).edit();

        ed.putInt(String.format("UpdateWMode-%d", widgetId), state.widgetViewMode);
        ed.putInt("LANGUAGE", state.language);
        ed.putInt(String.format("BUTTONPOSITION-%d", widgetId), state.buttonsPos.getId());
        ed.putInt(String.format("THEME-%d", widgetId), state.theme);
        ed.putInt(String.format("TEXTSIZE-%d", widgetId), state.text_size);
        ed.putInt(String.format("TABCOUNT-%d", widgetId), state.tabCount);
        ed.putInt(String.format("MULTILINE-%d", widgetId), state.multiline);
        ed.putInt(String.format("SizeVertical-%d", widgetId), state.cellsVertical);
        ed.putInt(String.format("SizeHorizontal-%d", widgetId), state.cellsHorizontal);
        ed.putInt(String.format("PixelSizeVertical-%d", widgetId), state.sizeVertical);
        ed.putInt(String.format("PixelSizeHorizontal-%d", widgetId), state.sizeHorizontal);
        for (int i = 0; i < state.tabCount; i++) {
            ed.putString(i + String.format("SHOWTABPOSITION-%d", widgetId), state.showTabs[i]);
            ed.putInt(i + String.format("-CountOfNotifiesForTabs-%d", widgetId), state.getNotifiesOfTab(i));
        }
        ed.putInt(String.format("UpdateWMode-%d", widgetId), state.widgetViewMode);
        ed.apply();
    }

    /**
     * The tab count is read from the stored preferences before the removals are queued. Editor
     * changes take effect only at apply, so prefs1 still holds the tab entries while the loop
     * reads them. LANGUAGE is not removed because other widgets share it.
     */
    public static void deleteStateForId(Context context, int widgetId) {
        SharedPreferences prefs1 = context.getSharedPreferences("OfficeWidgetPrefsTest", Context.MODE_PRIVATE);
        int tabCount = prefs1.getInt(String.format("TABCOUNT-%d", widgetId), 0);

        SharedPreferences.Editor ed = context.getSharedPreferences("OfficeWidgetPrefsTest", Context.MODE_PRIVATE).edit();

        ed.remove(String.format("UpdateWMode-%d", widgetId));
        ed.remove(String.format("BUTTONPOSITION-%d", widgetId));
        ed.remove(String.format("THEME-%d", widgetId));
        ed.remove(String.format("TEXTSIZE-%d", widgetId));
        ed.remove(String.format("TABCOUNT-%d", widgetId));
        ed.remove(String.format("MULTILINE-%d", widgetId));
        ed.remove(String.format("SizeVertical-%d", widgetId));
        ed.remove(String.format("SizeHorizontal-%d", widgetId));
        ed.remove(String.format("PixelSizeVertical-%d", widgetId));
        ed.remove(String.format("PixelSizeHorizontal-%d", widgetId));
        String s = "";
        for (int i = 0; i < tabCount; i++) {
            s = prefs1.getString(i + String.format("SHOWTABPOSITION-%d", widgetId), null);
            if (s != null) {
                PluginWorker plw = null;
                // An entry without "#" leaves ms with one element, so ms[1] throws. The catch
                // keeps the instance id at 0.
                String[] ms = s.split("#", 2);
                String pr = ms[0];
                int inst_id = 0;
                try {
                    inst_id = Integer.parseInt(ms[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any entry containing "clock" goes to the clock singleton. Other entries go to a
                // worker looked up by prefix and instance, and a null worker skips the data
                // deletion.
                if (s.contains("clock"))
                    SOWClockPlugin.getInstance().deleteData(context, widgetId);
                else
                    plw = Utils.getPluginWorker(context, widgetId, pr, inst_id);
                if (plw != null)
                    plw.deleteData(context, widgetId);
                ed.remove(i + String.format("SHOWTABPOSITION-%d", widgetId));
            }
        }

        ed.apply();

    }

    public int getWidgetViewMode() {
        return widgetViewMode;
    }

    public int getLanguage() {
        return language;
    }

    public ButtonsPosition getButtonsPosition() {
        return buttonsPos;
    }

    /**
     * Resolves the stored theme id through Theme.getInstance on every call.
     */
    public Theme getTheme() {
        return Theme.getInstance(theme);
    }

    public int getText_size() {
        return text_size;
    }

    public String[] getShowTabs() {
        return showTabs;
    }

    public int getMultiline() { return multiline; }

    public int getCellsVertical() {
        return cellsVertical;
    }

    public int getCellsHorizontal() {
        return cellsHorizontal;
    }

    public void setSizeHorizontal(int sizeHorizontal) {
        this.sizeHorizontal = sizeHorizontal;
    }

    public void setSizeVertical(int sizeVertical) {
        this.sizeVertical = sizeVertical;
    }

    public int getSizeHorizontal() {
        return sizeHorizontal;
    }

    public int getSizeVertical() {
        return sizeVertical;
    }

    public boolean isWeatherEnabled() {
        return isWeatherEnabled;
    }

    /**
     * Returns number of notification for tab
     *
     * @param i tab position
     */
    public int getNotifiesOfTab(int i) {
        // Returns 0 and logs an error when the array is missing or shorter than the index, instead
        // of throwing.
        int n = 0;
        if (notifiesTab != null && notifiesTab.length > i)
            n = notifiesTab[i];
        else
            Log.e(TAG, (notifiesTab == null ? "Notification array is not inited" : "Notification's array length : " + notifiesTab
                    .length + " is smaller then index: " + i));
        return n;
    }

    /**
     * Sets number notifies for tab
     *
     * @param index          Tab position
     * @param countNotifies  Number of notifications
     */
    public void setNotifiesForTab(int index, int countNotifies) {
        // An index past the array end is ignored without a log.
        if (notifiesTab.length > index)
            notifiesTab[index] = countNotifies;
    }

    public int getTabCount() {
        return tabCount;
    }

    public void setTabCount(int tabCount) {
        this.tabCount = tabCount;
        // Replaces the array with a zero-filled one, discarding any counts already set.
        notifiesTab = new int[tabCount];
    }

    public static void saveTabClockState(Context context, int widgetId, boolean pressed) {
        SharedPreferences.Editor ed = context.getSharedPreferences("OfficeWidgetPrefsTest", Context.MODE_PRIVATE).edit();
        ed.putBoolean(String.format(PREFS_STATE_TAB_CLOCK, widgetId), pressed).apply();
    }

    public static boolean getTabClockState(Context context, int widgetId) {
        SharedPreferences prefs = context.getSharedPreferences("OfficeWidgetPrefsTest", Context.MODE_PRIVATE);
        // Reads false when the widget has never saved the flag.
        return prefs.getBoolean(String.format(PREFS_STATE_TAB_CLOCK, widgetId), false);
    }

    public static void saveTabCalendarState(Context context, int widgetId, boolean pressed) {
        SharedPreferences.Editor ed = context.getSharedPreferences("OfficeWidgetPrefsTest", Context.MODE_PRIVATE).edit();
        ed.putBoolean(String.format(PREFS_STATE_TAB_CALENDAR, widgetId), pressed).apply();
    }

    public static boolean getTabCalendarState(Context context, int widgetId) {
        SharedPreferences prefs = context.getSharedPreferences("OfficeWidgetPrefsTest", Context.MODE_PRIVATE);
        return prefs.getBoolean(String.format(PREFS_STATE_TAB_CALENDAR, widgetId), false);
    }

    /**
     * Button placement, stored under BUTTONPOSITION-<id> by its numeric id.
     */
    public enum ButtonsPosition {

        BOTTOM(0),
        RIGHT(1),
        LEFT(2)
        ;

        private final int mId;

        ButtonsPosition(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        /**
         * Linear search over the values. Any id with no match, e.g. 5, returns BOTTOM.
         */
        public static ButtonsPosition getPositionById(int id) {
            for (ButtonsPosition buttonsPosition : ButtonsPosition.values()) {
                if (buttonsPosition.getId() == id)
                    return buttonsPosition;
            }
            return BOTTOM;
        }
    }

}
