/*
 * Static helpers used across the widget app, keeping no state of their own beyond a log tag.
 * Plugin keys of the form name#number are split by the prefix and instance-number helpers. The
 * name is then mapped to a plugin singleton, whose old configuration is checked before it is
 * returned; config-activity lookup runs through the same path. Other helpers build a mail-app
 * launch PendingIntent from per-widget preferences with several fallbacks, merge app widget ids
 * across the provider's components, and turn Serializable objects into Base64 strings and back.
 * The rest answer device, locale, permission and date-range questions.
 */
package com.gardatia.local.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.gardatia.OfficeWidgetProvider;
import com.gardatia.R;
import com.gardatia.billing.BillingHelper;
import com.gardatia.plugins.birthdays.SOWBDaysPlugin;
import com.gardatia.plugins.calendar.SOWCalendarPlugin;
import com.gardatia.plugins.callsInt.SOWCallsPlugin;
import com.gardatia.plugins.contacts.SOWContactsPlugin;
import com.gardatia.plugins.email.SOWEMailPlugin;
import com.gardatia.plugins.evernote.SOWEvernotePlugin;
import com.gardatia.plugins.gmail.SOWGMailPlugin;
import com.gardatia.plugins.google_tasks.SOWGoogleTasksPlugin;
import com.gardatia.plugins.smsInt.SOWSmsPlugin;
import com.gardatia.plugins.telegram.SOWTelegramPlugin;
import com.gardatia.plugins.twitter.SOWTwitterPlugin;
import com.gardatia.plugins.weatherandclock.SOWClockPlugin;
import com.gardatia.theme.Theme;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Utils {
        
        private static final String TAG = Utils.class.getSimpleName();

        /**
         * Days are compared as year * 1000 + day-of-year, so a span across New Year counts too, and
         * time of day is ignored. Both bounds are inclusive at day granularity.
         */
        public static boolean isEventActive(long date_start, long date_end){
        	
        	// All three use the default time zone and locale, and only dateNow keeps the current
        	// time.
        	Calendar dateStart = Calendar.getInstance();
        	Calendar dateEnd   = Calendar.getInstance();
        	Calendar dateNow   = Calendar.getInstance();
        	
        	dateStart.setTimeInMillis(date_start);
        	dateEnd.setTimeInMillis(date_end);

        	// Multiplying the year by 1000 leaves room for any day-of-year, which is at most 366,
        	// so the keys order correctly across years: day 365 of year Y gives Y*1000+365, which
        	// is below (Y+1)*1000+2 for day 2 of the next year.
        	if (	dateNow.get(Calendar.YEAR) * 1000 + dateNow.get(Calendar.DAY_OF_YEAR) >= 
            		dateStart.get(Calendar.YEAR) * 1000 + dateStart.get(Calendar.DAY_OF_YEAR) && 
            		dateNow.get(Calendar.YEAR) * 1000 + dateNow.get(Calendar.DAY_OF_YEAR) <= 
            		dateEnd.get(Calendar.YEAR) * 1000 + dateEnd.get(Calendar.DAY_OF_YEAR) 
            	)
            	return true;
        	else
        		return false;
        }
        
        @SuppressWarnings("deprecation")
		public static boolean homeIsShowing(Context context) {
        	boolean res = false;
        	// Collects the package of every activity that answers the HOME intent, that is, every
        	// installed launcher.
        	Intent intent = new Intent(Intent.ACTION_MAIN);
        	intent.addCategory(Intent.CATEGORY_HOME);        	
        	ArrayList<String> homeList = new ArrayList<String>();
        	List<ResolveInfo> riList = context.getPackageManager().queryIntentActivities(intent, 0);
        	for(ResolveInfo ri : riList)
        		homeList.add(ri.activityInfo.packageName);        	
        	ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        	// Only the most recent task is requested. The result is true when its base activity
        	// belongs to one of the launcher packages, and false when the list is empty or the
        	// task has no running activity or no base activity.
        	List<RunningTaskInfo> rts = am.getRunningTasks(1);
        	for (RunningTaskInfo t : rts) {
            	if (t==null || t.numRunning <= 0) continue;        		
          		if (t.baseActivity==null)	continue;
        		if (homeList.contains(t.baseActivity.getPackageName())) res = true;
        	}
        	return res;
        } 
        
        public static void showAlertDialog(Context context, int titleResId, int messageResId) {
            try {
            	// The cast requires an Activity context; any other Context throws
            	// ClassCastException, which is caught below, so nothing is shown.
            	boolean isFinishing = ((Activity) context).isFinishing();
        		// No dialog is built for an activity that is finishing, since its window is going
        		// away.
        		if (!isFinishing) {
        			// The OK button has no listener, so tapping it only dismisses the dialog.
        			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context).setMessage(messageResId).setPositiveButton(R.string.ok, null);
        			//Only set the title if it is valid
        			if(titleResId != 0)
        				alertDialog.setTitle(titleResId);
        			alertDialog.show();
        		}
            } catch (ClassCastException e) {
            	e.printStackTrace();	
            }
            
        }
        
        public static void showAlertDialog(Context context, String title, String message) {
            try {
            	// Same checks as the resource-id variant; here a null title, rather than 0, means
            	// no title.
            	boolean isFinishing = ((Activity) context).isFinishing();
        		if (!isFinishing) {
        			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ok, null);
        			//Only set the title if it is valid
        			if(title != null)
        				alertDialog.setTitle(title);
        			alertDialog.show();
        		}
            } catch (ClassCastException e) {
            	e.printStackTrace();	
            }
            
        }
        
        public static void showSelectDialog(Context context, int titleId, int messageId, int buttonId1, int buttonId2, DialogInterface.OnClickListener listener) {
        	// Unlike showAlertDialog, this does not check that the context is an Activity still
        	// running. The first button only dismisses; the listener is attached to the second,
        	// negative button alone, and a titleId of 0 leaves the title unset.
        	AlertDialog.Builder alertDialog = new AlertDialog.Builder(context).setMessage(messageId).setPositiveButton(buttonId1, null).setNegativeButton(buttonId2, listener);
			if(titleId != 0)
				alertDialog.setTitle(titleId);
			alertDialog.show();
        }
        
        /**
         * Accepts a combined key such as "gmail#2" and delegates to the four-argument overload
         * with prefix "gmail" and instance 2.
         */
        @SuppressWarnings("unused")
		public static PluginWorker getPluginWorker(Context context, int appWidgetId, String key_prefix)
        {
            // A null key throws inside the try, leaving the prefix empty, so null is returned.
            String pluginPrefix = ""; 
            int pluginNumber = 0;
            try {
            	String[] splitted_prefix = key_prefix.split("#");
            	pluginPrefix = splitted_prefix[0];
            } catch (Exception e) {
				e.printStackTrace();
			}
       		// The instance number is the text after the first '#', or 0 when that is absent or not
       		// an integer.
       		pluginNumber = Utils.getPluginInstanceNumber(key_prefix);
       		if(TextUtils.isEmpty(pluginPrefix))
       			return null;
       		return getPluginWorker(context, appWidgetId, pluginPrefix, pluginNumber);
        }
        
        public static PluginWorker getPluginWorker(Context context, int appWidgetId, String key_prefix, int instanceNumber)
        {
                PluginWorker pluginWorker = null;        
                
                // Matching is exact and case-sensitive, and key_prefix must be non-null. Only the
                // gmail and email plugins are looked up per instance; the rest return one shared
                // instance whatever instanceNumber is. Unknown names leave the result null.
                if (key_prefix.equals("birthdays"))		pluginWorker = SOWBDaysPlugin.getInstance();
                else if (key_prefix.equals("calendar"))	pluginWorker = SOWCalendarPlugin.getInstance();
				else if (key_prefix.equals("contacts"))	pluginWorker = SOWContactsPlugin.getInstance();
				else if (key_prefix.equals("callsInt"))	pluginWorker = SOWCallsPlugin.getInstance();
				else if (key_prefix.equals("gmail"))	pluginWorker = SOWGMailPlugin.getInstance(instanceNumber);
				else if (key_prefix.equals("email"))	pluginWorker = SOWEMailPlugin.getInstance(instanceNumber);
				else if (key_prefix.equals("smsInt"))	pluginWorker = SOWSmsPlugin.getInstance();
				else if (key_prefix.equals("twitter")) {
					pluginWorker = SOWTwitterPlugin.getInstance();
				} else if (key_prefix.equals("evernote")) {
					pluginWorker = SOWEvernotePlugin.getInstance();
                }else if (key_prefix.equals("google_tasks")) {
					pluginWorker = SOWGoogleTasksPlugin.getInstance();
                }else if (key_prefix.equals("telegram")) {
					pluginWorker = SOWTelegramPlugin.getInstance();
				}
                // checkOldConfig runs on every lookup that has both a worker and a context, so a
                // caller passing a null context gets the worker without that check.
                if(pluginWorker != null && context != null) {
                	pluginWorker.checkOldConfig(context, appWidgetId, instanceNumber);
                }
                return pluginWorker;
        }
        
        public static Intent getPluginConfigActivity(Context context, String key_prefix, int appWidgetId)
        {
        	 
        	// Both branches pass 0 as the last argument to getConfigActivity, whatever the
        	// instance number.
        	Intent ret = null;
        	int instanceNumber = getPluginInstanceNumber(key_prefix);        	
        	String prefix = getPluginPrefix(key_prefix);        	
        	// Any prefix containing "clock" goes to the clock plugin, which has no entry in
        	// getPluginWorker, so it skips the checkOldConfig step; a name getPluginWorker does
        	// not know yields null.
        	if (prefix.contains("clock"))
        	{
        		ret = SOWClockPlugin.getInstance().getConfigActivity(context, appWidgetId, 0);
        	}
        	else
        	{
        		PluginWorker pluginWorker = getPluginWorker(context, appWidgetId, prefix, instanceNumber);
        		if (pluginWorker!=null)
        		    ret = pluginWorker.getConfigActivity(context, appWidgetId, 0);        		
        	}	
    		return ret;
        }
        
        public static boolean sdkVersionAbove16(){
        	// JELLY_BEAN is API level 16, so this is true at 16 and above, not only above it.
        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) return true;
            else return false;    	
        }
        
        public static String getPluginPrefix(String key_prefix)
        {
        	String prefix = null; 
            try {
            	// Returns the text before the first '#', or the whole key when there is none; a
            	// null key is caught and yields null.
            	String[] splitted_prefix = key_prefix.split("#");
            	prefix = splitted_prefix[0];            	
            } catch (Exception e) {
				e.printStackTrace();				
			}                        
            return prefix;
        }
        
        public static int getPluginInstanceNumber(String key_prefix)
        {
            int instanceNumber = 0; 
            try {
            	// The limit of 2 keeps any further '#' in the second part, which then fails
            	// parsing. For example, "email#3" gives 3, while "calendar" has no second part and
            	// "x#y" is not a number, so both fall to the catch and return 0.
            	String[] splitted_prefix = key_prefix.split("#",2);
            	instanceNumber = Integer.parseInt(splitted_prefix[1]);
            } catch (Exception e) {
				e.printStackTrace();				
			}                        
            return instanceNumber;
        }
        
        public static boolean isMyServiceRunning(Context context, String className) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            Log.d(TAG, "checkService, className: " + className);
            
            // Integer.MAX_VALUE asks for every running service. Each service component is matched
            // on its exact fully qualified class name, across all packages.
            for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (className.equals(service.service.getClassName())) {
                	Log.d(TAG, "Service is running");
                    return true;
                }
            }
            
            Log.d(TAG, "Service is not running");
            
            return false;
        }
        
        public static int getDefaultTheme(boolean useTransparent, Context context){
            int defaultTheme;
                // The order of checks matters: an Arabic locale always gets NEON_GREEN, before
                // billing or the transparency flag are looked at. Otherwise BLACK is used only
                // when advanced mode is off and transparency was not requested, and every other
                // case gets TRANSPARENT.
                if(isArabicLocale(context)){
                    defaultTheme = Theme.NEON_GREEN.getId();
                }else if(!BillingHelper.getAdvancedMode(context) && !useTransparent){
                    defaultTheme = Theme.BLACK.getId();
                }else{
                    defaultTheme = Theme.TRANSPARENT.getId();
                }
            return defaultTheme;
        }
        
        private static boolean isArabicLocale(Context context){
        	// Locale.equals compares language, country and variant, so a locale matches only if
        	// that exact combination is listed in ARABIC_LOCALES. Either the system default or the
        	// app's own locale may match.
        	ArrayList<Locale> localeList = new ArrayList<Locale>(Arrays.asList(Constants.ARABIC_LOCALES));
        	Locale appLocale = LocaleContainer.getAppLocale(context);
        	Locale systemLocale = Locale.getDefault();
        	if(localeList.contains(systemLocale) || localeList.contains(appLocale)){
        		return true;
        	}else{
        		return false;
        	}
        	
        }
        
        public static int[] getInstalledAppwidgetIds(Context context){
            // Ids are gathered for each component in OfficeWidgetProvider.ComponentsNames and
            // appended in that order, so [3, 7] then [9] gives [3, 7, 9]. While the running result
            // is still empty, the next array is taken as is rather than copied.
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
            int[] appWidgetIds = new int[0];
            for(ComponentName componentName: OfficeWidgetProvider.ComponentsNames){
            	int[] tmpAppWidgetIds = widgetManager.getAppWidgetIds(componentName);
            	if(appWidgetIds.length == 0){
            		appWidgetIds = tmpAppWidgetIds;
            	}else {
            		int[] mergedArray = new int[appWidgetIds.length + tmpAppWidgetIds.length];
            		System.arraycopy(appWidgetIds, 0, mergedArray, 0, appWidgetIds.length);
    				System.arraycopy(tmpAppWidgetIds, 0, mergedArray, appWidgetIds.length, tmpAppWidgetIds.length);
    				appWidgetIds = mergedArray;
            	}
            }
            return appWidgetIds;
        }
        
        public static class ObjectSerializer {
			public static String serialize(Serializable obj) throws IOException {
        		ByteArrayOutputStream serialObj = new ByteArrayOutputStream();
        		ObjectOutputStream objStream = new ObjectOutputStream(serialObj);
        		objStream.writeObject(obj);
        		// Closing the ObjectOutputStream flushes its internal buffer into serialObj;
        		// reading the bytes before that could return an incomplete stream.
        		objStream.close();
        		// Base64.DEFAULT output contains line breaks, which deserialize accepts because it
        		// decodes with the same flag.
        		return new String(Base64.encode(serialObj.toByteArray(), Base64.DEFAULT));
        	}

        	public static Object deserialize(String str) throws IOException, ClassNotFoundException {
        		// Expects a string produced by serialize. Malformed Base64 makes Base64.decode
        		// throw IllegalArgumentException, and the caller must cast the returned object.
        		byte[] SerialObj = Base64.decode(str, Base64.DEFAULT);
        		ObjectInputStream objStream = new ObjectInputStream(new ByteArrayInputStream(SerialObj));
        		Object ret = objStream.readObject();
        		objStream.close();
        		return ret;
        	}
        }
        
        public static int indexOf (String[] arraySource, String requestStr) {
        	int result = -1;
        	// A linear search that returns the first matching index, or -1 when none matches;
        	// requestStr may be null, but array elements must not be.
        	for(int i=0; i<arraySource.length; i++)
        		if (arraySource[i].equals(requestStr))
        		{
        			result = i;
        			break;
        		}
        	return result;
        }
        
        public static boolean isEmptyData(List<WidgetDataMulti> widgetDataList) {
			boolean ret = false;
			try {
				// A null list counts as not empty, while an empty list throws on get(0) and is
				// caught as empty. Only the first entry is inspected, and data == -1, which the
				// WidgetDataMulti constructor sets by default, marks the list as empty.
				if(widgetDataList != null && widgetDataList.get(0).data == -1){
					ret = true;
				}
			} catch (Exception e){
				ret = true;
			}
			return ret;
		}

        public static String getAppSignature(Context context, String packageName){
        	String signature = null;
			try {
                // Only the first signature is returned, as its character string; any failure, such
                // as an unknown package, is caught and yields null.
                PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                signature = info.signatures[0].toCharsString();
                Log.d(TAG, "signature: " + signature);
            } catch (Exception e) {
                e.printStackTrace();
            }
			return signature;
        }

		public static String generateMD5(String signature){
			String result = "";
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.reset();
				// getBytes uses the platform default charset, so for non-ASCII input the digest
				// depends on it.
				md.update(signature.getBytes());
				byte[] digest = md.digest();
				// Sign 1 makes the 16-byte digest a positive number, and toString(16) drops
				// leading zeros, so the loop pads back to 32 hex digits. A digest starting with
				// byte 0x0a yields 31 digits and gets one '0' prepended.
				BigInteger bigInt = new BigInteger(1,digest);
				result = bigInt.toString(16);

				while(result.length() < 32 ){
					result = "0"+result;
				}
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			Log.d(TAG, "Calculate checksum: " + signature);
			Log.d(TAG, "result: " + result);
			return result;
		}

		public static String xorString(String source, String key){
			StringBuilder ret = new StringBuilder();
			for(int i = 0; i < source.length(); i++){
				// Each char is XORed with the key char at i modulo the key length, so the key
				// repeats: key "ab" is applied as a, b, a, b and so on. Applying the same key
				// twice restores the source. The key must be non-empty, otherwise the modulus
				// throws ArithmeticException for any non-empty source.
				ret.append((char)(source.charAt(i) ^ key.charAt(i % key.length())));
			}
			return ret.toString();
		}

		public static PendingIntent getMailOnClickActionIntent(Context context, int appWidgetId, int mInstanceNumber, boolean isGmail) {

			String [] mailappPackages = context.getResources().getStringArray(R.array.mailapp_packages);
			SharedPreferences config;
			Intent showLog = new Intent(Intent.ACTION_MAIN);
			String mailAppPackage;
			if (isGmail) {
				// Both the preferences file and the key embed ids, so each widget and each mail
				// instance keep their own chosen package; a missing key gives the empty string.
				config = context.getSharedPreferences(String.format("GMailPlugin-%d", appWidgetId), 0);
				mailAppPackage = config.getString(String.format("OWP-GMAIL-PKG-%d", mInstanceNumber), "");
			} else {
				config = context.getSharedPreferences(String.format("EMailPlugin-%d", appWidgetId), 0);
				mailAppPackage = config.getString(String.format("OWP-EMAIL-PKG-%d", mInstanceNumber), "");
			}
			Intent test = null;
			try {
				// For an empty or uninstalled package this yields null rather than an intent; the
				// catch keeps any exception from stopping the build.
				test = context.getPackageManager().getLaunchIntentForPackage(mailAppPackage);
			} catch (Exception e){

			}
			// Fallback path: the first installed package in the mailapp_packages resource list
			// supplies showLog through its launch intent, which is null if that package has no
			// launcher entry.
			if ( "".equals(mailAppPackage) || test == null) {
				//get default mail application package
				PackageManager pm = context.getPackageManager();
				if (mailappPackages != null)
					for (String emailAppPackageName : mailappPackages) {
						if (isPackageInstalled(emailAppPackageName, pm)) {
							showLog = pm.getLaunchIntentForPackage(emailAppPackageName);
							break;
						}
					}
				if (isGmail) {
					Uri uri = Uri.parse("mailto:youremail@gmail.com?subject=subject&body=text");						
					Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
					sendIntent.setData(uri);						
					// In the Gmail case the list result is then replaced. Handlers of a mailto
					// SENDTO intent are queried, a handler whose package name contains the fixed
					// fragment is preferred, and otherwise the first handler is used.
					List<ResolveInfo> pkgAppsList = context.getPackageManager().queryIntentActivities(sendIntent, 0);
					ResolveInfo tmpRI = null;
					for(ResolveInfo ri : pkgAppsList) {
						if(ri.activityInfo.packageName.contains("com.google.android.gm")) {
							tmpRI = ri;
							break;
						}
					}
					if(tmpRI == null && pkgAppsList.size() != 0) {
						tmpRI = pkgAppsList.get(0);
					}
					// With no handler, tmpRI is null and the dereference throws. The catch clears
					// showLog and shows a toast, and that null is later replaced by a plain MAIN
					// intent.
					try {
						showLog = context.getPackageManager().getLaunchIntentForPackage(tmpRI.activityInfo.packageName);
					} catch (Exception e) {
						showLog = null;
						Toast.makeText(context,
								context.getResources().getString(R.string.error_empty_mail_app_list),
								Toast.LENGTH_SHORT).show();
					}

				}  else {
					Uri uri = Uri.parse("mailto:youremail@mail.com");
					Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
					sendIntent.setData(uri);
					List<ResolveInfo> pkgAppsList = context.getPackageManager().queryIntentActivities(sendIntent, 0);
					// getLaunchIntentForPackage reports a missing launcher by returning null, so
					// the loop normally stops at the first handler; only an exception moves it on
					// to the next one.
					for(ResolveInfo info : pkgAppsList){
						ActivityInfo ai = info.activityInfo;
						try {
							test = context.getPackageManager().getLaunchIntentForPackage(ai.packageName);
						} catch (Exception e) {
							e.printStackTrace();
							continue;
						}
						break;
					}


					// When that handler has a launcher activity, its component is set on the
					// intent left by the resource-list scan.
					if(test != null){
						showLog.setComponent(test.getComponent());
					}
				}
			} else {
				// The configured package has a launcher activity, so the MAIN intent is pointed
				// straight at it.
				showLog.setComponent(test.getComponent());
				showLog.addCategory(Intent.CATEGORY_DEFAULT);
			}
			if (showLog == null)
				showLog = new Intent(Intent.ACTION_MAIN);
			// NEW_TASK is needed because the activity is started from outside any activity task.
			showLog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			showLog.addCategory(Intent.CATEGORY_DEFAULT);
			// With request code 0 and FLAG_UPDATE_CURRENT, calls whose intents match by action,
			// component and categories share and update a single PendingIntent rather than
			// creating separate ones.
			return PendingIntent.getActivity(context, 0, showLog, PendingIntent.FLAG_UPDATE_CURRENT);
		}


		private static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
			boolean result = true;
			try {
				// getPackageInfo throws NameNotFoundException for a package that is not installed,
				// which is the only case reported as false.
				packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			} catch (PackageManager.NameNotFoundException e) {
				result = false;
			}
			return result;
		}

		public static String getNext(List<String> list, String element) {
			// Returns the element after the first occurrence, so for [a, b, c] the element "a"
			// gives "b". The result is null when the element is absent or is the last one.
			int idx = list.indexOf(element);
			if (idx < 0 || idx + 1 == list.size()) {
				return null;
			}
			return list.get(idx + 1);
		}

		/*
		* check if two sets have same elements (no matter the order)
		* */
		public static boolean equalLists(Set<?> l1, Set<?> l2) {
			// Removes each element of l2 from a copy of l1. The result is false as soon as one is
			// missing, and true only if nothing of l1 is left over: {a, b} and {b, a} give true,
			// while {a, b} and {a} give false.
			ArrayList<?> cp = new ArrayList<>(l1);
			for (Object o : l2) {
				if (!cp.remove(o)) {
					return false;
				}
			}
			return cp.isEmpty();
		}

		public static boolean isPermissionGranted(Context context, List<String> permissions) {
			// A null or empty list, or one containing null, counts as not granted; otherwise every
			// permission must be granted for true.
			if (permissions == null || permissions.size() == 0 || permissions.contains(null)) {
				return false;
			}

			for (String permissionName : permissions) {
				if (ContextCompat.checkSelfPermission(
						context,
						permissionName)
						!= PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
			return true;
		}

		public static String[] getPermissionNotGranted(Context context, List<String> permissions) {
			List<String> notGranted = new ArrayList<String>();
			// Unlike the check above, invalid input gives null, while a valid list whose
			// permissions are all granted gives an empty array, so callers must tell these apart.
			if (permissions == null || permissions.size() == 0 || permissions.contains(null)) {
				return null;
			}

			for (String permissionName : permissions) {
				if (ContextCompat.checkSelfPermission(
						context,
						permissionName)
						!= PackageManager.PERMISSION_GRANTED) {
					notGranted.add(permissionName);
				}
			}
			return notGranted.toArray(new String[0]);
		}
		
		public static boolean isTablet(Context context) {
		    // Masks out the screen-size bits; LARGE and XLARGE count as tablet, while NORMAL and
		    // SMALL do not.
		    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		}

}
