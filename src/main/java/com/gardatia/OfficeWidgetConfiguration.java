/*
 * Configures one widget instance: it reads the widget id from the launch intent, applies the
 * stored language, and builds controls for plugin tabs, theme, text size, button position,
 * multiline text and statistics. Each choice is written to shared preferences under a key that
 * carries the widget id, and a broadcast then asks the provider to refresh. onCreate sets up the
 * layout, receivers and account checks, onResume rebuilds every control through initViews, and
 * onPause stores the tab order. Purchases run start, verify, consume and check, and success turns
 * on advanced mode, which hides the buy section and unlocks themes that are not free.
 */
package com.gardatia;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.gardatia.billing.BillingHelper;
import com.gardatia.billing.IBillingCallbacks;
import com.gardatia.billing.IBillingHelper;
import com.gardatia.billing.PurchaseStorageImpl;
import com.gardatia.billing.onVerifyPurchaseFinishedListener;
import com.gardatia.local.utils.AnalyticsUtils;
import com.gardatia.local.utils.ConfigHelper;
import com.gardatia.local.utils.Constants;
import com.gardatia.local.utils.DialogUtils;
import com.gardatia.local.utils.GlobalPreferenceUpdater;
import com.gardatia.local.utils.LocaleContainer;
import com.gardatia.local.utils.PluginWorker;
import com.gardatia.local.utils.ScrollableGridView;
import com.gardatia.local.utils.ThemeAdapter;
import com.gardatia.local.utils.Utils;
import com.gardatia.local.utils.data.InfoUtil;
import com.gardatia.local.utils.data.PluginData;
import com.gardatia.local.utils.fullpluginslist.CacheViewProvider;
import com.gardatia.local.utils.lists.draganddrop.PluginsArrayAdapter;
import com.gardatia.local.utils.lists.draganddrop.PluginsDynamicListView;
import com.gardatia.net.CheckPurchaseAccountsTask;
import com.gardatia.net.CheckPurchaseTask;
import com.gardatia.net.HttpRequestCallback;
import com.gardatia.net.PerformPurchaseTask;
import com.gardatia.plugins.contacts.ContactsListInflater;
import com.gardatia.plugins.contacts.SOWContactsPlugin;
import com.gardatia.plugins.weatherandclock.SOWClockPlugin;
import com.gardatia.plugins.weatherandclock.SOWWeatherClockPlugin;
import com.gardatia.theme.Theme;
import com.gardatia.util.IabHelper;
import com.gardatia.util.IabResult;
import com.gardatia.util.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class OfficeWidgetConfiguration extends Activity implements
        onVerifyPurchaseFinishedListener
        , IBillingCallbacks
        , ICheckOption
        , IBillingCallbacks.OnRefreshPriceListener
        , HttpRequestCallback, IabHelper.OnConsumeFinishedListener {

    // standard fields - id of widget, SharedPreferences config. etc.
    protected int appWidgetId;
    /**
     * Preferences file named PREFS_NAME, assigned in onCreate before setWidgetLocale reads it;
     * saveToShared and saveTabsToShared write through it.
     */
    protected SharedPreferences config;

    protected Resources res;

    /**
     * Adapter built in setTabSpinner over mPluginData; the contacts receiver calls
     * notifyDataSetChanged on it after changing a row's state text.
     */
    private PluginsArrayAdapter mAdapter;

    /**
     * Account set read in onCreate and stored under USER_GOOGLE_ACCOUNT_SET so the next launch can
     * tell whether it changed.
     */
    private Set<String> accounts;

    /**
     * Registered in onCreate and unregistered in onDestroy; it refreshes the state text of the
     * first row whose prefix contains "contacts".
     */
    private BroadcastReceiver onContactsGenerateFinish;

    /**
     * Extra keys exchanged with the plugin list activity: the current prefixes, the available
     * plugin indexes or the chosen prefix, the plugin name and a tab number.
     */
    protected static final String PLUGIN_PREFIX_EXTRA = "tab_plugin_prefix";
    protected static final String PLUGIN_AVAILABLE_PREFIX_EXTRA = "tab_plugin_prefix_available";
    protected static final String PLUGIN_NAME_EXTRA = "plugin_name";
    protected static final String TAB_EXTRA = "tab_number";

    /**
     * Format pattern whose %d is filled with a number, as with the other *_PATTERN keys.
     */
    public static final String PREFS_VERSION_CODE = "version_code-%d";

    /**
     * Language index shared by all widgets: it is read from and saved to the PREFS_WIDGET_LANGUAGE
     * key with no widget id, and it doubles as the lang_spinner position.
     */
    protected static int PREFS_UPDATE_LNG = 0;
    public static final String PREFS_WIDGET_LANGUAGE = "LANGUAGE";

    /**
     * Index into buttons_positions (0 bottom, 1 right, 2 left), loaded per widget with default 0.
     */
    private int PREFS_BUTTONS_POS = 0;
    private static final int[] buttons_positions = {
            R.string.pos_bottom, R.string.pos_right, R.string.pos_left
    };
    /**
     * Static label array, refilled from resources every time the spinner is set up, so the labels
     * follow the current locale.
     */
    private static final String[] buttons_pos_names = new String[buttons_positions.length];
    public static final String PREFS_BUTTON_POSITION_PATTERN = "BUTTONPOSITION-%d";

    /**
     * Index into multiline_text; the stored default is 1, the enabled entry.
     */
    private int PREFS_MULTILINE = 1;
    private static final int[] multiline_text = {
            R.string.multiline_disabled, R.string.multiline_enabled
    };
    private static final String[] multiline_names = new String[multiline_text.length];
    public static final String PREFS_MULTILINE_PATTERN = "MULTILINE-%d";

    /**
     * Theme id of this widget; onCreate overwrites the default with State's theme, and a theme
     * click changes it only when the theme may be used.
     */
    protected int PREFS_THEMES = 2;
    public static final String PREFS_THEMES_PATTERN = "THEME-%d";
    protected ThemeAdapter themeAdapter;

    /**
     * Index into text_sizes; the stored default depends on the locale, see setTextSizeSpinner.
     */
    protected int PREFS_TEXT_SIZE = 0;
    protected static final int[] text_sizes = {
            R.string.text_size_normal, R.string.text_size_large
    };
    protected static final String[] text_size_names = new String[text_sizes.length];
    public static final String PREFS_TEXT_SIZE_PATTERN = "TEXTSIZE-%d";
    public static final String PREFS_KEY_ALLOW_STATISTICS = "allow_statistics";

    public static final String PREFS_SHOW_DAD_TIPS = "show-drag-and-drop-tip";

    public static final String PREFS_TAB_COUNT_PATTERN = "TABCOUNT-%d";

    /**
     * Mirror of the statistics checkbox; onStop reads it to decide whether to stop the analytics
     * session.
     */
    protected boolean PREFS_ALLOW_STATISTICS = true;

    public static final String ACTION_RELOAD_ACTIVITY = "com.organizer.RELOAD_ACTIVITY";

    /**
     * Drag-and-drop list of the widget's tabs; its adapter order is the order saveTabsToShared
     * stores.
     */
    protected PluginsDynamicListView pluginsListLayout;

    /**
     * Ordered tab prefixes of this widget, loaded from State; an entry can carry an instance
     * number, which Utils.getPluginPrefix and Utils.getPluginInstanceNumber take apart.
     */
    protected ArrayList<String> mPluginSelectedPrefixes = new ArrayList<>();
    /**
     * Row data, one entry per selected prefix in the same order; the adapter and the list view
     * share this list object.
     */
    private ArrayList<PluginData> mPluginData = new ArrayList<>();
    protected String mExtrapackPrice = "";
    /**
     * Icon array obtained in setTabSpinner and recycled in onDestroy.
     */
    protected TypedArray plugins_icons;

    /**
     * Both fields hold the plugins_prefixes resource array; setTabSpinner and getPluginData look
     * up indexes in the first, and setAddButton builds its index list from the second.
     */
    String[] plugins_prefixes;

    protected String[] pluginPrefixes;

    private static final String TAG = OfficeWidgetConfiguration.class.getSimpleName();

    /**
     * Request code for the plugin list activity; onActivityResult tells it apart from the
     * permissions request and from plugin config activities, which use the widget id as request
     * code.
     */
    protected final static int requestCode = 11111111;

    public static final int REQUEST_CODE_PERMISSIONS_ACTIVITY = 22222222;

    /**
     * True when the host placed this widget on the lock screen; it hides three option rows and
     * caps the number of tabs.
     */
    private boolean isKeyguard = false;

    public static final String BUY_MODE_EXTRA = "buy_mode";

    public static final String CONTACTS_GENERATE_FINISH_BROADCAST = "com.organizer.CONTACTS_GENERATE_FINISH_BROADCAST";

    public static final String USER_GOOGLE_ACCOUNT_SET = "com.organizer.USER_GOOGLE_ACCOUNT_SET";

    public static final String USER_GOOGLE_ACCOUNT = "com.organizer.USER_GOOGLE_ACCOUNT";

    /**
     * One preferences file holds every widget's settings, so per-widget keys must include the
     * widget id.
     */
    public static final String PREFS_NAME = "OfficeWidgetPrefsTest";

    @Deprecated
    public static final String PREFS_UPDATE_LNG_PATTERN = "UpdateLNG-%d";

    /**
     * Set to this activity by setUpHelper, so onRefreshPrice receives price updates.
     */
    public IBillingCallbacks.OnRefreshPriceListener mPriceListener;
    protected BillingHelper mBillingHelper;

    /**
     * Prefix picked in the plugin list but not yet part of State; the next setTabSpinner call
     * appends it and clears the field.
     */
    private String selectedPlugin = "";

    /**
     * Recreated empty in setTabSpinner; setAddButton sends its size plus one as the tab number,
     * which is never 0, the value onActivityResult rejects.
     */
    protected ArrayList<View> tab_spinners;

    /**
     * Called from every onResume, so the controls are rebuilt after each return from a child
     * activity.
     */
    @TargetApi(16)
    protected void initViews(int appWidgetId){
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        if (Utils.sdkVersionAbove16()) {
            // The host category option defaults to -1 when absent, which never equals the keyguard
            // category, so such a widget counts as a home screen widget.
            isKeyguard = appWidgetManager.getAppWidgetOptions(appWidgetId)
                    .getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1)
                    == android.appwidget.AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
        }

        setStatisticsCheckBox();

        // setTabSpinner must run before setAddButton and before the posted tip, because it creates
        // tab_spinners and fills pluginsListLayout.
        setTabSpinner(appWidgetId);
        setAddButton(appWidgetId);
        setLanguageSpinner();
        setButtonPositionSpinner(appWidgetId);
        setFbButton();
        setTextSizeSpinner(appWidgetId);
        if (Utils.sdkVersionAbove16()) {
            setMultilineSpinner(appWidgetId);
        }
        // On the first pass themeAdapter is still null here, so checkOptions only toggles the buy
        // section; setThemeList then builds the adapter.
        checkOptions();

        setThemeList();

        if (isKeyguard) {
            findViewById(R.id.buttons_spinner_layout).setVisibility(View.GONE);
            findViewById(R.id.text_size_spinner_layout).setVisibility(View.GONE);
            findViewById(R.id.multiline_spinner_layout).setVisibility(View.GONE);
        }

        // Posted so that it runs after layout, when the list has a first child for the tip to
        // point at.
        pluginsListLayout.post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.showTipBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setReorderButton(true);
                    }
                });
                // Automatic tip: it is shown only while the stored flag is still true.
                setReorderButton(false);
            }
        });
    }


    /**
     * Syncs the statistics checkbox with the stored flag, which defaults to true, and applies the
     * flag to AnalyticsUtils at once.
     */
    protected void setStatisticsCheckBox() {
        CheckBox statistics = (CheckBox) findViewById(R.id.cb_enable_statistics);
        final SharedPreferences config = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        boolean enableStatistics = config.getBoolean(PREFS_KEY_ALLOW_STATISTICS, true);
        AnalyticsUtils.setEnabled(enableStatistics);

        statistics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.edit().putBoolean(PREFS_KEY_ALLOW_STATISTICS, isChecked).apply();
                PREFS_ALLOW_STATISTICS = isChecked;

                AnalyticsUtils.setEnabledManual(isChecked, OfficeWidgetConfiguration.this);
            }
        });

        // The listener is attached before this call, so if the checkbox state differs from the
        // stored value the listener fires and writes the same value back through setEnabledManual.
        statistics.setChecked(enableStatistics);
    }

    protected boolean isThemeFree(Theme theme) {
        return theme.isFree();
    }

    /**
     * The new intent replaces the old one before the restart, so the restarted activity reads the
     * widget id from the new intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        restartActivity();
    }

    /**
     * Fills the theme grid and marks the current theme; a click on a locked theme shows the buy
     * dialog instead of saving.
     */
    protected void setThemeList() {
        setThemeAdapter();

        ScrollableGridView gv = (ScrollableGridView) findViewById(R.id.gv_themes);
        gv.setAdapter(themeAdapter);
        themeAdapter.setCheckedItemId(PREFS_THEMES);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item id is used as the theme id, so setThemeAdapter's item order and
                // Theme.getInstance must agree.
                int themeId = (int) id;
                if (BillingHelper.getAdvancedMode(getApplicationContext()) ||
                        isThemeFree(Theme.getInstance(themeId))){
                    PREFS_THEMES = themeId;
                    // Saved under THEME-<widget id>, and the provider is asked to refresh.
                    saveToShared(PREFS_THEMES_PATTERN, appWidgetId, PREFS_THEMES);
                    themeAdapter.setCheckedItemId(themeId);
                } else {
                    showBuyDialog();
                }
            }
        });
    }


    /**
     * Does nothing if the layout has no in-app buy button; otherwise it formats the label with an
     * empty price until onRefreshPrice supplies one.
     */
    protected void setUpHelper(){
        Button buyButtonInApp = (Button) findViewById(R.id.buy_button_inapp);

        if (buyButtonInApp != null) {
            findViewById(R.id.viewWidgetConfig).requestFocus();

            buyButtonInApp.setText(String.format(res.getString(R.string.buy_extra_pack_inapp),""));
            setPriceListener(this);

            buyButtonInApp.setOnClickListener(inAppButtonListener);
        }
    }

    @Override
    public OnRefreshPriceListener getPriceListener() {
        return mPriceListener;
    }

    @Override
    public void setPriceListener(OnRefreshPriceListener listener) {
        mPriceListener = listener;
    }

    /**
     * Only clicks on the in-app buy button start a purchase; other view ids are ignored.
     */
    View.OnClickListener inAppButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.buy_button_inapp:
                    initPurchaseProcess("extra_pack");
                    break;
            }
        }
    };

    @Override
    public void initPurchaseProcess(String subscriptionType) {
        Log.d(TAG,"initPurchaseProcess");
        mBillingHelper.startPurchase();
    }

    @Override
    public void onRefreshPrice(String subscriptionType, String priceDescription) {
        mExtrapackPrice = priceDescription;
        Button buyButtonInApp = (Button) findViewById(R.id.buy_button_inapp);
        buyButtonInApp.setText(String.format(res.getString(R.string.buy_extra_pack_inapp),priceDescription));
    }

    @Override
    public void initVerifyPurchase(Purchase purchase) {
        Log.d(TAG,"initVerifyPurchase");
        ConfigHelper.processPurchaseEvent(this, IBillingHelper.EventType.PURCHASE_VERIFY_STARTED, purchase, purchase.getSku(), "initVerifyPurchase");
        PerformPurchaseTask performPurchaseTask = new PerformPurchaseTask(this, this, purchase);
        performPurchaseTask.setCallbacks(this);
        performPurchaseTask.execute();
    }

    @Override
    public void consumePurchase(Purchase purchase) {
        Log.d(TAG,"consumePurchase");
        PurchaseStorageImpl.getInstance().deletePurchase();
        mBillingHelper.consumePurchaseAsync(purchase,this);
    }

    /**
     * Only the positive button leads anywhere, to the tech-support form; any other button just
     * closes the dialog.
     */
    @Override
    public void informUserPurchaseVerificationFailed(Purchase purchase) {
        DialogUtils.showSelectDialog(this, R.string.error_purchasing, R.string.error_purchase_verification_message,
                R.string.tech_support_btn, R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "dialog onClick: " + which);
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                launchContactDeveloperActivity();
                                break;
                        }
                    }
                });
        Log.d(TAG, "informUserPurchaseVerificationFailed");
    }

    /**
     * Adds the widget size ("4x1", "4x2", "4x3" or null) to the intent from
     * prepareContactDeveloperIntent before starting the form.
     */
    private void launchContactDeveloperActivity() {
        Intent activityIntent = prepareContactDeveloperIntent(appWidgetId);
        activityIntent.putExtra("EXTRA_WIDGET_SIZE", getWidgetSize(this, appWidgetId));
        startActivity(activityIntent);
    }

    @Override
    public void switchToContactDeveloperFormOnPurchaseFailed() {
        Log.d(TAG, "switchToContactDeveloperFormOnPurchaseFailed");
    }

    @Override
    public void onRequestFinished(Boolean success, String response, String requestClassName, Object optional_data) {
        Log.d(TAG, "onRequestFinished");
        if (CheckPurchaseAccountsTask.class.getName().equals(requestClassName)){
            if (success) {
                BillingHelper.setAdvancedMode(this, success);
                checkOptions();
            }
        } else {
            boolean iabPurchased = success;
            if (iabPurchased) {
                BillingHelper.setAdvancedMode(this, iabPurchased);
                checkOptions();
            }
        }
    }

    @Override
    public void addBillingStateListener(OnBillingStateUpdatedListener listener){
        Log.d(TAG,"addBillingStateListener");
    }

    @Override
    public void removeBillingStateListener(OnBillingStateUpdatedListener listener){
        Log.d(TAG,"removeBillingStateListener");
    }

    @Override
    protected void onStop() {
        if (PREFS_ALLOW_STATISTICS) {
            AnalyticsUtils.stopSession(this);
            Log.d(TAG, "Analytics agent stopped");
        }
        super.onStop();
    }

    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        Log.d(TAG,"Consumption finished. Purchase: " + purchase + ", result: " + result);
        if (result.isSuccess()) {
            Log.d(TAG,"Consumption successful. Provisioning.");

            checkOptions();
        }
        else {
            mBillingHelper.consumePurchaseAsync(purchase,this);

            Log.e(TAG,"Consumption fail.");
        }
    }

    @Override
    public void onVerifyTestAccessFinished(boolean success, String resultMessage, boolean isNetworkError) {
        Log.d(TAG, "onVerifyTestAccessFinished");
    }

    @Override
    public void onVerifyPurchaseFinished(boolean success, Purchase purchase, String resultMessage, boolean isNetworkError) {
        Log.d(TAG,"onVerifyPurchaseFinished");
        if (success) {
            mBillingHelper.reportPurchaseVerifySucceeded(purchase);

            PurchaseStorageImpl.getInstance().deletePurchase();

            consumePurchase(purchase);
            CheckPurchaseTask checkPurchaseTask = new CheckPurchaseTask(this, this);
            checkPurchaseTask.execute();
        } else{
            // A failed verification is consumed too; the user sees the error dialog only when the
            // failure was not a network error.
            mBillingHelper.reportPurchaseVerifyFailed(purchase);

            if (!isNetworkError){
                informUserPurchaseVerificationFailed(purchase);
            }
            consumePurchase(purchase);
        }
    }

    @Override
    public void onTaskStart(boolean infinite) {
        Log.d(TAG, "onTaskStart");
    }

    @Override
    public void onTaskFinish() {
        Log.d(TAG, "onTaskFinish");
    }

    @Override
    public void onTaskProgressUpdate(int progress) {
        Log.d(TAG, "onTaskProgressUpdate");
    }

    @Override
    public void onTaskCancelled() {
        Log.d(TAG, "onTaskCancelled");
    }

    /**
     * Lists every Theme value; the grid position of each theme follows Theme.values() order.
     */
    protected void setThemeAdapter() {
        themeAdapter = new ThemeAdapter(this, false);
        themeAdapter.setItems(Arrays.asList(Theme.values()));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies full sensor orientation on each configuration change this activity handles
        // itself.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }


    /**
     * Opens the fixed page link in whatever app handles a view intent, and shows a toast when no
     * such app exists.
     */
    protected void setFbButton() {
        RelativeLayout fbButton = (RelativeLayout) findViewById(R.id.fb_button);
        fbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String facebookLink = "http://m.facebook.com/pages/Example-Page/000000000000000";
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookLink));
                try {
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(OfficeWidgetConfiguration.this, R.string.start_activity_not_found, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Called from initViews only when Utils.sdkVersionAbove16 is true; the stored default is 1.
     */
    private void setMultilineSpinner(final int appWidgetId) {
        SharedPreferences config = getSharedPreferences(OfficeWidgetConfiguration.PREFS_NAME, Context.MODE_PRIVATE);
        Resources res = getResources();
        PREFS_MULTILINE = config.getInt(String.format(PREFS_MULTILINE_PATTERN, appWidgetId), 1);
        for (int i = 0; i < multiline_text.length; i++) {
            multiline_names[i] = res.getString(multiline_text[i]);
        }
        // заполняем spinner и его текущую позицию, определенную ранее
        DialogUtils.setSpinner(this, R.id.multiline_spinner, multiline_names, PREFS_MULTILINE).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is stored directly, so multiline_text's order defines the
                // saved values.
                PREFS_MULTILINE = position;
                // сохраняем позицию
                saveToShared(OfficeWidgetConfiguration.PREFS_MULTILINE_PATTERN, appWidgetId, PREFS_MULTILINE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Per-widget button position, stored as the spinner index under BUTTONPOSITION-<widget id>.
     */
    protected void setButtonPositionSpinner(final int appWidgetId) {
        SharedPreferences config = getSharedPreferences(OfficeWidgetConfiguration.PREFS_NAME, Context.MODE_PRIVATE);
        Resources res = getResources();
        // получаем позицию по умолчанию
        PREFS_BUTTONS_POS = config.getInt(String.format(PREFS_BUTTON_POSITION_PATTERN, appWidgetId), 0);

        for (int i = 0; i < buttons_positions.length; i++) {
            buttons_pos_names[i] = res.getString(buttons_positions[i]);
        }
        // заполняем spinner и его текущую позицию, определенную ранее
        DialogUtils.setSpinner(this, R.id.buttons_spinner, buttons_pos_names, PREFS_BUTTONS_POS).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PREFS_BUTTONS_POS = position;
                // сохраняем позицию
                saveToShared(OfficeWidgetConfiguration.PREFS_BUTTON_POSITION_PATTERN, appWidgetId, PREFS_BUTTONS_POS);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The result must be set before anything can finish the activity, so that the widget host
        // learns the outcome.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // получаем ид виджета, ответственного за activity
        Intent launchIntent = getIntent();
        Bundle extras = launchIntent.getExtras();
        Intent retResultValue = new Intent();
        if (extras != null) {
            // A missing id reads as INVALID_APPWIDGET_ID, which sets RESULT_CANCELED and finishes.
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            retResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                setResult(RESULT_CANCELED, retResultValue);
                finish();
            } else {
                // RESULT_OK is set up front, so leaving with the back key still keeps the widget.
                setResult(RESULT_OK, retResultValue);
            }
        } else {
            // Ошибка
            finish();
        }

        // Runs before config is read, so settings kept in the old form are dealt with first.
        GlobalPreferenceUpdater.checkOldConfig(this, appWidgetId);

        config = getSharedPreferences(OfficeWidgetConfiguration.PREFS_NAME, Context.MODE_PRIVATE);

        res = getResources();

        onContactsGenerateFinish = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the first row whose prefix contains "contacts" is updated, and the loop
                // stops there.
                for (PluginData pluginData :
                        mPluginData) {
                    if (pluginData.prefix.contains("contacts")) {
                        pluginData.stateString = SOWContactsPlugin.getInstance().getStateString(OfficeWidgetConfiguration.this, appWidgetId);
                        mAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        };

        registerReceiver(onContactsGenerateFinish, new IntentFilter(CONTACTS_GENERATE_FINISH_BROADCAST));

        // устанавливаем массив, хранящий возможные варианты заголовков
        pluginPrefixes = res.getStringArray(R.array.plugins_prefixes);

        // задаем язык виджета
        setWidgetLocale();

        // The locale is set before setContentView, so the layout inflates with strings in the
        // chosen language.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // задаем layout, соответсвующий activity
        setContentView(R.layout.configuration);

        // State supplies the stored theme and the stored tab list (showTabs), which the later
        // steps rely on.
        State state = State.getState(this, appWidgetId);
        PREFS_THEMES = state.theme;

        if (Build.VERSION.SDK_INT >= 23) {
            SharedPreferences config = getSharedPreferences(OfficeWidgetConfiguration.PREFS_NAME, Context.MODE_PRIVATE);
            // On API 23 and above the drag-and-drop tip flag is cleared here, so the automatic tip
            // in setReorderButton stays hidden and only the tip button shows it.
            config.edit().putBoolean(PREFS_SHOW_DAD_TIPS, false).apply();
            // Permissions are worked out from the stored tabs; if any is missing,
            // PermissionsActivity opens, and its OK result leads to contacts generation in
            // onActivityResult.
            List<String> actual = PermissionsActivity.getActualPermissions(getApplicationContext(), state.showTabs);

            if (!Utils.isPermissionGranted(getApplicationContext(), actual)) {
                Intent intent = new Intent(getApplicationContext(), PermissionsActivity.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                overridePendingTransition(0, 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                overridePendingTransition(0, 0);
                startActivityForResult(intent, REQUEST_CODE_PERMISSIONS_ACTIVITY);
            }
        }

        Button saveButton = (Button) findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each stored tab that is no longer selected has its data deleted: clock tabs go
                // through SOWClockPlugin, the rest through their PluginWorker.
                State state = State.getState(OfficeWidgetConfiguration.this, appWidgetId);
                for (String str : state.showTabs) {
                    if (!mPluginSelectedPrefixes.contains(str)) {
                        if (str.contains("clock")) {
                            SOWClockPlugin.getInstance().deleteData(OfficeWidgetConfiguration.this, appWidgetId);
                        } else {
                            PluginWorker worker = Utils.getPluginWorker(OfficeWidgetConfiguration.this, appWidgetId,
                                    Utils.getPluginPrefix(str), Utils.getPluginInstanceNumber(str));
                            worker.deleteData(OfficeWidgetConfiguration.this, appWidgetId);
                        }
                    }
                }
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_OK, resultValue);
                AnalyticsUtils.logDefaultEvent("config_saved", OfficeWidgetConfiguration.this, appWidgetId);
                // Tabs are saved before finish so that the provider sees the final order; onPause
                // saves them again.
                saveTabsToShared();
                finish();
            }

        });

        final Button contactUs = (Button) findViewById(R.id.tech_support_button);
        contactUs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                launchContactDeveloperActivity();
            }
        });

        // Clears this widget's cached views so that they are built again with the new settings.
        CacheViewProvider.getInstance(this).removeCache(appWidgetId);

        accounts = InfoUtil.getUserAccounts(getApplicationContext());
        // check advanced key on server
        Set<String> prevAccounts = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .getStringSet(USER_GOOGLE_ACCOUNT_SET, new HashSet<String>());
            // The current set is stored before the comparison, so each account set is checked only
            // once, when it first differs from the previous one.
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putStringSet(USER_GOOGLE_ACCOUNT_SET, accounts).apply();
            if (!Utils.equalLists(accounts, prevAccounts)) {
                for (String account : accounts) {
                    // One server check per account; each result arrives in onRequestFinished under
                    // CheckPurchaseAccountsTask's class name.
                    CheckPurchaseAccountsTask task = new CheckPurchaseAccountsTask(this, this, account);
                    task.execute();
                }
            }
    }

    /**
     * withoutSave true means the user asked for the tip: it shows regardless of the flag, and the
     * flag is kept. An automatic showing happens once and then sets the flag to false. Without a
     * plugin row to point at, nothing is shown and the flag is kept.
     */
    protected void setReorderButton(boolean withoutSave) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        boolean isShowTip = prefs.getBoolean(PREFS_SHOW_DAD_TIPS, true);
        if ((isShowTip || withoutSave) && pluginsListLayout.getChildAt(0) != null) {
            View showcasedView = pluginsListLayout.getChildAt(0);
            View configView = findViewById(R.id.configuration_layout);
            if (showcasedView != null && configView != null) {
                // Scrolls the configuration layout so that the first plugin row, the tip's target,
                // is on screen.
                configView.scrollTo(0, showcasedView.getTop());
            }
            ViewTarget target = new ViewTarget(showcasedView);
            new ShowcaseView.Builder(this, true)
                    .setTarget(target)
                    .setContentTitle(R.string.order_is_available)
                    .setContentText(R.string.order_tip_text)
                    .setStyle(R.style.reorderTipsStyle)
                    .build();
            if (!withoutSave) {
                prefs.edit().putBoolean(PREFS_SHOW_DAD_TIPS, false).apply();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilding here means a plugin added or configured in a child activity shows up when
        // this activity returns.
        initViews(appWidgetId);
    }

    /**
     * Applies the global language index (default 0) through LocaleContainer and updates the
     * resources configuration, so later getString calls use that locale.
     */
    protected void setWidgetLocale(){
        Resources res = getResources();
        Configuration c = new Configuration();
        PREFS_UPDATE_LNG = config.getInt(PREFS_WIDGET_LANGUAGE, 0);
        LocaleContainer.setAppLocale(this, PREFS_UPDATE_LNG);
        c.locale = LocaleContainer.getAppLocale(this);
        res.updateConfiguration(c, res.getDisplayMetrics());
    }

    /**
     * Finds which provider component owns the id: the 4x1 component gives "4x1", the 4x2 component
     * gives "4x2" and any other listed component "4x3"; an id that no component owns gives null.
     */
    public static String getWidgetSize(Context context, int appWidgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        for (ComponentName cn : OfficeWidgetProvider.ComponentsNames) {
            int[] ids = appWidgetManager.getAppWidgetIds(cn);
            for (int id : ids) {
                if (id == appWidgetId) {

                    return cn.getClassName().equals(OfficeWidgetProvider.ComponentsNames[OfficeWidgetProvider_4x1.CompNamesIdx].getClassName())
                            ? "4x1" :
                            cn.getClassName().equals(OfficeWidgetProvider.ComponentsNames[OfficeWidgetProvider_4x2.CompNamesIdx].getClassName())
                                    ? "4x2"
                                    : "4x3";
                }
            }
        }

        return null;
    }

    /**
     * The key is the pattern filled with the widget id, so "TEXTSIZE-%d" with id 42 becomes
     * "TEXTSIZE-42"; the write is applied asynchronously and a refresh broadcast follows.
     */
    protected void saveToShared(String prefs, final int appWidgetId, int value) {

        SharedPreferences.Editor configEditor = config.edit();
        configEditor.putInt(String.format(prefs, appWidgetId), value);
        configEditor.apply();
        sendUpdateBroadcast();
    }

    /**
     * Same as saveToShared but with a key that has no widget id, as used for the global language.
     */
    protected void saveToSharedInt(String prefs, int value) {

        SharedPreferences.Editor configEditor = config.edit();
        configEditor.putInt(prefs, value);
        configEditor.apply();
        sendUpdateBroadcast();
    }


    /**
     * An explicit broadcast to OfficeWidgetProvider with the GET_COUNTERS action, sent after every
     * saved option.
     */
    protected void sendUpdateBroadcast() {
        Log.d(TAG, "ACTION_WIDGET_GET_COUNTERS was sent");

        Intent intent = new Intent(this, OfficeWidgetProvider.class);
        intent.setAction("com.organizer.GET_COUNTERS");

        sendBroadcast(intent);
    }

    // builds the list of the widget's plugins
    protected void setTabSpinner(final int appWidgetId) {
        // The prefix, name and icon arrays are read by the same index, so the three resource
        // arrays must stay aligned.
        plugins_prefixes = res.getStringArray(R.array.plugins_prefixes);
        String[] plugins_names = res.getStringArray(R.array.plugins_names);
        plugins_icons = res.obtainTypedArray(R.array.plugins_icons_preview);
        mPluginSelectedPrefixes = new ArrayList<String>();
        tab_spinners = new ArrayList<>();
        pluginsListLayout = (PluginsDynamicListView) findViewById(R.id.configuration_plugins);

        State state = State.getState(this, appWidgetId);

        mPluginSelectedPrefixes.clear();
        mPluginData.clear();
        // Starts from the stored tabs; a prefix picked in the plugin list is appended once and
        // then forgotten.
        Collections.addAll(mPluginSelectedPrefixes, state.showTabs);

        if (!selectedPlugin.isEmpty()) {
            mPluginSelectedPrefixes.add(selectedPlugin);
            selectedPlugin = "";
        }

        for (int i = 0; i < mPluginSelectedPrefixes.size(); i++) {
            // Only the base prefix is looked up, so several instances of one plugin share a name
            // and an icon.
            int indexOfPlugin = Utils.indexOf(plugins_prefixes, Utils.getPluginPrefix(mPluginSelectedPrefixes.get(i)));
            String tabPlugName = plugins_names[indexOfPlugin];
            mPluginData.add(getPluginData(i, tabPlugName, mPluginSelectedPrefixes.get(i), appWidgetId));
        }

        // The adapter gets the same list objects, so drag reordering changes mPluginData and
        // mPluginSelectedPrefixes in place.
        mAdapter = new PluginsArrayAdapter(this, R.layout.configuration_plugin_item,
                mPluginData, mPluginSelectedPrefixes);
        pluginsListLayout.setContactList(mPluginData);
        pluginsListLayout.setAdapter(mAdapter);

        pluginsListLayout.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        pluginsListLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PluginData mPluginData = ((PluginData) pluginsListLayout.getItemAtPosition(position));
                if (mPluginData.configActivityIntent != null) {
                    // The widget id is the request code, so an OK result from a plugin's config
                    // activity restarts this activity in onActivityResult.
                    startActivityForResult(mPluginData.configActivityIntent, appWidgetId);
                }
            }
        });

    }

    /**
     * Builds one row: an icon by base prefix (0 when absent), a state text from the clock plugin
     * or from the plugin's worker (null when there is no worker), and the config intent and full
     * prefix taken from mPluginSelectedPrefixes at tabPosition.
     */
    private PluginData getPluginData(int tabPosition, String namePlugin, String plugPrefix, int appWidgetId) {
        PluginData data = new PluginData();
        int indexOfPrefixTab = Utils.indexOf(plugins_prefixes, Utils.getPluginPrefix(plugPrefix));
        data.imageResource = plugins_icons.getResourceId(indexOfPrefixTab, 0);
        data.name = namePlugin;
        String stateString = null;
        if (plugPrefix.contains("clock")) {
            stateString = SOWWeatherClockPlugin.getInstance().getStateString(this, appWidgetId);
        } else {
            PluginWorker pluginWorker = Utils.getPluginWorker(this, appWidgetId,
                    Utils.getPluginPrefix(plugPrefix), Utils.getPluginInstanceNumber(plugPrefix));
            if (pluginWorker != null) {
                stateString = pluginWorker.getStateString(this, appWidgetId);
            }
        }
        data.stateString = stateString;
        String namePrefix = mPluginSelectedPrefixes.get(tabPosition);

        data.configActivityIntent = Utils.getPluginConfigActivity(this, namePrefix, appWidgetId);
        data.prefix = mPluginSelectedPrefixes.get(tabPosition);
        return data;
    }

    
    /**
     * Tab keys are the position followed by "SHOWTABPOSITION-<widget id>", for example
     * "0SHOWTABPOSITION-42" for the first tab of widget 42.
     */
    protected void saveTabsToShared() {
        SharedPreferences.Editor configEditor = config.edit();

        for (String str : mPluginSelectedPrefixes) {
            if (!str.equals("")) {
                configEditor.putString(mPluginSelectedPrefixes.indexOf(str) +
                        String.format("SHOWTABPOSITION-%d", appWidgetId), str);
            }
        }
        if (pluginsListLayout != null) {
            ListAdapter sortedList = pluginsListLayout.getAdapter();

            // The adapter order, which reflects drag reordering, is written last and so takes
            // precedence over the values from the first loop.
            for (int i = 0; i < sortedList.getCount(); i++) {
                PluginData pluginData = (PluginData) sortedList.getItem(i);
                configEditor.putString(i + String.format("SHOWTABPOSITION-%d", appWidgetId),
                        pluginData.prefix);
            }
            // The count comes from mPluginSelectedPrefixes, so the adapter and that list must hold
            // the same number of tabs.
            configEditor.putInt(String.format(PREFS_TAB_COUNT_PATTERN, appWidgetId),
                    mPluginSelectedPrefixes.size());
            configEditor.apply();
        }
    }

    // if AddTab Button is selected
    protected void setAddButton(final int appWidgetId) {
        RelativeLayout add_tab_spinner = (RelativeLayout) findViewById(R.id.tab_add_spinner);
        add_tab_spinner.setVisibility(View.VISIBLE);
        add_tab_spinner.setContentDescription(getString(R.string.add_new_tab));
        add_tab_spinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the lock screen, once the tab count reaches Constants.MAX_TAB_ON_LOCK_SCREEN,
                // only an alert with the limit is shown.
                if (isKeyguard && mPluginSelectedPrefixes.size() >= Constants.MAX_TAB_ON_LOCK_SCREEN){
                    Utils.showAlertDialog(OfficeWidgetConfiguration.this,
                            "",
                            String.format(getString(R.string.you_cannot_add_more_than_n_tabs_in_this_widget), Constants.MAX_TAB_ON_LOCK_SCREEN));
                } else {
                    ArrayList<Integer> tmpPlugIndexes = new ArrayList<>();
                    ArrayList<String> exceptPlug = new ArrayList<>();

                    // Collects the indexes of pluginPrefixes whose prefix is not in exceptPlug;
                    // these are sent as the available plugins.
                    for (int i = 0; i < pluginPrefixes.length; i++) {
                        String tmpPr = pluginPrefixes[i];
                        if (!exceptPlug.contains(tmpPr)) {
                            tmpPlugIndexes.add(i);
                        }
                    }

                    Intent intentOfList = new Intent(OfficeWidgetConfiguration.this, ListPlugins.class);
                    intentOfList.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    intentOfList.putExtra(TAB_EXTRA, tab_spinners.size()+1);
                    intentOfList.putIntegerArrayListExtra(PLUGIN_AVAILABLE_PREFIX_EXTRA, tmpPlugIndexes);
                    // The current prefixes are sent as well, so the list activity knows which
                    // plugins the widget already has.
                    intentOfList.putExtra(PLUGIN_PREFIX_EXTRA, mPluginSelectedPrefixes);

                    startActivityForResult(intentOfList, requestCode);
                }
            }
        });
    }

    @Override
    public void checkOptions() {
        if (BillingHelper.getAdvancedMode(getApplicationContext())) {
            findViewById(R.id.in_app).setVisibility(View.GONE);
            findViewById(R.id.in_app_delim).setVisibility(View.GONE);
        } else {
            findViewById(R.id.in_app).setVisibility(View.VISIBLE);
            findViewById(R.id.in_app_delim).setVisibility(View.VISIBLE);
        }
        if (themeAdapter != null) {
            themeAdapter.notifyDataSetChanged();
        }
    }

    protected void showBuyDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setPositiveButton(R.string.ok, null)
                .setTitle(R.string.buy_extra_pack_to_unlock);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results are handled; every result still reaches the superclass through
        // superOnActivityResult.
        if (resultCode == RESULT_OK) {
            if (requestCode == OfficeWidgetConfiguration.requestCode) { // add tab
                int tab = data.getIntExtra(TAB_EXTRA, 0);
                State state = State.getState(this, appWidgetId);
                // If the tab list is empty, it is filled again from State before the chosen prefix
                // is compared with it.
                if (mPluginSelectedPrefixes.size() == 0) {
                    for (String prefix : state.showTabs) {
                        mPluginSelectedPrefixes.add(prefix);
                    }
                }

                // A tab number of 0 means the extra is missing, so the result is ignored.
                if (tab != 0) { // correct request
                    int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

                    data.getStringExtra(PLUGIN_NAME_EXTRA);
                    String prefix = data.getStringExtra(PLUGIN_AVAILABLE_PREFIX_EXTRA);

                    // A prefix that is already a tab is ignored; otherwise it is kept in
                    // selectedPlugin, and when it has no config activity the onResume that follows
                    // adds it right away through setTabSpinner.
                    if (!mPluginSelectedPrefixes.contains(prefix)) {
                        Intent ret = Utils.getPluginConfigActivity(this, prefix, appWidgetId);
                        selectedPlugin = prefix;
                        if (ret != null) {
                            startActivityForResult(ret, appWidgetId);
                        }
                    }
                }
            } else if (requestCode == REQUEST_CODE_PERMISSIONS_ACTIVITY){
                ContactsListInflater.generate(getApplication(), appWidgetId);
            }
            else if (requestCode == appWidgetId) {
                restartActivity();
            }
        }
        superOnActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the row prefixes in their current adapter order, which reflects any drag reordering.
     */
    private ArrayList<String> getPluginPrefixesFromAdapter() {
        ArrayList<String> res = new ArrayList<String>();
        ListAdapter adapter = pluginsListLayout.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            res.add(((PluginData) adapter.getItem(i)).prefix);
        }

        return res;
    }

    /**
     * Kept as a separate method so that subclasses can change how results reach Activity.
     */
    protected void superOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void setLanguageSpinner() {
        Resources res = getResources();
        // There are twenty labels, and the spinner position is the language index that
        // LocaleContainer receives.
        String[] lng_items = {res.getString(R.string.lang_0),
                res.getString(R.string.lang_1), res.getString(R.string.lang_2), res.getString(R.string.lang_3),
                res.getString(R.string.lang_4), res.getString(R.string.lang_5), res.getString(R.string.lang_6),
                res.getString(R.string.lang_7), res.getString(R.string.lang_8), res.getString(R.string.lang_9),
                res.getString(R.string.lang_10), res.getString(R.string.lang_11), res.getString(R.string.lang_12),
                res.getString(R.string.lang_13), res.getString(R.string.lang_14), res.getString(R.string.lang_15),
                res.getString(R.string.lang_16), res.getString(R.string.lang_17), res.getString(R.string.lang_18),
                res.getString(R.string.lang_19)
        };

        DialogUtils.setSpinner(this, R.id.lang_spinner, lng_items, PREFS_UPDATE_LNG).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // restart to apply the new language
                if (PREFS_UPDATE_LNG != position) {
                    PREFS_UPDATE_LNG = position;
                    saveToSharedInt(PREFS_WIDGET_LANGUAGE, PREFS_UPDATE_LNG);
                    restartActivity();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
    /**
     * The default size is 1 (large) when the system or app locale is Chinese, Japanese or Korean,
     * and 0 otherwise; a value already stored overrides the default.
     */
    protected void setTextSizeSpinner(final int appWidgetId) {
        SharedPreferences config = getSharedPreferences(OfficeWidgetConfiguration.PREFS_NAME, Context.MODE_PRIVATE);
        Resources res = getResources();
        if (isHieroglyph(getHieroglyphLocaleList())) {
            PREFS_TEXT_SIZE = config.getInt(String.format(PREFS_TEXT_SIZE_PATTERN, appWidgetId), 1);
        } else {
            PREFS_TEXT_SIZE = config.getInt(String.format(PREFS_TEXT_SIZE_PATTERN, appWidgetId), 0);
        }
        for (int i = 0; i < text_sizes.length; i++) {
            text_size_names[i] = res.getString(text_sizes[i]);
        }
        // заполняем spinner и его текущую позицию, определенную ранее
        DialogUtils.setSpinner(this, R.id.text_size_spinner, text_size_names, PREFS_TEXT_SIZE).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PREFS_TEXT_SIZE = position;
                // сохраняем позицию
                saveToShared(OfficeWidgetConfiguration.PREFS_TEXT_SIZE_PATTERN, appWidgetId, PREFS_TEXT_SIZE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Locale.equals compares all fields, so zh_CN matches CHINA, but zh_TW matches neither CHINA
     * nor CHINESE and gives false.
     */
    private boolean isHieroglyph(ArrayList<Locale> localeList) {
        Locale appLocale = LocaleContainer.getAppLocale(this);
        Locale systemLocale = Locale.getDefault();
        return localeList.contains(systemLocale) ||
                localeList.contains(appLocale);
    }

    public ArrayList<Locale> getHieroglyphLocaleList() {
        ArrayList<Locale> hieroglyphLocaleList = new ArrayList<Locale>();
        hieroglyphLocaleList.add(Locale.CHINA);
        hieroglyphLocaleList.add(Locale.CHINESE);
        hieroglyphLocaleList.add(Locale.JAPAN);
        hieroglyphLocaleList.add(Locale.JAPANESE);
        hieroglyphLocaleList.add(Locale.KOREA);
        hieroglyphLocaleList.add(Locale.KOREAN);
        return hieroglyphLocaleList;
    }

    /**
     * A separate entry point that calls Activity.onCreate without any setup from this class, then
     * checks the old config for the current widget id.
     */
    protected void onCreateChild(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GlobalPreferenceUpdater.checkOldConfig(this, appWidgetId);
    }

    /**
     * The current intent is reused, so the new instance reads the same widget id and picks up the
     * new language or plugin state in onCreate.
     */
    private void restartActivity() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        // Saves the tab order every time the activity leaves the foreground, so reordering is kept
        // even without the save button.
        saveTabsToShared();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Matches the registerReceiver call in onCreate; the icon array is recycled only when
        // setTabSpinner created one.
        unregisterReceiver(onContactsGenerateFinish);

        if (plugins_icons != null) {
            plugins_icons.recycle();
        }

        super.onDestroy();
    }

    /**
     * Carries the widget id and the current theme to ContactDeveloperActivity;
     * launchContactDeveloperActivity adds the size.
     */
    protected Intent prepareContactDeveloperIntent(int appWidgetId) {
        Intent activityIntent = new Intent(this, ContactDeveloperActivity.class);
        activityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        activityIntent.putExtra("EXTRA_WIDGET_THEME", PREFS_THEMES);
        return activityIntent;
    }
} // конец класса OfficeWidgetConfiguration
