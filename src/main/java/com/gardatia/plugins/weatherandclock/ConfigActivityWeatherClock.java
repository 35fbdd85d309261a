/*
 * Lets the user configure one home-screen widget's clock and weather plugin, storing every choice
 * in the "ClockPlugin" preferences under keys that carry the widget id. onCreate reads the widget
 * id and picks a layout, then initViews loads the stored values into static fields and shows
 * either the weather panel or the clock panel, depending on the weather checkbox. The weather,
 * auto-detect and city choices are written to preferences as soon as they change. Spinner and
 * radio choices only change the static fields, which the save button writes out together. Typing a
 * city starts an async lookup that fills the suggestion adapter, and the billing advanced mode
 * decides whether the electronic clock theme and the Yahoo provider can be picked.
 */
package com.gardatia.plugins.weatherandclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardatia.OfficeWidgetConfigurationGoogle;
import com.gardatia.OfficeWidgetProvider;
import com.gardatia.R;
import com.gardatia.State;
import com.gardatia.billing.BillingHelper;
import com.gardatia.local.utils.DialogUtils;
import com.gardatia.local.utils.Utils;
import com.gardatia.local.utils.WidgetSize;
import com.gardatia.plugins.weatherandclock.async.SuggestCityOpenWeather;
import com.gardatia.plugins.weatherandclock.async.SuggestCityYahooWeather;
import com.gardatia.theme.Theme;

import java.io.File;
import java.util.Arrays;

public class ConfigActivityWeatherClock extends Activity {

    /**
     * Preferences file for every key below. Each key's %d is filled with the widget id, so widget
     * 7's interval is stored under "OWP-WeatherClock-Interval-7".
     */
    public static final String PREFS_NAME = "ClockPlugin";


    // PREFS_* variables
    // ** weather starts here **
    // State that indicates that weather is enabled, displayed etc
    public static final String PREFS_WEATHER_ENABLED = "OWP-WeatherEnabled-%d";
    // weather update interval in minutes
    public static final String PREFS_WEATHER_INTERVAL = "OWP-WeatherClock-Interval-%d";
    /**
     * Holds a WeatherResource id, read back through getWeatherResourceById. The default is
     * OpenWeather's id.
     */
    public static final String PREFS_WEATHER_RESOURCE = "OWP-WeatherClock-Resource-Id-%d";
    // temperature unit (t*F or t*C)
    public static final String PREFS_WEATHER_UNIT_TEMPERATURE = "OWP-WeatherClock-Unit-Temperature-%d";
    // whether or not should detect location automatically
    public static final String PREFS_WEATHER_AUTO_DETECT_LOCATION = "OWP-WeatherClock-Autodetect-location-%d";
    // city name
    public static final String PREFS_WEATHER_CITY_NAME_OPEN_WEATHER = "OWP-WeatherClock-City-Name-%d";
    /**
     * Kept apart from the OpenWeather name so that each provider shows its own last chosen city
     * when the provider radio is switched.
     */
    public static final String PREFS_WEATHER_CITY_NAME_YAHOO_WEATHER = "OWP-WeatherClock-City-Yahoo-Name-%d";
    // geo coordinates
    public static final String PREFS_WEATHER_LATITUDE = "OWP-WeatherClock-Latitude-%d";
    public static final String PREFS_WEATHER_LONGITUDE = "OWP-WeatherClock-Longitude-%d";
    // *** last update time ***
    public static final String PREFS_WEATHER_LAST_UPDATE_TIME = "OWP-WeatherClock-LastUpdateTime-%d";
    // city id for Open Weather
    public static final String PREFS_WEATHER_CITY_ID_OPEN_WEATHER = "OWP-WeatherClock-City-Id-%d";
    // City Id for Yahoo Weather
    public static final String PREFS_WEATHER_CITY_ID_YAHOO_WEATHER = "OWP-WeatherClock-City-Yahoo-Id-%d";

