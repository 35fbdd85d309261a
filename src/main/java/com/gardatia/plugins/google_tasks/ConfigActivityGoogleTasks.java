/*
 * Configures one home-screen widget instance of the Google Tasks plugin. It reads the widget id
 * from the launching intent, then builds a refresh-interval spinner, a spinner of launcher apps
 * and one checkbox per local task list, and stores the choices in the GoogleTasksPlugin shared
 * preferences under keys formatted with that widget id. Sign-in runs through getResultsFromApi,
 * which checks Play Services, then the account, then connectivity. chooseAccount and
 * onActivityResult call it again until it can start AsyncLoadTaskLists. Spinner selections are
 * held in static fields that saveData reads when the save button is pressed, and load errors
 * arrive as sticky GtasksGoogleErrorEvent objects on the main thread.
 */
package com.gardatia.plugins.google_tasks;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.gardatia.R;
import com.gardatia.local.utils.AddAdapter;
import com.gardatia.local.utils.CachedDataMulti;
import com.gardatia.local.utils.DialogUtils;
import com.gardatia.local.utils.WidgetDataMulti;
import com.gardatia.plugins.gmail.GoogleApiActivity;
import com.gardatia.plugins.google_tasks.events.GtasksGoogleErrorEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class ConfigActivityGoogleTasks extends GoogleApiActivity implements
        EasyPermissions.PermissionCallbacks,
        View.OnClickListener{

    /**
     * Name of the preferences file holding every setting; keys that contain %d are formatted with
     * the widget id, so each widget keeps its own values.
     */
    public static final String PREFS_NAME = "GoogleTasksPlugin";
    public static final String PREFS_GOOGLE_TASKS_INTERVAL =  "OWP-GoogleTasks-Interval-%d";
    /**
     * Has no placeholder, so String.format returns it unchanged and every widget reads and writes
     * one shared account name.
     */
    public static final String PREFS_GOOGLE_TASKS_USER_NAME =  "OWP-GoogleTasks-UserName";
    public static final String PREFS_GOOGLE_TASKS_TASK_LISTS = "OWP-GoogleTasks-TaskLists";
    /**
     * Formatted with the widget id and a task list id, e.g. widget 7 and list "abc" give
     * OWP-GoogleTasks-ShowData-7-abc; a missing key counts as shown.
     */
    public static final String PREFS_GOOGLE_TASKS_SHOW_DATA = "OWP-GoogleTasks-ShowData-%d-%s";
    public static final String PREFS_GOOGLE_TASKS_LAST_UPDATED_TIME =  "OWP-GoogleTasks-LastUpdatedTime-%d";
    public static final String PREFS_GOOGLE_TASKS_ACTIVITY = "OWP-GoogleTAsks-Activity-%d";
    public static final String PREFS_GOOGLE_TASKS_PACKAGE = "OWP-GoogleTAsks-Package-%d";

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; the last two
     * are also handed to the base class by the instance initializer.
     */
    static final int REQUEST_ACCOUNT_PICKER = 2;
    static final int REQUEST_AUTHORIZATION = 1;
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 0;

    private int appWidgetId;
    private int pluginAdd;
    private TextView tvUserName;
    private Button btLogIn;
    private GoogleAccountCredential mCredential;

    /**
     * Index into intervals of the chosen refresh period; static, restored from preferences in
     * onCreate, updated by the interval spinner and read by saveData and saveUserMail.
     */
    public static int intervalNowNumber = 0;
    public static int[] intervals = {15, 30, 60, 300, 600, 900, 1800}; // seconds
    public static final int DEFAULT_INTERVAL = 15;

    public static final String LOG_TAG = ConfigActivityGoogleTasks.class.getSimpleName();
    /**
     * Spinner labels, one per entry of intervals at the same index.
     */
    String[] names = new String[intervals.length];

    /**
     * Selected position in the app spinner: 0 is the automatic entry, and n > 0 is element n - 1
     * of gtasksApplications.
     */
    private static int PREFS_GTASKS_APP = 0;
    private List<AddAdapter.selected_app> gtasksApplications;

    {
        // Copies this class's request codes into the inherited fields, so the base class uses the
        // same codes that onActivityResult switches on.
        requestAuthorization = REQUEST_AUTHORIZATION;
        requestGooglePlayServices = REQUEST_GOOGLE_PLAY_SERVICES;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The widget id keys every per-widget preference, so without a valid id there is
            // nothing to configure.
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            pluginAdd = extras.getInt("PluginAdd");
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
            }
        } else {
            finish();
        }

        Resources res = getResources();
        int layout_align;

        // A text_align resource equal to "right" selects the mirrored layout; the checkbox rows
        // use the same test.
        if (res.getString(R.string.text_align).equals("right")) {
            layout_align = R.layout.config_activity_gtasks_main_right;
        } else {
            layout_align = R.layout.config_activity_gtasks_main;
        }
        setContentView(layout_align);

        Toolbar toolbar = (Toolbar) findViewById(R.id.gtasks_config_toolbar);
        setSupportActionBar(toolbar);

        SharedPreferences config = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // These look up views, so they must run after setContentView.
        initLoginViews();
        gtasksApplications = setGtasksAppSpinner(config);
        setDataCheckboxList(config);

        // Restore setting
        intervalNowNumber = Arrays.binarySearch(intervals, config.getInt(
                String.format(PREFS_GOOGLE_TASKS_INTERVAL, appWidgetId), intervals[3]));
        for (int i = 0; i < intervals.length; i++) {
            // Multiples of 60 are shown in minutes, e.g. 900 s gives "15 " plus the
            // minutes suffix. 15 s and 30 s stay in seconds.
            if ((intervals[i] % 60) == 0) {
                names[i] = intervals[i] / 60 + " "
                        + res.getString(R.string.minuts_prefix);
            } else {
                names[i] = intervals[i] + " "
                        + res.getString(R.string.seconds_prefix);
            }
        }
        // The restored index comes from a binary search of the stored seconds in the sorted
        // intervals array; when nothing is stored, the default of 300 s gives index 3.
        DialogUtils.setSpinner(this, R.id.interval_spinner,
                names, intervalNowNumber)
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position,
                            long id) {
                        // Only the index is kept here; saveData looks up the seconds.
                        intervalNowNumber = position;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

        // Bind the action for the save button.
        Button save = (Button) findViewById(R.id.save_button);
        // onClick dispatches on the view id, so the save and login buttons share this listener.
        save.setOnClickListener(this);

        // Initialize credentials.
        mCredential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), java.util.Arrays.asList(SOWGoogleTasksPlugin.SCOPES))
                .setBackOff(new ExponentialBackOff());
    }

    /**
     * Scan application GTasks and set to adapter
     *
     * @return list GTasks application
     */
    private List<AddAdapter.selected_app> setGtasksAppSpinner(SharedPreferences config) {
        // Position of the automatic entry, which always occupies slot 0 of the adapter.
        int defaultIndex = 0;
        PackageManager pm = this.getPackageManager();
        String gTasksPackage = config.getString(
                String.format(PREFS_GOOGLE_TASKS_PACKAGE, appWidgetId), "");
        String gTasksActivity = config.getString(
                String.format(PREFS_GOOGLE_TASKS_ACTIVITY, appWidgetId), "");

        AddAdapter mAdapter = new AddAdapter(this);
        AlertDialog.Builder tasksAppBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.appChooserDialog));
        tasksAppBuilder.setTitle(R.string.select_the_application);
        // Queries every launcher activity. Those whose package name, activity name or lower-cased
        // label contains "tasks" become choices.
        Intent sendIntent = new Intent(Intent.ACTION_MAIN);
        sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<AddAdapter.selected_app> gtasksApplication = new ArrayList<AddAdapter.selected_app>();
        List<CharSequence> gTasksAppItems = new ArrayList<CharSequence>();

        gTasksAppItems.add(getResources().getString(R.string.auto_application_label));
        CharSequence app_name;

        //get a list of installed apps.
        List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities(sendIntent, 0);
        int idx = 1;//begin with 1, because 0 index always is auto application
        // Resets the static selection, so the automatic entry stays selected when no stored app
        // matches below.
        PREFS_GTASKS_APP = 0;
        mAdapter.mItems.add(new AddAdapter.ListItem(
                getResources(),
                getResources().getString(R.string.auto_application_label),
                getResources().getDrawable(android.R.drawable.sym_def_app_icon), defaultIndex));
        for (ResolveInfo activity : pkgAppsList) {
            AddAdapter.selected_app app = new AddAdapter.selected_app();
            ActivityInfo ai = activity.activityInfo;
            app.PackageName = ai.packageName;
            app.ActivityName = ai.name;

            // Package and activity names are compared case-sensitively; the label is lower-cased
            // first.
            if (ai.packageName.contains("tasks")
                    || ai.name.contains("tasks")
                    || String.valueOf(activity.loadLabel(this.getPackageManager())).toLowerCase().contains("tasks")
                    ) {
                gtasksApplication.add(app);
                // Prefers the application label; if the package lookup throws, the activity's own
                // label is used instead.
                try {
                    app_name = pm.getApplicationLabel(pm.getApplicationInfo(app.PackageName.toString(), PackageManager.GET_META_DATA));
                } catch (Exception e) {
                    app_name = activity.loadLabel(pm);
                }

                gTasksAppItems.add(app_name);

                // idx++ gives each matched app its spinner position, e.g. the third match gets 3
                // because 0 is taken by the automatic entry.
                mAdapter.mItems.add(new AddAdapter.ListItem(
                        getResources(),
                        app_name,
                        activity.loadIcon(pm), idx++));

                // idx has already been incremented, so idx - 1 is the position just given to this
                // app.
                if (gTasksPackage.equals(app.PackageName) && gTasksActivity.equals(app.ActivityName))
                    PREFS_GTASKS_APP = idx - 1;
            }
        }

        // A second lookup by list equality. When it finds the stored app, indexOf + 1 shifts past
        // the automatic entry, e.g. list index 2 becomes position 3.
        AddAdapter.selected_app tmpSA = new AddAdapter.selected_app();
        tmpSA.ActivityName = config.getString(String.format(PREFS_GOOGLE_TASKS_ACTIVITY, appWidgetId), "");
        tmpSA.PackageName = config.getString(String.format(PREFS_GOOGLE_TASKS_PACKAGE, appWidgetId), "");
        if (gtasksApplication.contains(tmpSA))
            PREFS_GTASKS_APP = gtasksApplication.indexOf(tmpSA) + 1;

        // The listener writes the chosen position back to the static field that saveData reads.
        DialogUtils.setSpinner(this, R.id.gtasks_app_spinner, mAdapter, PREFS_GTASKS_APP).setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position,
                                               long id) {
                        PREFS_GTASKS_APP = position;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
        // The returned list and the spinner stay aligned: spinner position n maps to element n -
        // 1.
        return gtasksApplication;
    }
     /**
     * Resets the cache and saves a loading or session expired message
     */
    private void resetCache() {
        // Writes a single placeholder row: the loading text with error_code 0 when an account is
        // stored, otherwise the session-expired text with error_code 1.
        ArrayList<WidgetDataMulti> alWD = new ArrayList<>();
        WidgetDataMulti tmpWidgetData = new WidgetDataMulti();
        tmpWidgetData.show_time = 0;

        tmpWidgetData.res_str = getString(isLoggedIn()  ?  R.string.loading_message
                : R.string.error_session_expired);
        tmpWidgetData.error_code = isLoggedIn() ? 0 :1;
        alWD.add(tmpWidgetData);

        CachedDataMulti cachedData = new CachedDataMulti(alWD, 0, "google_tasks", 3);
        CachedDataMulti.saveData(cachedData, getApplicationContext(), appWidgetId);
    }

    /** Returns an indication whether the user is logged in or not */
    private boolean isLoggedIn(){
        SharedPreferences pref = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        // Any stored value counts as logged in, even an empty string; saving null through
        // saveUserMail removes the key.
        String username = pref.getString(PREFS_GOOGLE_TASKS_USER_NAME, null);
        return username != null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Saves the settings, then closes with RESULT_OK.
            case R.id.save_button:
                saveData();

                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.bt_gtasks_login_logout:
                // With no stored account the button starts the sign-in chain. Otherwise it signs
                // out by clearing the account and writing the session-expired placeholder.
                btLogIn.setEnabled(false);
                if(TextUtils.isEmpty(getUserMail())) {
                    getResultsFromApi();
                }
                else{
                    saveUserMail(null);
                    resetCache();
                }
                btLogIn.setEnabled(true);
                // Relabels the button and the account name from whatever is now stored.
                initLoginViews();
                break;
            default:
                break;
        }
    }

    /**
     * Attempt to call the API, after verifying that all the preconditions are
     * satisfied. The preconditions are: Google Play Services installed, an
     * account was selected and the device currently has online access. If any
     * of the preconditions are not satisfied, the app will prompt the user as
     * appropriate.
     */
    private void getResultsFromApi() {
        // Checks run in this order so that each later step can assume the earlier ones hold;
        // chooseAccount and onActivityResult call back here until all of them pass.
        if (!isGooglePlayServicesAvailable()) {
            acquireGooglePlayServices();
        } else if (mCredential.getSelectedAccountName() == null) {
            chooseAccount();
        } else if (!isDeviceOnline()) {
            DialogUtils.showAlertDialog(getApplicationContext(), R.string.error_title, R.string.error_connection_not_avaible);
        } else {
            // Reached only when Play Services is present, the credential has an account and the
            // device is online.
            new AsyncLoadTaskLists(this, appWidgetId).execute();
        }
    }

    /**
     * Attempts to set the account used with the API credentials. If an account
     * name was previously saved it will use that one; otherwise an account
     * picker dialog will be shown to the user. Note that the setting the
     * account to use with the credentials object requires the app to have the
     * GET_ACCOUNTS permission, which is requested here if it is not already
     * present. The AfterPermissionGranted annotation indicates that this
     * function will be rerun automatically whenever the GET_ACCOUNTS permission
     * is granted.
     */
    @AfterPermissionGranted(1003)
    private void chooseAccount() {
        if (EasyPermissions.hasPermissions(
                this, Manifest.permission.GET_ACCOUNTS)) {
            String accountName = getUserMail();
            // The stored name is set on the credential, so the recursive getResultsFromApi passes
            // the account check instead of ending up here again.
            if (accountName != null) {
                mCredential.setSelectedAccountName(accountName);
                saveUserMail(accountName);
                getResultsFromApi();
            } else {
                // Start a dialog from which the user can choose an account
                startActivityForResult(
                        mCredential.newChooseAccountIntent(),
                        REQUEST_ACCOUNT_PICKER);
            }
        } else {
            // Request the GET_ACCOUNTS permission via a user dialog
            EasyPermissions.requestPermissions(
                    this,
                    getString(R.string.google_account_permission_request),
                    1003,
                    Manifest.permission.GET_ACCOUNTS);
        }
    }

    /**
     * Called when an activity launched here (specifically, AccountPicker
     * and authorization) exits, giving you the requestCode you started it with,
     * the resultCode it returned, and any additional data from it.
     * @param requestCode code indicating which activity result is incoming.
     * @param resultCode code indicating the result of the incoming
     *     activity result.
     * @param data Intent (containing result data) returned by incoming
     *     activity result.
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 0 to 2 match the constants above; the base class sees every result first, and
        // other codes are ignored here.
        switch(requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode != RESULT_OK) {
                    DialogUtils.showAlertDialog(getApplicationContext(), R.string.error_title, R.string.google_play_services_error);
                } else {
                    getResultsFromApi();
                }
                break;
            // Unlike the picker case below, this retries the API call even when no account name
            // came back.
            case REQUEST_AUTHORIZATION:
                // Receiving a result from the AccountPicker or an auth alert
                if (resultCode == RESULT_OK
                        && data != null
                        && data.getExtras() != null) {
                    String accountName = data.getStringExtra(
                            AccountManager.KEY_ACCOUNT_NAME);
                    if(!TextUtils.isEmpty(accountName)) {
                        saveUserMail(accountName);
                        initLoginViews();
                    }
                    getResultsFromApi();
                }
                break;
            case REQUEST_ACCOUNT_PICKER:
                if (resultCode == RESULT_OK
                        && data != null
                        && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if(!TextUtils.isEmpty(accountName)) {
                        // Stores the picked account and puts it on the credential, so the retry
                        // below gets past chooseAccount.
                        saveUserMail(accountName);
                        initLoginViews();
                        getResultsFromApi();
                    }
                }
                break;
        }
    }

    /**
     * Respond to requests for permissions at runtime.
     * @param requestCode The request code passed in
     *     requestPermissions(android.app.Activity, String, int, String[])
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *     which is either PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the results to EasyPermissions, which invokes the callbacks below and reruns
        // chooseAccount through its annotation.
        EasyPermissions.onRequestPermissionsResult(
                requestCode, permissions, grantResults, this);
    }

    /**
     * Callback for when a permission is granted using the EasyPermissions
     * library.
     * @param requestCode The request code associated with the requested
     *         permission
     * @param list The requested permission list. Never null.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // Do nothing.
    }

    /**  Callback for when a permission is denied using the EasyPermissions
     *  library.
     * @param requestCode The request code associated with the requested
     *         permission
     * @param list The requested permission list. Never null.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        // Do nothing.
    }
    /**
     * Fill the checkboxes from local task lists
     */
    void setDataCheckboxList(SharedPreferences config) {
        // Null is accepted so callers without a preferences object can still rebuild the list.
        if(config == null){
            config = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        final SharedPreferences configFinal = config;
        List<TaskListLocal> localTaskList = TaskListLocal.loadTaskLists(this);
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup checkboxList = (ViewGroup) findViewById(R.id.checkbox_list);
        // Clears old rows first, so calling this again rebuilds the list instead of duplicating
        // it.
        checkboxList.removeAllViews();
        Resources res = getResources();

        for (final TaskListLocal taskList : localTaskList) {
            View view = inflater.inflate(res.getString(R.string.text_align).equals("right") ?
                            R.layout.checkbox_list_item_right : R.layout.checkbox_list_item,
                    null);
            TextView tv = (TextView) view.findViewById(R.id.item_text);
            CheckBox cb = (CheckBox) view.findViewById(R.id.item_checkbox);
            tv.setText(taskList.name);
            // Lists without a stored flag default to checked.
            cb.setChecked(config.getBoolean(String.format(PREFS_GOOGLE_TASKS_SHOW_DATA, appWidgetId, taskList.id),true));
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each toggle is written at once with apply, independent of the save button.
                    configFinal.edit().putBoolean(String.format(PREFS_GOOGLE_TASKS_SHOW_DATA, appWidgetId, taskList.id),isChecked).apply();
                }
            });
            checkboxList.addView(view);
        }
    }

    /**
     * Formatting PREFS_NAME and the user-name key with the widget id leaves both unchanged, so
     * this writes the shared account key in the same file saveData uses. Passing null removes the
     * key, which is how signing out is recorded.
     */
    private void saveUserMail(String accountName){
        SharedPreferences config = this.
                getSharedPreferences(String.format(PREFS_NAME, appWidgetId),
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor configEditor = config.edit();
        configEditor.putString(String.format(PREFS_GOOGLE_TASKS_USER_NAME, appWidgetId),
                accountName);
        // Also stores the current interval for this widget, as saveData does.
        configEditor.putInt(String.format(PREFS_GOOGLE_TASKS_INTERVAL, appWidgetId),
                intervals[intervalNowNumber]);
        mCredential.setSelectedAccountName(accountName);
        // commit writes synchronously, so a getUserMail call right after sees the new value.
        configEditor.commit();
    }

    private String getUserMail(){
        SharedPreferences config = this.
                getSharedPreferences(String.format(PREFS_NAME, appWidgetId),
                        Context.MODE_PRIVATE);
        return config.getString(String.format(PREFS_GOOGLE_TASKS_USER_NAME, appWidgetId),
                null);
    }

    private void initLoginViews(){
        // The views are looked up once and then reused.
        btLogIn = btLogIn == null ? (Button) findViewById(R.id.bt_gtasks_login_logout) : btLogIn;
        btLogIn.setOnClickListener(this);
        tvUserName = tvUserName == null ? (TextView) findViewById(R.id.tv_gtasks_username) : tvUserName;

        // A missing or empty account shows the log-in label and hides the name; otherwise the
        // log-out label and the formatted account name are shown.
        boolean emptyName = TextUtils.isEmpty(getUserMail());
        btLogIn.setText(emptyName ? R.string.com_facebook_loginview_log_in_button :
                R.string.com_facebook_loginview_log_out_button);
        tvUserName.setVisibility(emptyName ? View.GONE : View.VISIBLE);
        tvUserName.setText(emptyName? "" : String.format(getString(R.string.facebook_logged_in_as), getUserMail()));
    }

    /**
     * Save all the settings.
     */
    private void saveData() {
        SharedPreferences config = this.
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor configEditor = config.edit();
        // Stores the seconds rather than the index, e.g. index 4 saves 600.
        configEditor.putInt(String.format(PREFS_GOOGLE_TASKS_INTERVAL, appWidgetId),
                intervals[intervalNowNumber]);
        configEditor.putLong(String.format(PREFS_GOOGLE_TASKS_LAST_UPDATED_TIME, appWidgetId),
                0);

        String tasks_pkg = "";
        String tasks_act = "";
        try {
            // Position 0 leaves package and activity empty for the automatic choice. A position
            // with no matching list element throws, and the catch treats it the same way.
            if (PREFS_GTASKS_APP > 0) {
                tasks_pkg = (String) gtasksApplications.get(PREFS_GTASKS_APP  - 1).PackageName;
                tasks_act = (String) gtasksApplications.get(PREFS_GTASKS_APP  - 1).ActivityName;
            }
        } catch (Exception e) {
            PREFS_GTASKS_APP = 0;
            tasks_pkg = "";
            tasks_act = "";
        }
        configEditor.putString(String.format(PREFS_GOOGLE_TASKS_PACKAGE, appWidgetId),
                String.valueOf(tasks_pkg));
        configEditor.putString(String.format(PREFS_GOOGLE_TASKS_ACTIVITY, appWidgetId),
                String.valueOf(tasks_act));
        // apply writes asynchronously; onClick calls finish() right after this returns.
        configEditor.apply();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onShowErrorDialog(@NonNull final GtasksGoogleErrorEvent event) {
        // Events without an exception are only removed.
        if (event.getE() != null) {
            handleGoogleException(event);
        }
        // Removing the sticky event stops it from being delivered again to later subscribers.
        EventBus.getDefault().removeStickyEvent(event);
    }
}
