/*
 * Configures a 4x1 home-screen widget by reading the widget id from the launching intent, building
 * the option views and, on save, writing the language, theme, text size and update mode to shared
 * preferences before returning the id as an OK result. Themes are limited to those with an X1
 * layout, and tabs are capped at three. Adding a tab opens ListPlugins with the indexes of plugins
 * that may be chosen. Each lifecycle callback and activity result is forwarded to the billing
 * helper.
 */
package com.gardatia;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.gardatia.billing.BillingHelper;
import com.gardatia.local.utils.AnalyticsUtils;
import com.gardatia.local.utils.ThemeAdapter;
import com.gardatia.local.utils.Utils;
import com.gardatia.plugins.weatherandclock.SOWClockPlugin;
import com.gardatia.theme.Theme;

import java.util.ArrayList;

public class OfficeWidgetConfiguration_x1 extends OfficeWidgetConfiguration implements ICheckOption {

	/**
	 * Compared with the plugin list adapter's count when a tab is added, and put into the alert
	 * text shown once the limit is reached.
	 */
	private static final int MAX_TAB_COUNT = 3;
	/**
	 * Key for the theme saved by the most recent save on this screen; onResume falls back to it
	 * when this widget has no theme of its own yet.
	 */
	public static final String PREFS_THEME_LAST_X1 = "THEME-LAST-X1";
	/**
	 * With the suffix "_available" it also serves as the key for the list of plugin indexes that
	 * may be added.
	 */
	protected static final String PLUGIN_PREFIX_EXTRA = "tab_plugin_prefix";
	protected static final String PLUGIN_NAME_EXTRA = "plugin_name";
	protected static final String TAB_EXTRA = "tab_number";