    /**
     * Labels for the clock size spinner. The stored strSize is an index into this array, so it
     * ranges from 0 to 2.
     */
    public static final int[] sizes = {R.string.size_2x2, R.string.size_3x3, R.string.size_4x4};
    // ** weather ends here **
    public static final String PREFS_CLOCK_STR_SIZE = "OWP-Clock-strSize-%d";
    public static final String PREFS_CLOCK_THEME = "OWP-Clock-theme-%d";
    public static final String PREFS_CLOCK_INTERVAL = "OWP-Clock-Interval-%d";
    /**
     * Starts and ends with a separator, so it can go between a base directory and an icon file
     * name.
     */
    public static final String IMAGE_FOLDER = File.separator + "weather_icons" + File.separator;
    /**
     * These fields are static, so they keep their last values across activity instances. initViews
     * reloads them all for this widget, since only the shown panel's set* methods run, and each
     * set* method reloads its own value from preferences before the spinner is built.
     */
    public static int intervalNowNumber = 0;
    /**
     * Index into R.array.units_temperature, stored as the index itself rather than as a unit name.
     */
    public static int unitTemperatureNumber = 0;
    /**
     * Update intervals in minutes. The array must stay sorted ascending because
     * Arrays.binarySearch maps a stored value back to its spinner index. For example, a stored 180
     * gives index 2, while a value not listed gives a negative insertion point.
     */
    public static int[] intervals = {60, 120, 180, 240};
    public static int DEFAULT_INTERVAL = 60;
    /**
     * clkTheme is 1 for the electronic theme and 0 for the regular one. strSize indexes sizes.
     */
    private static int clkTheme = 0, strSize = 0;
    /**
     * Decides which suggestion task runs and which pair of city name and id keys is read and
     * written.
     */
    private static WeatherResource weatherResource = WeatherResource.OpenWeather;
    private Resources res;
    private int appWidgetId;
    /**
     * Dismissed, if set, just before the save button closes the activity.
     */
    private AlertDialog interval_dialog, unitDialog;
    /**
     * Filled by setWeatherUpdateIntervalViews with one label per entry of intervals, in the same
     * order.
     */
    String[] intervalNames = new String[intervals.length];

