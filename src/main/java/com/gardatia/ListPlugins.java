/*
 * Shows a list of plugin rows for one widget tab and returns the chosen plugin to the caller as an
 * activity result. onCreate reads parallel name, prefix and icon arrays from resources. It also
 * takes the widget id, the tab number and the tab's available and selected plugin lists from the
 * launching intent, bumps a per-widget open counter, then builds the rows with updatePlugInfo. A
 * row is locked when advanced mode is off and its prefix is not free, and clickable otherwise. A
 * click checks availability and instance limits against the selected list before finishing with
 * RESULT_OK and a "prefix#n" instance key.
 */
package com.gardatia;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardatia.billing.BillingHelper;
import com.gardatia.local.utils.PluginWorker;
import com.gardatia.local.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListPlugins extends Activity {

    /**
     * Held so the anonymous click listeners and the Utils calls can pass this activity as a
     * Context.
     */
    public Context context = this;

    /**
     * Preference file for keys built from the patterns below, where %d is the widget id, so widget
     * 12 uses the key FirstRun-12.
     */
    public static final String PREFS_NAME = "OfficeWidgetPrefsTest";
    public static final String PREFS_BUTTON_POSITION_PATTERN = "BUTTONPOSITION-%d";
    public static final String PREFS_FIRST_ADD_PATTERN = "FirstRun-%d";


    /**
     * Parallel arrays: index i in names, prefixes and icons describes the same plugin, and
     * availablePluginsList and the click handler refer to plugins by that index.
     */
    String[] plugins_names;
    String[] plugins_prefixes;
    List<String> plugins_free_prefixes;
    List<String> plugin_internal_prefixes;
    public static final String PackagePrefix = "com.organizer.plugins.";
    String[] plugins_uris;
    TypedArray plugins_icons;
    private int mTab = 0;
    private LinearLayout linearLayout;
    private LayoutInflater layoutInflater;
    /**
     * Indexes into plugins_prefixes that the caller marks usable on this tab; replaced by the
     * intent's list only when a nonzero tab is given.
     */
    List<Integer> availablePluginsList = new ArrayList<>();
    /**
     * Instance keys already placed on the tab, each in the form prefix#n, used for the duplicate
     * and instance-count checks.
     */
    ArrayList<String> selectedPluginsList = new ArrayList<>();

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_plugins);

        Resources res = getResources();
        plugins_names = res.getStringArray(R.array.plugins_names);
        plugins_prefixes = res.getStringArray(R.array.plugins_prefixes);
        plugins_free_prefixes = Arrays.asList(res.getStringArray(R.array.plugins_free_prefixes));
        plugin_internal_prefixes = Arrays.asList(res.getStringArray(R.array.plugins_internal_prefixes));
        plugins_uris = res.getStringArray(res.getIdentifier("plugins_urls",
                "array", context.getPackageName()));
        // Recycled at the end of updatePlugInfo, so it can be read only during that single build
        // pass.
        plugins_icons = res.obtainTypedArray(R.array.plugins_icons_preview);

        linearLayout = (LinearLayout) findViewById(R.id.viewWidgetConfig);
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // first get the id of this widget
        int widget_id = 0;

        Intent myIntent = getIntent();
        Bundle extras = myIntent.getExtras();

        if (extras != null) {
            widget_id = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            mTab = extras.getInt("tab_number",
                    0);
            if (mTab == 0) {
                mTab = extras.getInt("tab_number",
                        0);
            }

            // Tab 0 records a cancelled result up front, so leaving without a pick reports nothing
            // chosen; a later pick replaces it with RESULT_OK.
            if (mTab == 0) {
                Intent resultValue = new Intent();
                resultValue.putExtra(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        widget_id);
                setResult(Activity.RESULT_CANCELED, resultValue);
            } else {
                // Only a nonzero tab brings the available indexes and the selected "prefix#n"
                // entries. Without them both lists stay empty and every unlocked row shows as not
                // supported.
                availablePluginsList = extras.getIntegerArrayList("tab_plugin_prefix_available");
                selectedPluginsList = extras.getStringArrayList("tab_plugin_prefix");
            }
        } else {
            // finish() does not return, so the rest of onCreate still runs with widget_id 0.
            finish();
        }

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor prefsEditor = settings.edit();
        // Counts how often the picker opened for this widget: a missing key reads as -1, so the
        // first open stores 0 and the second stores 1.
        prefsEditor.putInt(String.format(PREFS_FIRST_ADD_PATTERN, widget_id), 1 + settings.getInt(String.format(PREFS_FIRST_ADD_PATTERN, widget_id), -1));
        prefsEditor.apply();

        updatePlugInfo(widget_id);


    }

    /**
     * Inflates one row per prefix into linearLayout, choosing the right-aligned layout when the
     * text_align string is "right", and fills the label and icon from the same index.
     */
    public void updatePlugInfo(int appWidgetId) {

        Resources res = getResources();
        View item = null;
        for (int i = 0; i < plugins_prefixes.length; i++) {
            String res_right_left = context.getResources().getString(R.string.text_align);
            if (res_right_left.equals("right")) {
                item = layoutInflater.inflate(R.layout.list_plugins_item_right, null);
            } else {
                item = layoutInflater.inflate(R.layout.list_plugins_item, null);
            }

            final String plugPrefTmp = plugins_prefixes[i];
            // The contacts plugin gets no row below API level 11.
            if (plugPrefTmp.equals("contacts") && Build.VERSION.SDK_INT < 11)
                continue;
            OnClickListener onClickListener;
            // Without advanced mode only prefixes in the free list are usable; every other row
            // only explains how to unlock it.
            if (!BillingHelper.getAdvancedMode(context) && !plugins_free_prefixes.contains(plugPrefTmp)) {
                setLockedItem(res, i, item);
            } else {
                final int finalAppWidgetId = appWidgetId;
                String textInterval = "";
                // Unlocked but unavailable rows still get a click handler; they show the
                // not-supported text, and a click repeats it in a dialog.
                if (!availablePluginsList.contains(i)) {
                    textInterval = res.getString(R.string.plugin_is_not_supported_now);
                }

                final int tmpM = i;
                onClickListener = new OnClickListener() {
                    public void onClick(View view) {
                        if (availablePluginsList.contains(tmpM)) {
                            // Fetches the plugin's worker for instance 0 only to read its instance
                            // limit; with no worker the limit stays 1.
                            PluginWorker pluginWorker = Utils.getPluginWorker(context, finalAppWidgetId, plugins_prefixes[tmpM], 0);
                            int pluginMaxCount = 1;
                            if (pluginWorker != null) {
                                pluginMaxCount = pluginWorker.getMaxInstanceCount();
                            }
                            boolean pluginSelected = false;
                            for (String plugin : selectedPluginsList) {
                                // Matches by substring, so any selected key that contains the
                                // prefix counts as this plugin.
                                if (plugin.contains(plugPrefTmp)) pluginSelected = true;
                            }
                            // A single-instance plugin that is already on the tab is refused.
                            if (pluginMaxCount == 1 && pluginSelected) {
                                Utils.showAlertDialog(context, R.string.notice, R.string.plugin_is_already_selected);
                            } else {
                                // Example: with a limit of 3 and mail#0, mail#1 and mail#2
                                // selected, the count is 3, so the pick is refused.
                                if (getPluginCount(plugPrefTmp) >= pluginMaxCount) {
                                    Utils.showAlertDialog(context, R.string.notice, R.string.max_plugin_instances_is_selected);
                                } else {
                                    Intent resultValue = new Intent();
                                    // The result reuses the tab_plugin_prefix_available key, but
                                    // here it carries one string such as mail#1 rather than the
                                    // index list the activity received.
                                    resultValue.putExtra("tab_plugin_prefix_available", plugPrefTmp + "#" +
                                            getMinAvailableInstanceNumber(plugPrefTmp, pluginMaxCount));
                                    resultValue.putExtra("plugin_name", plugins_names[tmpM]);
                                    resultValue.putExtra("tab_number",
                                            mTab);
                                    resultValue.putExtra(
                                            AppWidgetManager.EXTRA_APPWIDGET_ID,
                                            finalAppWidgetId);
                                    setResult(RESULT_OK, resultValue);
                                    finish();
                                }
                            }
                        } else {
                            Utils.showAlertDialog(context, R.string.notice, R.string.plugin_is_not_supported_now);
                        }
                    }
                };
                TextView tvPluginState = (TextView) item.findViewById(res.getIdentifier("spinner_value", "id", getPackageName()));
                tvPluginState.setText(textInterval);
                RelativeLayout rl = (RelativeLayout) item.findViewById(res.getIdentifier("spinner", "id", getPackageName()));
                rl.setVisibility(View.VISIBLE);
                rl.setOnClickListener(onClickListener);
            }
            TextView tvPluginName = (TextView) item.findViewById(R.id.spinner_label);
            tvPluginName.setText(plugins_names[i]);
            ImageView ivPluginIcon = (ImageView) item.findViewById(R.id.spinner_image);
            int imageResId = plugins_icons.getResourceId(i, 0);
            ivPluginIcon.setImageResource(imageResId);
            linearLayout.addView(item);
        }

        // item is the last inflated row and is null only when there are no prefixes; its trailing
        // separator is hidden.
        if (item != null) {
            View separator = item.findViewById(R.id.separator_inv_for_zero);
            separator.setVisibility(View.GONE);
        }

        plugins_icons.recycle();
    }

    /**
     * Returns the lowest n below maxInstanceCount whose key prefix#n is not selected. With mail#0
     * and mail#2 selected and a limit of 3, it returns 1. If every slot is taken or the lookup
     * throws, it falls back to 0.
     */
    private int getMinAvailableInstanceNumber(String pluginPrefix, int maxInstanceCount) {
        for (int i = 0; i < maxInstanceCount; i++) {
            int indexOf = -1;
            try {
                indexOf = selectedPluginsList.indexOf(pluginPrefix + "#" + i);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
            if (indexOf == -1) return i;
        }
        return 0;
    }

    /**
     * Counts selected keys that contain the prefix as a substring, the same test the click handler
     * uses for duplicates.
     */
    private int getPluginCount(String pluginPrefix) {
        int plugin_count = 0;
        for (String pluginPref : selectedPluginsList) {
            if (pluginPref.contains(pluginPrefix)) {
                plugin_count++;
            }
        }
        return plugin_count;
    }

    /**
     * Puts the unlock message in the row's state text and makes the row answer every click with
     * the same message; the caller fills row i's label and icon afterwards.
     */
    private void setLockedItem(Resources res, int i, View item) {
        OnClickListener onClickListener;
        onClickListener = new OnClickListener() {
            public void onClick(View view) {
                Utils.showAlertDialog(context, R.string.notice, R.string.buy_extra_pack_to_unlock_this_plugin);
            }
        };
        TextView tvPluginState = (TextView) item.findViewById(res.getIdentifier("spinner_value", "id", getPackageName()));
        tvPluginState.setText(res.getString(R.string.buy_extra_pack_to_unlock_this_plugin));
        RelativeLayout rl = (RelativeLayout) item.findViewById(res.getIdentifier("spinner", "id", getPackageName()));
        rl.setVisibility(View.VISIBLE);
        rl.setOnClickListener(onClickListener);
    }


}