	@Override
	protected void initViews(int appWidgetId) {
		setStatisticsCheckBox();
		setTabSpinner(appWidgetId);
		setAddButton(appWidgetId);
		setLanguageSpinner();
		findViewById(R.id.buttons_spinner_layout).setVisibility(View.GONE);
		setFbButton();
		setTextSizeSpinner(appWidgetId);
		if(Utils.sdkVersionAbove16()){
			findViewById(R.id.multiline_spinner_layout).setVisibility(View.GONE);
		}
		setThemeList();
		// Posted to the list layout's queue, so the tip button listener and the initial reorder
		// state are set after initViews has returned rather than inside it.
		pluginsListLayout.post(new Runnable() {
			
			@Override
			public void run() {
				findViewById(R.id.showTipBtn).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						setReorderButton(true);
					}
				});
				setReorderButton(false);				
			}
		});
		checkOptions();
	}
	
	@Override
	protected void setThemeAdapter(){
		// Only themes whose hasX1Layout() returns true are offered in the list.
		themeAdapter = new ThemeAdapter(this, true);
		Theme[] themes = Theme.values();
		ArrayList<Theme> listThemes = new ArrayList<Theme>(themes.length);
		for(Theme theme : themes){
			if(theme.hasX1Layout()){
				listThemes.add(theme);
			}
		}
		themeAdapter.setItems(listThemes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		Intent resultValue = new Intent();

		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// finish() does not end onCreate, so the content view and billing helper are still set
			// up for a cancelled or extras-less launch.
			if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				setResult(RESULT_CANCELED, resultValue);
				this.finish();
			} else {
				setResult(RESULT_OK, resultValue);
			}
		} else {
			// With no extras no result is set here, so the caller gets the default result.
			this.finish();
		}

		res = getResources();
		setContentView(R.layout.configuration);

		mBillingHelper = new BillingHelper(this);
		mBillingHelper.onCreate();

		setUpHelper();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mBillingHelper.onDestroy();
	}

	@Override
	protected void onPause() {
		mBillingHelper.onPause();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mBillingHelper.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		// Theme saved for this widget, falling back to the last one used in a 4x1 widget
		PREFS_THEMES = config.getInt(String.format("THEME-%d", appWidgetId), -1);
		// -1 means no theme is stored for this widget id.
		if(PREFS_THEMES == -1){
			PREFS_THEMES = config.getInt(PREFS_THEME_LAST_X1, Utils.getDefaultTheme(true, this));
		}
		// PREFS_THEMES is resolved before super.onResume runs.
		super.onResume();
		mBillingHelper.onResume();
		Button saveBtn = (Button) findViewById(R.id.save_button);
		saveBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = getApplicationContext();
				State state = State.getState(context, appWidgetId);
				// Any tab in the stored state that is no longer selected has its data deleted.
				// Clock tabs go through the clock plugin singleton, and other tabs go through a
				// worker looked up by the prefix and instance number parsed from the tab string.
				for(String pr : state.showTabs){
					if(!mPluginSelectedPrefixes.contains(pr)){
						if(pr.contains("clock")){
							SOWClockPlugin.getInstance().deleteData(context, appWidgetId);
						} else {
							Utils.getPluginWorker(context, appWidgetId, Utils.getPluginPrefix(pr), Utils.getPluginInstanceNumber(pr)).deleteData(context, appWidgetId);
						}
					}
				}
				
				SharedPreferences.Editor edit = config.edit();
				edit.putInt(String.format("UpdateWMode-%d", appWidgetId), 0);
				edit.putInt("LANGUAGE", PREFS_UPDATE_LNG);
				edit.putInt(String.format("THEME-%d", appWidgetId), PREFS_THEMES);
				edit.putInt(String.format("TEXTSIZE-%d", appWidgetId), PREFS_TEXT_SIZE);
				// Saved as the fallback theme for the next widget configured.
				edit.putInt(PREFS_THEME_LAST_X1, PREFS_THEMES);
				edit.apply();
				// The OK result is set again here, so a save after an invalid id still never
				// returns OK.
				if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
					Intent resultValue = new Intent();
					resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					setResult(RESULT_OK, resultValue);
				}
				AnalyticsUtils.logDefaultEvent("config_saved", OfficeWidgetConfiguration_x1.this, appWidgetId);
				OfficeWidgetConfiguration_x1.this.finish();
			}
		});

		// support button
		Button supportButton = (Button) findViewById(R.id.tech_support_button);
		supportButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent contactDevIntent = prepareContactDeveloperIntent(appWidgetId);
				contactDevIntent.putExtra("EXTRA_WIDGET_SIZE", "4x1");
				startActivity(contactDevIntent);
			}
		});
	}

      @Override
	protected void setAddButton(final int appWidgetId) {
		RelativeLayout add_tab_spinner = (RelativeLayout) findViewById(R.id.tab_add_spinner);
		add_tab_spinner.setVisibility(View.VISIBLE);
		add_tab_spinner.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			    // With three tabs already listed, the count 3 >= 3 shows the alert and the list
			    // screen is not opened.
			    if(pluginsListLayout.getAdapter().getCount() >= MAX_TAB_COUNT) {
					Utils.showAlertDialog(OfficeWidgetConfiguration_x1.this, "",
							String.format(getString(R.string.you_cannot_add_more_than_n_tabs_in_this_widget), MAX_TAB_COUNT));
				} else {
					ArrayList<Integer> tmpPlugIndexes = new ArrayList<>();
					ArrayList<String> exceptPlug = new ArrayList<>();
					// Clock and contacts are never offered, and SMS and call plugins are hidden on
					// devices without telephony. For pluginPrefixes {"clock", "smsInt", "x"} on
					// such a device, the list is [2]: it holds positions in pluginPrefixes, not
					// prefixes.
					exceptPlug.add("clock");
					exceptPlug.add("contacts");
					if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)){
						exceptPlug.add("smsInt");
						exceptPlug.add("callsInt");
					}
					for (int i = 0; i < pluginPrefixes.length; i++) {
						String tmpPr = pluginPrefixes[i];
						if(!exceptPlug.contains(tmpPr)){
		    				tmpPlugIndexes.add(i);
		    			}
					}
					Intent intentOfList = new Intent(OfficeWidgetConfiguration_x1.this, ListPlugins.class);
					intentOfList.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					// The new tab's number is one past the current count of tab spinners.
					intentOfList.putExtra(TAB_EXTRA, tab_spinners.size() + 1);
					intentOfList.putIntegerArrayListExtra(PLUGIN_PREFIX_EXTRA + "_available", tmpPlugIndexes);
					intentOfList.putExtra(PLUGIN_PREFIX_EXTRA, mPluginSelectedPrefixes);
					startActivityForResult(intentOfList, requestCode);
				}
			}
		});
	}
}