    /**
     * Replaced each time setWeatherCityEditText runs. The text watcher hands the current instance
     * to each new suggestion task.
     */
    private SuggestCityAdapter<Location> adapter;
    private AutoCompleteTextView locationEdit;
    private CheckBox mAutoDetect, mWeatherEnabled, mWeatherResource;
    String[] nameSizes = new String[sizes.length];
    private Context context = this;
    /**
     * Keeps the most recent lookup so that it can be cancelled when the next keystroke starts a
     * new one, leaving only the newest query to deliver results.
     */
    AsyncTask<String, Location[], Location[]> suggestTask;
    private TextWatcher suggestCityTextChangeListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // isPerformingCompletion is true while the view inserts a picked suggestion, so
            // picking one does not start another lookup. Fewer than two characters give no query:
            // "P" is skipped and "Pa" is looked up.
            if (!locationEdit.isPerformingCompletion() && s.length() >= 2) {
                String query = s.toString();
                // Drops the previous query's suggestions before the new task fills the adapter.
                adapter.clear();
                if (suggestTask != null) {
                    suggestTask.cancel(true);
                }
                // The provider is checked on every keystroke, so a provider radio change applies
                // to the very next lookup.
                if ( weatherResource.equals(WeatherResource.OpenWeather) ) {
                    suggestTask = new SuggestCityOpenWeather(adapter);
                } else {
                    suggestTask = new SuggestCityYahooWeather(adapter);
                }
                suggestTask.execute(query);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private WidgetSize widgetSize;

    private int pluginAdd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res = getResources();
        Bundle extras = getIntent().getExtras();
        // pluginAdd only chooses the save button label later: 1 shows the add label, any other
        // value the apply label. With no extras or an invalid id, finish() is called, but it does
        // not return from onCreate.
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            pluginAdd = extras.getInt("PluginAdd");
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
            }
        } else {
            finish();
        }
        setTitle(R.string.clock_label);
        // The text_align resource picks the mirrored layout when it is "right". Both layouts must
        // hold the same view ids, since everything below looks views up by id.
        if (res.getString(R.string.text_align).equals("right")) {
            setContentView(R.layout.config_activity_clock_right);
        } else {
            setContentView(R.layout.config_activity_clock);
        }

        // Read before initViews because the size spinner starts from this value and the save
        // button writes its cells.
        widgetSize = OfficeWidgetProvider.getWidgetSize(appWidgetId, this);

        initViews();
    }

    private void initViews() {
        // Runs first because the branch below reads mWeatherEnabled.
        setWeatherEnabled();
        SharedPreferences config = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        strSize = config.getInt(String.format(PREFS_CLOCK_STR_SIZE, appWidgetId), 0);
        clkTheme = config.getInt(String.format(PREFS_CLOCK_THEME, appWidgetId), 1);
        // Defaults for a widget with no stored values: 180 minutes (intervals[2]), the first
        // temperature unit, clock size 0, the electronic theme (1) and OpenWeather.
        intervalNowNumber = Arrays.binarySearch(intervals, config.getInt(String.format(PREFS_WEATHER_INTERVAL, appWidgetId), intervals[2]));
        unitTemperatureNumber = config.getInt(String.format(PREFS_WEATHER_UNIT_TEMPERATURE, appWidgetId), 0);
        weatherResource = WeatherResource.getWeatherResourceById(config.getInt(String.format(PREFS_WEATHER_RESOURCE, appWidgetId), WeatherResource.OpenWeather.getID()));
        
        if (mWeatherEnabled.isChecked()) {
            findViewById(R.id.config_clock).setVisibility(View.GONE);
            findViewById(R.id.config_weather).setVisibility(View.VISIBLE);
            setWeatherViews();
        } else {
            findViewById(R.id.config_clock).setVisibility(View.VISIBLE);
            findViewById(R.id.config_weather).setVisibility(View.GONE);
            setClockViews();
        }

        // Wired last so the button saves whatever the shown panel has loaded.
        setSaveButton();
    }

    private void setWeatherEnabled() {
        SharedPreferences config = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        mWeatherEnabled = (CheckBox) findViewById(R.id.cbWeatherEnabled);
        // The checkbox is set before its listener is attached, so restoring the stored state
        // writes nothing. A new widget defaults to weather on.
        mWeatherEnabled.setChecked(config.getBoolean(String.format(PREFS_WEATHER_ENABLED, appWidgetId), true));
        mWeatherEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,  boolean isChecked) {
                // Written at once rather than on save, so closing without saving still keeps the
                // toggle.
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                        .edit()
                        .putBoolean(String.format(PREFS_WEATHER_ENABLED, appWidgetId), isChecked)
                        .apply();

                // Every switch reruns the panel's set* methods, which reload their values from
                // preferences and so discard any unsaved spinner choice on that panel.
                if (isChecked) {
                    findViewById(R.id.config_clock).setVisibility(View.GONE);
                    findViewById(R.id.config_weather).setVisibility(View.VISIBLE);
                    setWeatherViews();
                } else {
                    findViewById(R.id.config_clock).setVisibility(View.VISIBLE);
                    findViewById(R.id.config_weather).setVisibility(View.GONE);
                    setClockViews();
                }
            }

        });
    }

    private void setClockViews() {
        // in case of nokia theme disable all options
        Theme theme = State.getState(context, appWidgetId).getTheme();
        Log.d("clock activity", "THEME: " + theme);
        // For the NOKIA theme, the clock options are replaced by disabled placeholders. strSize
        // and clkTheme keep the values loaded in initViews and are still saved.
        if ( theme == Theme.NOKIA ) {
            disableClockViews();
        } else {
            setClockSizeSpinner();
            setClockThemeViews();
        }
    }

    private void disableClockViews() {
        // Each disabled spinner gets a single "unavailable" entry. The theme radio group and the
        // upsell layout are hidden and the unavailable spinner is shown in their place.
        DialogUtils.setSpinner(this, R.id.strsize_spinner, new String[]{getString(R.string.clock_size_unavailable)}, 0).setEnabled(false);
        DialogUtils.setSpinner(this, R.id.spinnerThemeClockUnavailable, new String[]{getString(R.string.clock_size_unavailable)}, 0).setEnabled(false);
        findViewById(R.id.spinnerThemeClockUnavailable).setVisibility(View.VISIBLE);
        findViewById(R.id.rbClocktheme).setVisibility(View.GONE);
        findViewById(R.id.layout_theme_clock_electronic).setVisibility(View.GONE);
    }

    private void setWeatherViews() {
        // show widget size spinner on apis lower than 16
        if ( Build.VERSION.SDK_INT < 16 ) {
            setWidgetSizeSpinner();
        }
        // add update interval
        setWeatherUpdateIntervalViews();
        // temperature unit
        setWeatherTemperatureUnitSelector();
        // city auto detect
        setWeatherCityAutoDetect();
        // city name (enabled/disabled based on auto detect)
        setWeatherCityEditText();
        // weather provider
        setWeatherResourceViews();
    }

    private void setWidgetSizeSpinner() {
        findViewById(R.id.widget_size_spinner_layout).setVisibility(View.VISIBLE);
        // Starts from the last stored size in the shared "OfficeWidgetPrefsTest" preferences and
        // falls back to the widget's current cells when none is stored.
        SharedPreferences globalConfig = getSharedPreferences("OfficeWidgetPrefsTest", MODE_PRIVATE);

        // get last width and height
        int sizeHorizontal = globalConfig.getInt(String.format("PixelSizeHorizontal-%d", appWidgetId), widgetSize.getCellsWidth());
        int sizeVertical = globalConfig.getInt(String.format("PixelSizeVertical-%d", appWidgetId), widgetSize.getCellsHeight());
        widgetSize = WidgetSize.getWidgetSize(sizeHorizontal, sizeVertical);

        final WidgetSize[] widgetSizesAll = new WidgetSize[]{WidgetSize.SIZE_4X3, WidgetSize.SIZE_3X3, WidgetSize.SIZE_4X2, WidgetSize.SIZE_3X2};

        String[] widgetSizeNames = new String[widgetSizesAll.length];
        for ( int i = 0; i < widgetSizesAll.length; i++ ) {
            widgetSizeNames[i] = getString(widgetSizesAll[i].getDescriptionResId());
        }

        // Finds the position of the current size in the list. If the size is none of the four, the
        // loop runs to the end and leaves the index at 4, the array length.
        int widgetSizeIndex = 0;
        for ( WidgetSize size : widgetSizesAll ) {
            if ( widgetSize == size ) {
                break;
            }
            widgetSizeIndex++;
        }

        DialogUtils.setSpinner(this, R.id.widget_size_spinner, widgetSizeNames, widgetSizeIndex).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A pick is written at once to the "OfficeWidgetPrefsTest" keys SizeHorizontal and
                // SizeVertical, not to the field that the save button writes.
                WidgetSize widgetSize = widgetSizesAll[position];
                getSharedPreferences("OfficeWidgetPrefsTest", MODE_PRIVATE).edit()
                        .putInt(String.format("SizeHorizontal-%d", appWidgetId), widgetSize.getCellsWidth())
                        .putInt(String.format("SizeVertical-%d", appWidgetId), widgetSize.getCellsHeight())
                        .apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setSaveButton() {
        Button save = (Button) findViewById(R.id.save_button);
        if (pluginAdd==1) {
            save.setText(R.string.plugin_add);
        } else {
            save.setText(R.string.plugin_apply);
        }
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // All staged values go into one editor and one apply, so they are stored together.
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
                if(prefs!=null) {
                    SharedPreferences.Editor editor=prefs.edit();
                    editor.putInt(String.format(PREFS_CLOCK_STR_SIZE,appWidgetId),strSize);
                    editor.putInt(String.format(PREFS_CLOCK_THEME,appWidgetId),clkTheme); // theme
                    // weather updater
                    editor.putInt(String.format(PREFS_WEATHER_INTERVAL, appWidgetId), intervals[intervalNowNumber]);
                    editor.putInt(String.format(PREFS_WEATHER_UNIT_TEMPERATURE, appWidgetId), unitTemperatureNumber);
                    // The last update time is reset to 0 on every save, even when no weather
                    // setting changed.
                    editor.putLong(String.format(PREFS_WEATHER_LAST_UPDATE_TIME,appWidgetId), 0);
                    // weather provider
                    editor.putInt(String.format(PREFS_WEATHER_RESOURCE, appWidgetId), weatherResource.getID());
                    // These PixelSize keys go to the "ClockPlugin" preferences, while
                    // setWidgetSizeSpinner reads its PixelSize keys from "OfficeWidgetPrefsTest".
                    editor.putInt(String.format("PixelSizeHorizontal-%d", appWidgetId), widgetSize.getCellsWidth());
                    editor.putInt(String.format("PixelSizeVertical-%d", appWidgetId), widgetSize.getCellsHeight());
                    editor.apply();

                }
                if(interval_dialog !=null) interval_dialog.dismiss();
                if(unitDialog !=null) unitDialog.dismiss();
                // The result carries an empty intent with no widget id extra.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void setWeatherUpdateIntervalViews() {
        SharedPreferences config = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);

        // Reloaded here as well as in initViews, so that showing the weather panel again drops an
        // unsaved interval choice.
        intervalNowNumber = Arrays.binarySearch(intervals, config.getInt(String.format(PREFS_WEATHER_INTERVAL, appWidgetId), intervals[2]));

        int textRes = R.string.hour_label;
        // Picks the hour word from the last digit and the tens digit of the hour count. Digits 1
        // to 4 outside the teens give the singular or 2–4 form, and every other count gives the
        // plural form. For example, 60 gives "1", 120 to 240 give the 2–4 form, and 660 (11 hours)
        // gives the plural because its tens digit is 1. Every iteration sets textRes, and each
        // label ends with a space.
        for (int i = 0; i < intervals.length; i++) {
            int hourInterval = intervals[i] / 60;
            int hourModTen = hourInterval % 10;
            if(hourModTen == 0 || ( hourModTen>=5 || (hourInterval/10)%10 == 1 ) ){
                textRes = R.string.hours_label;
            } else if(hourModTen>1 && hourModTen<5) {
                textRes = R.string.hour_label_2_4;
            } else if(hourModTen==1) {
                textRes = R.string.hour_label;
            }
            intervalNames[i] = hourInterval + " " + res.getString(textRes) + " ";
        }
        // The listener only stores the index. Nothing is written until save.
        DialogUtils.setSpinner(this, R.id.interval_spinner, intervalNames, intervalNowNumber).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                intervalNowNumber = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
    
    private void setWeatherTemperatureUnitSelector() {
        Resources res = getResources();
        // The unit spinner lists the resource array in order, and the chosen position is what gets
        // stored. A new widget starts at entry 0.
        String[] units = res.getStringArray(R.array.units_temperature);

        SharedPreferences config = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        unitTemperatureNumber = config.getInt(String.format(PREFS_WEATHER_UNIT_TEMPERATURE, appWidgetId), 0);

        DialogUtils.setSpinner(this, R.id.unit_temperature_spinner, units, unitTemperatureNumber).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                unitTemperatureNumber = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    private void setWeatherCityEditText() {
        SharedPreferences config = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);

        locationEdit = (AutoCompleteTextView) findViewById(R.id.location_city);
        // Depends on setWeatherCityAutoDetect having run, because the field is editable only while
        // auto-detect is off.
        locationEdit.setEnabled(!mAutoDetect.isChecked());
        // Shows the city stored for the current provider, or an empty field when none is stored.
        if ( weatherResource.equals(WeatherResource.OpenWeather) ) {
            locationEdit.setText(config.getString(String.format(PREFS_WEATHER_CITY_NAME_OPEN_WEATHER, appWidgetId), ""));
        } else {
            locationEdit.setText(config.getString(String.format(PREFS_WEATHER_CITY_NAME_YAHOO_WEATHER, appWidgetId), ""));
        }

        // simple_spinner_dropdown_item is the adapter's resource, but getView below inflates its
        // own row layout.
        adapter = new SuggestCityAdapter<>(context, android.R.layout.simple_spinner_dropdown_item);
        locationEdit.setAdapter(adapter);
        locationEdit.addTextChangedListener(suggestCityTextChangeListener);
        locationEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A picked suggestion stores both its city name and its id for the current
                // provider at once, without waiting for save.
                Location selectedLocation = adapter.getItem(position);
                locationEdit.setText(selectedLocation.getCity());

                if ( weatherResource.equals(WeatherResource.OpenWeather) ) {
                    getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                            .edit()
                            .putString(String.format(PREFS_WEATHER_CITY_NAME_OPEN_WEATHER, appWidgetId), selectedLocation.getCity())
                            .putInt(String.format(PREFS_WEATHER_CITY_ID_OPEN_WEATHER, appWidgetId), selectedLocation.getCityId())
                            .apply();
                } else {
                    getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                            .edit()
                            .putString(String.format(PREFS_WEATHER_CITY_NAME_YAHOO_WEATHER, appWidgetId), selectedLocation.getCity())
                            .putInt(String.format(PREFS_WEATHER_CITY_ID_YAHOO_WEATHER, appWidgetId), selectedLocation.getCityId())
                            .apply();
                }
            }
        });
    }

    private void setWeatherCityAutoDetect() {
        SharedPreferences config = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        mAutoDetect = (CheckBox) findViewById(R.id.isAutoLocationDetecting);
        // A new widget defaults to auto-detect on, and the checkbox is set before its listener so
        // that restoring it writes nothing.
        mAutoDetect.setChecked(config.getBoolean(String.format(PREFS_WEATHER_AUTO_DETECT_LOCATION, appWidgetId), true));
        mAutoDetect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                        .edit()
                        .putBoolean(String.format(PREFS_WEATHER_AUTO_DETECT_LOCATION, appWidgetId), isChecked)
                        .apply();
                // locationEdit is assigned by setWeatherCityEditText right after this method, so
                // it is set by the time the user can tap the checkbox.
                locationEdit.setEnabled(!isChecked);
            }
        });
    }

    private void setClockSizeSpinner() {
        // Re-enables the spinner, since disableClockViews may have disabled the same view earlier.
        findViewById(R.id.strsize_spinner).setEnabled(true);
        for(int i=0;i<sizes.length;i++) {
            nameSizes[i] = res.getString(sizes[i]);
        }

        SharedPreferences config = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Reloaded so that each display of the clock panel starts from the stored size rather than
        // the static field.
        strSize = config.getInt(String.format(PREFS_CLOCK_STR_SIZE, appWidgetId), 0);
        Spinner clockSizeSpinner = DialogUtils.setSpinner(this, R.id.strsize_spinner, nameSizes, strSize);
        clockSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                strSize = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setClockThemeViews() {
        findViewById(R.id.rbClocktheme).setEnabled(true);
        SharedPreferences config = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        clkTheme = config.getInt(String.format(PREFS_CLOCK_THEME, appWidgetId), 1);
        RadioButton rb;
        // In advanced mode, a stored 1 checks the electronic radio and any other value checks the
        // regular one. In free mode the theme is forced to 0, the electronic radio is hidden and
        // the upsell layout is shown.
        if (BillingHelper.getAdvancedMode(context)) {
            if (clkTheme == 1) {
                rb = (RadioButton) findViewById(R.id.rbThemeClockElectronic);
            } else {
                rb = (RadioButton) findViewById(R.id.rbThemeClockRegular);
            }
            rb.setChecked(true);
        } else {
            clkTheme = 0;
            rb = (RadioButton) findViewById(R.id.rbThemeClockRegular);
            rb.setChecked(true);
            findViewById(R.id.rbThemeClockElectronic).setVisibility(View.GONE);
            LinearLayout ll = (LinearLayout) findViewById(R.id.layout_theme_clock_electronic);
            ll.setVisibility(View.VISIBLE);
        }

        TextView textThemeElectronic = (TextView) findViewById(R.id.text_theme_electronic);
        // Tapping the upsell text opens the main configuration activity in buy mode for this
        // widget and closes this activity without saving.
        textThemeElectronic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent activityIntent = new Intent(context, OfficeWidgetConfigurationGoogle.class).setAction("com.organizer.OPEN_CONFIG_ACTIVITY");
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activityIntent.putExtra("buy_mode", true);
                activityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                ConfigActivityWeatherClock.this.startActivity(activityIntent);
                finish();
            }
        });
    }

    /**
     * Takes the clicked view, as layout onClick handlers do. In advanced mode the electronic radio
     * sets 1 and any other radio sets 0. In free mode a click on anything but the regular radio
     * re-checks the regular radio, keeps 0 and shows the purchase alert.
     */
    public void onRadioButtonClicked(View view) {
        RadioButton rb;
        if ( BillingHelper.getAdvancedMode(context) ) {
            clkTheme = 0;
            if( view.getId() == R.id.rbThemeClockElectronic ){
                clkTheme = (view.getId() == R.id.rbThemeClockElectronic) ? 1 : 0;
            }
        } else {
            if( view.getId() != R.id.rbThemeClockRegular ) {
                rb = (RadioButton) findViewById(R.id.rbThemeClockRegular);
                rb.setChecked(true);
                clkTheme = 0;
                Utils.showAlertDialog(this, R.string.free_mode, R.string.buy_extra_pack_to_unlock);
            }
        }
    }

    /**
     * Same gating as the clock theme: Yahoo is offered only in advanced mode. Otherwise
     * OpenWeather is forced, the Yahoo radio is hidden and its unavailable layout is shown.
     */
    private void setWeatherResourceViews() {
        RadioButton rb;
        SharedPreferences config = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        weatherResource = WeatherResource.getWeatherResourceById(config.getInt(String.format(PREFS_WEATHER_RESOURCE, appWidgetId), WeatherResource.OpenWeather.getID()));
        if ( BillingHelper.getAdvancedMode(context) ) {
            if ( weatherResource.equals(WeatherResource.Yahoo) ) {
                rb = (RadioButton) findViewById(R.id.rbYahooWeather);
            } else {
                rb = (RadioButton) findViewById(R.id.rbOpenWeather);
            }
            rb.setChecked(true);
        } else {
            weatherResource = WeatherResource.OpenWeather;
            rb = (RadioButton) findViewById(R.id.rbOpenWeather);
            rb.setChecked(true);
            findViewById(R.id.rbYahooWeather).setVisibility(View.GONE);
            LinearLayout ll = (LinearLayout) findViewById(R.id.layoutWeatherYahooUnavailable);
            ll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In advanced mode the Yahoo radio selects Yahoo and any other radio selects OpenWeather. In
     * free mode any choice except OpenWeather is reverted and the purchase alert is shown.
     */
    public void onWeatherResourceRadioButtonClicked(View view) {
        RadioButton rb;
        if ( BillingHelper.getAdvancedMode(context) ) {
            // setup weatherResource based on selected Radio Button
            weatherResource = WeatherResource.OpenWeather;
            if( view.getId() == R.id.rbYahooWeather ) {
                weatherResource = WeatherResource.Yahoo;
            }
        } else {
            if( view.getId() != R.id.rbOpenWeather ) {
                rb = (RadioButton) findViewById(R.id.rbOpenWeather);
                rb.setChecked(true);
                weatherResource = WeatherResource.OpenWeather;
                Utils.showAlertDialog(this, R.string.free_mode, R.string.buy_extra_pack_to_unlock);
            }
        }

        // setup values for location edit text based on weather Resource
        SharedPreferences config = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        // Restores the newly chosen provider's stored city. setText is not a completion, so when
        // the restored name has two or more characters the text watcher starts a lookup with it.
        if ( weatherResource.equals(WeatherResource.OpenWeather) ) {
            locationEdit.setText(config.getString(String.format(PREFS_WEATHER_CITY_NAME_OPEN_WEATHER, appWidgetId), ""));
        } else {
            locationEdit.setText(config.getString(String.format(PREFS_WEATHER_CITY_NAME_YAHOO_WEATHER, appWidgetId), ""));
        }
    }

    /**
     * Items come from the suggestion tasks rather than from filtering. The filter reports the
     * current item count, or 0 when the constraint is null, and publishResults then clears the
     * items.
     */
    public class SuggestCityAdapter<T> extends ArrayAdapter<T> implements Filterable {

        private Filter filter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                if (constraint != null) {
                    filterResults.count = getCount();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                clear();

                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
            }
        };

        public SuggestCityAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            // Reuses a recycled row when one is given and inflates the platform one-line list item
            // otherwise.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(android.R.layout.simple_list_item_1, null);
            }
            // The item is cast to Location, so this adapter only works when T is Location. Each
            // row shows the location's country in white on a dark background.
            final T item = this.getItem(position);

            final Location loc = (Location) item;
            if (loc != null) {
                TextView textView = (TextView) v.findViewById(android.R.id.text1);
                textView.setBackgroundColor(Color.parseColor("#282828"));
                textView.setTextColor(Color.WHITE);
                if (textView != null) {
                    textView.setText(loc.getCountry());
                }
            }
            return v;
        }
    }
}
