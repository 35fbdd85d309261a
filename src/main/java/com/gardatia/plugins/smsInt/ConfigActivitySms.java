package com.gardatia.plugins.smsInt;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.gardatia.R;
import com.gardatia.local.utils.AddAdapter;
import com.gardatia.local.utils.DialogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConfigActivitySms extends Activity {
	
	public static final String PREFS_NAME = "SmsIntPlugin";
	public static final String PREFS_SMS_INTERVAL = "OWP-Sms-Interval-%d";
    public static final String PREFS_SMS_ACTIVITY = "OWP-SMS-ACT-%d";
    public static final String PREFS_SMS_PACKAGE = "OWP-SMS-PKG-%d";
    public static final String PREFS_SMS_LAST_UPDATE_INTERVAL = "OWP-Sms-Last-Update-Interval";
	
	/**
	 * Spinner position of the chosen SMS app. 0 means automatic, and n means smsApplications entry
	 * n-1. It is static, so it is reset on each onCreate.
	 */
	private static int selectedAppPosition = 0;

	public static final int defaultIntervalNowNumber = 0;
	public static int intervalNowNumber = defaultIntervalNowNumber;
	// update intervals in seconds
	public static int[] intervals = {15, 30, 60, 300, 600, 900, 1800};
	/**
	 * Display labels, kept parallel to intervals by index.
	 */
	String[] names = new String[ConfigActivitySms.intervals.length];
	private int appWidgetId;
    private int pluginAdd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	Bundle extras = getIntent().getExtras();
    	if (extras != null) {
    		appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
    				AppWidgetManager.INVALID_APPWIDGET_ID);
    		pluginAdd = extras.getInt("PluginAdd");
    		// If they gave us an intent without the widget id, just bail.
    		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
    			finish();
    		}
    	} else {
    		finish();
    	}
    	setTitle(R.string.sms_name);

    	final Resources res = getResources();
    	// The text_align resource chooses between the right-aligned layout and the default one.
    	if (res.getString(R.string.text_align).equals("right"))
    		setContentView(R.layout.config_activity_sms_right);
    	else
    		setContentView(R.layout.config_activity_sms);
    	final SharedPreferences config = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        final PackageManager pm = getPackageManager();
    	// Keys are per widget, e.g. "OWP-SMS-PKG-%d" with id 42 becomes "OWP-SMS-PKG-42".
    	String sms_application = config.getString(String.format(PREFS_SMS_PACKAGE, appWidgetId), "");
        String sms_activity = config.getString(String.format(PREFS_SMS_ACTIVITY, appWidgetId), "");    	


    	
    	final AddAdapter adapter = new AddAdapter(this);

		AlertDialog.Builder sms_app_bld = new AlertDialog.Builder(this);
		sms_app_bld.setTitle(R.string.sms_applicaton_label);
		
		// Lists the activities that can handle an sms: SENDTO intent.
		Intent showLog = new Intent(Intent.ACTION_SENDTO);
		showLog.setData(Uri.parse("sms:"));
		
		final List<AddAdapter.selected_app> smsApplications = new ArrayList<AddAdapter.selected_app>();
		
        ApplicationInfo appInfo = null;
        final List<CharSequence> sms_app_items = new ArrayList<CharSequence>();
        
    	sms_app_items.add(res.getString(R.string.auto_application_label));
    	
    	List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities(showLog, 0);	
    	int idx = 1;
    	selectedAppPosition = 0;
        // The automatic entry sits at position 0 in both lists. This makes adapter position =
        // smsApplications index + 1.
        adapter.mItems.add(new AddAdapter.ListItem(res, res.getString(R.string.auto_application_label), res.getDrawable(android.R.drawable.sym_def_app_icon), 0));
    	for (ResolveInfo r : pkgAppsList) {  
   		    final AddAdapter.selected_app app = new AddAdapter.selected_app();
    		app.PackageName = r.activityInfo.packageName;
     		app.ActivityName = r.activityInfo.name;
    		smsApplications.add(app);
			CharSequence appLabel;
    		try {
        	    // If the application info lookup throws, the activity's own label is used instead.
        	    appInfo = pm.getApplicationInfo(app.PackageName.toString(), PackageManager.GET_META_DATA);
        	    appLabel = pm.getApplicationLabel(appInfo);
    		} catch (Exception e) {
    			appLabel = r.loadLabel(pm);
    		}
       	    sms_app_items.add(appLabel);
       	    adapter.mItems.add(new AddAdapter.ListItem(res, appLabel, r.loadIcon(pm), idx));
       	    // A saved app is only selected when both its package and its activity match.
       	    if (sms_application.equals(app.PackageName) && sms_activity.equals(app.ActivityName))
       	    	selectedAppPosition = idx;
       	    idx++;
        }
		
    	// set default (first or from SharedPreferences) application
    	final AddAdapter.selected_app savedApp = new AddAdapter.selected_app();
    	savedApp.ActivityName = config.getString(String.format(PREFS_SMS_ACTIVITY, appWidgetId), "");
    	savedApp.PackageName = config.getString(String.format(PREFS_SMS_PACKAGE, appWidgetId), "");
    	
    	if (smsApplications.contains(savedApp)) selectedAppPosition = smsApplications.indexOf(savedApp) + 1;
    	DialogUtils.setSpinner(this, R.id.sms_app_spinner, adapter, selectedAppPosition)
    		.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				selectedAppPosition = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        });   

		intervalNowNumber = Arrays.binarySearch(intervals, config
				.getInt(String.format(PREFS_SMS_INTERVAL, appWidgetId), intervals[defaultIntervalNowNumber]));
		for (int i = 0; i < intervals.length; i++) {
			// Multiples of 60 are shown in minutes and the rest in seconds, e.g. 300 shows as "5
			// min" and 15 as "15 sec".
			if (intervals[i] % 60 == 0)
				names[i] = intervals[i] / 60 + " "
						+ res.getString(R.string.minuts_prefix);
			else
				names[i] = intervals[i] + " "
						+ res.getString(R.string.seconds_prefix);
		}
		DialogUtils.setSpinner(this, R.id.interval_spinner, names, intervalNowNumber)
			.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					intervalNowNumber = position;
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
	
				}
			});
    


	Button save = (Button) findViewById(R.id.save_button);
	// A value of 1 means the plugin is being added rather than edited.
	if (pluginAdd == 1)
		save.setText(R.string.plugin_add);
	else
		save.setText(R.string.plugin_apply);

    save.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          SharedPreferences.Editor configEditor = config.edit();
          configEditor.putInt(
				String.format(PREFS_SMS_INTERVAL, appWidgetId),
				intervals[intervalNowNumber]);
          String sms_pkg = "";
          String sms_act = "";
  		  try {
	          // Position 0 (automatic) saves an empty package and activity.
	          if (selectedAppPosition > 0) {  
	        	  sms_pkg = (String) smsApplications.get(selectedAppPosition - 1).PackageName;
	        	  sms_act = (String) smsApplications.get(selectedAppPosition - 1).ActivityName;
	          }  	
  		  } catch (Exception e) {
  			selectedAppPosition = 0;
  			sms_pkg = "";
  			sms_act = "";
  		  }
          configEditor.putString(String.format(PREFS_SMS_PACKAGE, appWidgetId), sms_pkg);
          configEditor.putString(String.format(PREFS_SMS_ACTIVITY, appWidgetId), sms_act);
          // apply() writes to disk in the background; the in-memory values update at once.
          configEditor.apply();

          Intent intent = new Intent();
          // RESULT_OK tells the caller that configuration finished.
          setResult(RESULT_OK, intent);
          finish();
        }
		});
	}
}
