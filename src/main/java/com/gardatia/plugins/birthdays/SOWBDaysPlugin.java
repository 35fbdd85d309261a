/*
 * Builds the rows of a birthday widget list from two sources: calendar event instances over the
 * coming year, taken from the calendars enabled for the widget, and birthday events stored on
 * contacts. getData merges both sources, sorts them with ComparatorWidgetData, trims the result to
 * Constants.MAX_ROWS, and adds one message row when nothing is found. getNotify counts the entries
 * that start before the end of the notify window. All per-widget settings live in the
 * "BdaysPlugin" shared preferences, keyed by widget id: the notify interval in days, the launch
 * package, and the per-calendar enable flags. One shared instance is handed out through
 * getInstance.
 */
package com.gardatia.plugins.birthdays;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.gardatia.PermissionsActivity;
import com.gardatia.R;
import com.gardatia.WidgetData;
import com.gardatia.local.utils.Constants;
import com.gardatia.local.utils.LocaleContainer;
import com.gardatia.local.utils.PluginWorker;
import com.gardatia.local.utils.Utils;
import com.gardatia.local.utils.WidgetDataMulti;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class SOWBDaysPlugin implements PluginWorker {

	private static final String TAG = SOWBDaysPlugin.class.getSimpleName();
	public static final String plugPref = "birthdays";

	/**
	 * Equals 14400; getMinimalInterval returns it unchanged for every widget list.
	 */
	public static final int INTERVAL_OF_PLUGIN_BIRTHDAYS = (60 * 60 * 4);
	/**
	 * Formatted with a widget id, for example UpdateLNG-7; within this class only deleteData uses
	 * it.
	 */
	public static final String PREFS_UPDATE_LNG_PATTERN = "UpdateLNG-%d";
	
	/**
	 * The holder class is initialized on first access and the JVM runs that initialization once,
	 * so every caller gets the same object.
	 */
	public static SOWBDaysPlugin getInstance() {
		return SingletonHolder.instance;
	}
	private static class SingletonHolder {
		private static final SOWBDaysPlugin instance = new SOWBDaysPlugin();
	}

	/**
	 * Falls back to false (12-hour mode) when the DateFormat call throws.
	 */
	static boolean get24HourMode(final Context context) {
        boolean ret = false;
        try {
            ret = android.text.format.DateFormat.is24HourFormat(context);
        } catch (Exception e) {
        }
        return ret;
    }
	
	/**
	 * Walks the provider's calendars in _id order and keeps those whose 1-based cursor position i
	 * has its calendarEnabled flag set. The result is the body of an SQL "in (...)" list and
	 * always starts with -1, so it is never empty. For example, with ids 4, 5 and 9 and flags set
	 * for positions 1 and 3, the result is "-1,4,9". The flag index is the row position, not the
	 * _id, so the saved flags only line up while the calendars keep the same order.
	 */
	private String getCalendarIds(final Context context, String calendar_uri_str, int appWidgetId) {
		Cursor c = null;
		ContentResolver contentResolver = context.getContentResolver();
		// Before API 14 the provider uses older column names. Only _id is read here. A query that
		// throws leaves c null, and the method returns just "-1".
		if (android.os.Build.VERSION.SDK_INT < 14) {
			try {
				c = contentResolver.query(Uri.parse(calendar_uri_str + "/calendars"),
						new String[] {
								"_id", "displayName", "selected"
						}, null, null, " _id" + " LIMIT " + Constants.MAX_ROWS);
			} catch (Exception e) {
			}
		} else {
			try {
				c = contentResolver.query(Uri.parse(calendar_uri_str + "/calendars"),
						new String[] {
								"_id", "calendar_displayName", "visible", "calendar_access_level"
						}, null, null, " _id" + " LIMIT " + Constants.MAX_ROWS);
			} catch (Exception e) {
			}
		}

		String calendarIds = "-1";
		try {
			if (c != null && c.moveToFirst() == true) {
				int i = 1;
				SharedPreferences config = context.getSharedPreferences("BdaysPlugin", Context.MODE_PRIVATE);
				do {
					// For widget 7 and position 2 the key is "OWP-Bdays-PKG-7calendarEnabled2". It
					// defaults to false, so a calendar that was never configured is left out.
					if (config.getBoolean(String.format("OWP-Bdays-PKG-%d", appWidgetId) + "calendarEnabled" + i, false)) {
						calendarIds = calendarIds + "," + c.getInt(c.getColumnIndex("_id"));
					}
					i++;
				} while (c.moveToNext() == true);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return calendarIds;
	}

	@Override
	public ArrayList<WidgetDataMulti> getData(final Context context, int appWidgetId) {
		ArrayList<WidgetDataMulti> result = new ArrayList<>(Constants.MAX_ROWS);
		LocaleContainer.setPluginLocale(context);
		WidgetDataMulti tmpWidgetData = new WidgetDataMulti();
		Cursor c = null;
		Calendar now_date = Calendar.getInstance();
		Calendar date_start = Calendar.getInstance();
		Calendar date_end = Calendar.getInstance();
		Uri calendar_uri;
		String calendar_uri_str = "";
		
		Resources res = context.getResources();
		PackageManager pm = context.getPackageManager();
		// Tries the older "calendar" authority first and then "com.android.calendar". If neither
		// resolves, calendar_uri_str stays empty.
		ProviderInfo pi = pm.resolveContentProvider("calendar", 0);
		if (pi == null) {
			pi = pm.resolveContentProvider("com.android.calendar", 0);
			if (pi != null) {
				calendar_uri_str = "content://com.android.calendar";
			}
		} else {
			calendar_uri_str = "content://calendar";
		}
		calendar_uri = Uri.parse(calendar_uri_str + "/instances/when");

		if (calendar_uri == null) {
			tmpWidgetData.res_str = "Failed to find provider info for calendar";
			result.add(tmpWidgetData);
		} else {
			try {
				ContentResolver contentResolver = context.getContentResolver();
				String calendarIds = getCalendarIds(context, calendar_uri_str, appWidgetId);
				Uri.Builder builder = calendar_uri.buildUpon();
				// The instances/when path takes the begin and end times in milliseconds as two
				// appended segments. The end is now plus 364 days, which is 31,449,600,000 ms.
				long now = now_date.getTimeInMillis();
				ContentUris.appendId(builder, now);
				ContentUris.appendId(builder, now + (1000L * (60L * 60L * 24L * 364L)));
				c = contentResolver.query(builder.build(), new String[] {
						"title",
						"begin",
						"end",
						"allDay",
						"rrule",
						"calendar_id"
				}, "calendar_id " + "in (" + calendarIds + ")", null, "startDay ASC, startMinute ASC");
				if (c != null && c.moveToFirst() == true) {
					Log.d(TAG, DatabaseUtils.dumpCursorToString(c));
					// i counts the added rows so the loop stops at Constants.MAX_ROWS.
					int i = 0;
					// today is moved to 23:59:59 of the current day. Rows that begin before it,
					// including today's events, get "active_color". Rows before notifyEnd get
					// "mark_listdata_active", and all later rows get no icon. With an interval of
					// 3, notifyEnd is 23:59:59 three days from now.
					Calendar today = Calendar.getInstance();
					today.set(Calendar.HOUR_OF_DAY, 23);
					today.set(Calendar.MINUTE, 59);
					today.set(Calendar.SECOND, 59);
					SharedPreferences config = context.getSharedPreferences("BdaysPlugin", Context.MODE_PRIVATE);
					long notifyEnd = today.getTimeInMillis()+config.getInt(String.format("OWP-Bdays-notify-Interval-%d", appWidgetId),ConfigActivityBirthday.intervals[2]) * 86400000l;  // notify interval in days converted to milliseconds
					// Rows come sorted by start, so the first row beginning more than a year from
					// now ends the loop.
					Calendar cPlusOneYear = Calendar.getInstance();
					cPlusOneYear.set(Calendar.YEAR, cPlusOneYear.get(Calendar.YEAR)+1);
					do {
						long begin_in_ms = c.getLong(1);
						long end = 0;
						if(begin_in_ms > cPlusOneYear.getTimeInMillis()) {
							break;
						}
						end = c.getLong(2);
						// Moves the time back by the raw zone offset, DST not included. With
						// UTC+2, a 00:00 UTC all-day start becomes 00:00 local. As in getNotify,
						// this applies only to allDay rows.
						if (c.getLong(3) == 1) {
							begin_in_ms = begin_in_ms - now_date.get(Calendar.ZONE_OFFSET);
							end = end - now_date.get(Calendar.ZONE_OFFSET);
						}
						WidgetDataMulti tmpWidgetData1 = new WidgetDataMulti();
						// A null title becomes a single space so res_str is never null.
						String title = " ";
						title = c.getString(0);
						if (title == null) {
							title = " ";
						}
						date_start.setTimeInMillis(begin_in_ms);
						date_end.setTimeInMillis(end);
						String iconResName = null;
						if (begin_in_ms<today.getTimeInMillis()) {
							iconResName = "active_color";
						} else if (begin_in_ms < notifyEnd) {
							iconResName = "mark_listdata_active";
						}

						tmpWidgetData1.res_str = title;
						tmpWidgetData1.show_time = 0;
						// data carries the start time after the all-day shift, not the raw
						// provider value.
						tmpWidgetData1.data = begin_in_ms;
						tmpWidgetData1.iconResourceName = iconResName;

						result.add(tmpWidgetData1);
						i++;
					} while (c.moveToNext() == true && i < Constants.MAX_ROWS);
				}
			} catch (Exception e) {
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		// From API 23 on, contact birthdays are merged, sorted and trimmed only when the
		// calendarPermissions are granted. Before API 23, permissions are granted at install time,
		// so the merge runs unconditionally.
		if(android.os.Build.VERSION.SDK_INT>=23) {
			List<String> permissions = new ArrayList<>();
			permissions.addAll(Arrays.asList(PermissionsActivity.calendarPermissions));
			if (Utils.isPermissionGranted(context, permissions)) {
				SharedPreferences config = context.getSharedPreferences("BdaysPlugin", Context.MODE_PRIVATE);
				ArrayList<WidgetData> contactBirthdays = getBdFromContacts(context, 0, appWidgetId);
				// Contact birthdays use the position-0 flag with a default of true, so they appear
				// unless that flag is turned off.
				if (contactBirthdays.size() > 0 && (config.getBoolean(String.format("OWP-Bdays-PKG-%d", appWidgetId) + "calendarEnabled" + 0, true))) {
					for (int j = 0; j < contactBirthdays.size(); j++) {
						assert result != null;
						result.add(contactBirthdays.get(j).converToMulti());
					}
				}
				assert result != null;
				// Sorts first and then drops rows from the end until only MAX_ROWS remain; with
				// three rows over the limit, the last three sorted rows go.
				Collections.sort(result, new ComparatorWidgetData());
				while (result.size() > Constants.MAX_ROWS) {
					result.remove(result.size()-1);
				}
			}
		}else {
			SharedPreferences config = context.getSharedPreferences("BdaysPlugin", Context.MODE_PRIVATE);
			ArrayList<WidgetData> contactBirthdays = getBdFromContacts(context, 0, appWidgetId);
			if (contactBirthdays.size() > 0 && (config.getBoolean(String.format("OWP-Bdays-PKG-%d", appWidgetId) + "calendarEnabled" + 0, true))) {
				for (int j = 0; j < contactBirthdays.size(); j++) {
					assert result != null;
					result.add(contactBirthdays.get(j).converToMulti());
				}
				
			}
			assert result != null;
			Collections.sort(result, new ComparatorWidgetData());
			while (result.size() > Constants.MAX_ROWS) {
				result.remove(result.size()-1);
			}
		}
		assert result != null;
		// An empty list gets one placeholder row. On API 23 and later without READ_CALENDAR it
		// carries the permission message and error_code 1; otherwise it carries the
		// empty-birthdays message.
		if (result.size() == 0) {
			WidgetDataMulti tmpWidgetData1 = new WidgetDataMulti();
			if(android.os.Build.VERSION.SDK_INT>=23) {
				List<String> permissions = new ArrayList<>();
				permissions.add(Manifest.permission.READ_CALENDAR);
				if(Utils.isPermissionGranted(context, permissions)==false) {
					tmpWidgetData1.res_str = res.getString(R.string.empty_permissions_log_msg);
					tmpWidgetData1.error_code = 1;
					tmpWidgetData1.show_time = 0;
				}else {
					tmpWidgetData1.res_str = res.getString(R.string.empty_birthday_log_msg);
					tmpWidgetData1.show_time = 0;
				}
			}else {
				tmpWidgetData1.res_str = res.getString(R.string.empty_birthday_log_msg);
				tmpWidgetData1.show_time = 0;
			}
			result.add(tmpWidgetData1);
		}
		return result;
	}
	@Override
	public PendingIntent getOnClickActionIntent(final Context context, int appWidgetId) {
		Calendar cdate = Calendar.getInstance();
		Intent calendarIntent = null;
		PackageManager pm = context.getPackageManager();
		SharedPreferences config = context.getSharedPreferences("BdaysPlugin", Context.MODE_PRIVATE);

		// An empty default means no package was configured for this widget.
		String appPackage = config.getString(String.format("OWP-Bdays-PKG-%d", appWidgetId), "");
		if(!appPackage.equals("")) {
			try {
				calendarIntent = pm.getLaunchIntentForPackage(appPackage);
			} catch (Exception e1) {
			}
		}
		if (calendarIntent == null) {
			try {
				calendarIntent = pm.getLaunchIntentForPackage("com.htc.calendar");
			} catch (Exception e1) {
			}
		}

		if (calendarIntent == null) {
			try {
				calendarIntent = pm.getLaunchIntentForPackage("com.android.calendar");
			} catch (Exception e1) {
			}
		}

		if (calendarIntent == null) {
			try {
				calendarIntent = pm.getLaunchIntentForPackage("com.google.android.calendar");
			} catch (Exception e1) {
			}
		}

		if (calendarIntent == null) {
			calendarIntent = new Intent();
		}
		calendarIntent.putExtra("beginTime", cdate.getTimeInMillis());
		calendarIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		return PendingIntent.getActivity(context, 0, calendarIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public int getNotify(final Context context, int appWidgetId) {
		int cnt = 0;
		String calendar_uri_str = "";
		
		Calendar now_date = Calendar.getInstance();
		Calendar date_start = Calendar.getInstance();
		Calendar date_end = Calendar.getInstance();
		Cursor c = null;

		PackageManager pm = context.getPackageManager();
		ProviderInfo pi = pm.resolveContentProvider("calendar", 0);
		if (pi == null) {
			pi = pm.resolveContentProvider("com.android.calendar", 0);
			if (pi != null) {
				calendar_uri_str = "content://com.android.calendar";
			}
		} else {
			calendar_uri_str = "content://calendar";
		}
		Uri calendar_uri = Uri.parse(calendar_uri_str + "/instances/when");
		if (calendar_uri != null) {
			try {
				ContentResolver contentResolver = context.getContentResolver();
				String calendarIds = getCalendarIds(context, calendar_uri_str, appWidgetId);
				Uri.Builder builder = calendar_uri.buildUpon();
				long now = now_date.getTimeInMillis();

				Calendar today = Calendar.getInstance();
				today.set(Calendar.HOUR_OF_DAY, 23);
				today.set(Calendar.MINUTE, 59);
				today.set(Calendar.SECOND, 59);
				SharedPreferences config = context.getSharedPreferences("BdaysPlugin", Context.MODE_PRIVATE);
				long notifyEnd = today.getTimeInMillis()+config.getInt(String.format("OWP-Bdays-notify-Interval-%d", appWidgetId),ConfigActivityBirthday.intervals[2]) * 86400000l;

				
				ContentUris.appendId(builder, now);
				ContentUris.appendId(builder, notifyEnd);
				c = contentResolver.query(builder.build(), new String[] {
						"title",
						"begin",
						"end",
						"allDay"
				}, "calendar_id " + "in (" + calendarIds + ")", null, "startDay ASC, startMinute ASC");
				if (c != null && c.moveToFirst() == true) {
					do {
						long allDay = 0;
						long begin_in_ms = c.getLong(1);
						allDay = c.getLong(3);

						long end = c.getLong(2);
						if (allDay == 1) {
							begin_in_ms = begin_in_ms - now_date.get(Calendar.ZONE_OFFSET);
							end = end - now_date.get(Calendar.ZONE_OFFSET);
						}
						date_start.setTimeInMillis(begin_in_ms);
						date_end.setTimeInMillis(end);
						if (begin_in_ms<notifyEnd) {
							cnt++;
						}
					} while (c.moveToNext() == true);
				}
			} catch (Exception e) {
				// A failed query gives -1, or 0 on API 23 and later when READ_CALENDAR is not
				// granted. Contact birthdays found below are still added to this value.
				cnt = -1;
				if (android.os.Build.VERSION.SDK_INT>=23) {
					List<String> permissions = new ArrayList<>();
					permissions.add(Manifest.permission.READ_CALENDAR);
					if (Utils.isPermissionGranted(context, permissions) == false) {
						cnt = 0;
					}
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}

		SharedPreferences config = context.getSharedPreferences("BdaysPlugin", Context.MODE_PRIVATE);
		ArrayList<WidgetData> contactBirthdays = getBdFromContacts(context, 0, appWidgetId);
		if (contactBirthdays.size() > 0 && (config.getBoolean(String.format("OWP-Bdays-PKG-%d", appWidgetId) + "calendarEnabled" + 0, true))
		) {
			Calendar c1;
			// Unlike the calendar part, this window starts at the current moment, not at 23:59:59.
			// A birthday today is set to 00:00, so its difference is negative and it is counted;
			// with an interval of 7, a birthday 6 days 23 hours ahead is also counted.
			long today = Calendar.getInstance().getTimeInMillis();
			for (int j = 0; j < contactBirthdays.size(); j++) {
				c1 = Calendar.getInstance();
				c1.setTimeInMillis(contactBirthdays.get(j).data);
				if ((contactBirthdays.get(j).data - today) < (config.getInt(String.format("OWP-Bdays-notify-Interval-%d", appWidgetId),ConfigActivityBirthday.intervals[2]) * 86400000l)) {
					cnt++;
				}

				
			}
		}

		return cnt;
	}
	@Override
	public Intent getConfigActivity(final Context context, int appWidgetId, int pluginAdd) {
		// The config screen reads the widget and the add mode from these two extras.
		Intent intentActivity = new Intent(context, ConfigActivityBirthday.class);
		intentActivity.putExtra("PluginAdd", pluginAdd);
		intentActivity.putExtra("appWidgetId", appWidgetId);
		return intentActivity;
	}
	@Override
	public int getMaxInstanceCount() {
		return 1;
	}
	
	@Override
	public ArrayList<WidgetDataMulti> forceGetData(final Context context, int appWidgetId) {
		return getData(context, appWidgetId);
	}
	
	@Override
	public int getMinimalInterval(final Context context, int[] appWidgetIdList) {
		return INTERVAL_OF_PLUGIN_BIRTHDAYS;
	}
	
	@Override
	public void deleteData(final Context context, int appWidgetId) {
		// Removes the UpdateLNG, interval and package keys. The per-calendar calendarEnabled flags
		// are left in place.
		SharedPreferences.Editor configEditor = context.getSharedPreferences("BdaysPlugin", Context.MODE_PRIVATE).edit();
		configEditor.remove(String.format(PREFS_UPDATE_LNG_PATTERN, appWidgetId));
		configEditor.remove(String.format("OWP-Bdays-notify-Interval-%d", appWidgetId));
		configEditor.remove(String.format("OWP-Bdays-PKG-%d", appWidgetId));
		configEditor.apply();
	}
	
	@Override
	public String getStateString(final Context context, int appWidgetId) {
		SharedPreferences config = context.getSharedPreferences("BdaysPlugin", Context.MODE_PRIVATE);
		Resources res = context.getResources();
		String state = context.getString(R.string.notify) + " ";
		int intervalNow = config.getInt(String.format("OWP-Bdays-notify-Interval-%d", appWidgetId),ConfigActivityBirthday.intervals[2]);
		// Looks up a string named from the interval; interval 3 gives d3_day_s. An interval with
		// no such resource yields identifier 0, and getString then throws
		// Resources.NotFoundException.
		int day_str_id = res.getIdentifier("d" + intervalNow + "_day_s", "string",
				context.getPackageName());
		state += res.getString(day_str_id);
		return state;
	}
	@Override
	public ArrayList<WidgetDataMulti> getDataMultiline(final Context context, int appWidgetId) {
		return getData(context, appWidgetId);
	}
	@Override
	public ArrayList<WidgetDataMulti> forceGetDataMultiline(final Context context, int appWidgetId) {
		return forceGetData(context, appWidgetId);
	}
	/**
	 * Empty: this class keeps no cache or observer, and data is queried again on each getData
	 * call.
	 */
	@Override
	public void forceUpdateCache(final Context context, int appWidgetId) {
	}

    @Override
    public void checkOldConfig(final Context context, final int appWidgetId, final int instanceNumber) {
	}

    @Override
    public void registerObserver(Context context) {

    }

    @Override
    public void unregisterObserver(Context context) {

    }

	/**
	 * Queries contact data rows of the Event type whose event type is birthday. With mode 1, it
	 * returns one blank WidgetData as soon as the cursor has any row. Otherwise, each row whose
	 * START_DATE parses becomes an entry holding its next occurrence and a label with the days
	 * remaining.
	 */
	private ArrayList<WidgetData> getBdFromContacts(final Context context, int mode, int appWidgetId) { // mode 1: only report whether any birthday exists
		ArrayList<WidgetData> birthdays = new ArrayList<>();

		WidgetData birthday = new WidgetData();
		ContentResolver cr = context.getContentResolver();
		Uri uri = ContactsContract.Data.CONTENT_URI;
		String[] projection = new String[] {
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Data.CONTACT_ID,
				ContactsContract.CommonDataKinds.Event.START_DATE
		};
		// The MIME type is bound through the ? argument, while the birthday type constant is
		// written into the text.
		String where = ContactsContract.Data.MIMETYPE + " = ? AND "
				+ ContactsContract.CommonDataKinds.Event.TYPE + "="
				+ ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
		String[] selectionArgs = new String[] {
				ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE
		};
		String sortOrder = null;

		Cursor cursor=null;
		try {
			// Without contacts permission, the SecurityException leaves cursor null and the method
			// returns an empty list.
			cursor = cr.query(uri, projection, where, selectionArgs, sortOrder);
		}catch (SecurityException e){
		}
		try {
			if (cursor != null) {
				int bDayColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE);
				int nameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
				if (mode == 1 && cursor.getCount() > 0) {
					birthdays.add(birthday);
					return birthdays;
				}
				String bday;
				String bname;
				Calendar today = Calendar.getInstance();
				today.set(Calendar.HOUR_OF_DAY, 23);
				today.set(Calendar.MINUTE, 59);
				today.set(Calendar.SECOND, 59);
				SharedPreferences config = context.getSharedPreferences("BdaysPlugin", Context.MODE_PRIVATE);
				long notifyEnd = today.getTimeInMillis()+config.getInt(String.format("OWP-Bdays-notify-Interval-%d", appWidgetId),ConfigActivityBirthday.intervals[2]) * 86400000l;
				Resources res = context.getResources();
				while (cursor.moveToNext()) {
					bday = cursor.getString(bDayColumn);
					bname = cursor.getString(nameColumn);
					birthday = new WidgetData();
					birthday.data = getTimeLong(bday);
					// getTimeLong returns 0 for dates it cannot parse, so those rows are skipped.
					if(birthday.data != 0){
						
						// Integer division truncates, so a positive difference gets one extra day.
						// A birthday tomorrow at 00:00 is about one second past today's 23:59:59,
						// which gives 0 + 1 = 1 day. A birthday today gives a negative difference
						// and 0, so it has no suffix. A birthday three days ahead gives 2 + 1 = 3.
						int roundUp = 0;
						
						if((birthday.data - today.getTimeInMillis()) > 0){
							roundUp = 1;
						}
						
						int bdayAfter = (int) ((birthday.data - today.getTimeInMillis())/86400000l + roundUp);
						String birthdayAfter = "";
						if(bdayAfter == 0){
							birthdayAfter = "";
						}else if(bdayAfter  == 1){
							birthdayAfter = " ("+bdayAfter+" "+res.getString(R.string.day)+") ";
						}else{
							birthdayAfter = " ("+bdayAfter+" "+res.getString(R.string.days)+") ";
						}
						// When the text_align string is "right", the day count is placed before
						// the name.
						if(res.getString(R.string.text_align).equals("right")){
							birthday.res_str = birthdayAfter + bname;
						}else{
							birthday.res_str = bname + birthdayAfter;
						}
						String iconResName = null;
						// Today's birthday, set near 00:00, falls before 23:59:59 and gets
						// "active_color".
						if (birthday.data<today.getTimeInMillis()) {
							iconResName = "active_color";
						} else if (birthday.data < notifyEnd) {
							iconResName = "mark_listdata_active";
						}

						birthday.iconResourceName = iconResName;
						birthday.show_time = 0;
						birthdays.add(birthday);
					}
				}
			}
		} catch (Exception e) {

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return birthdays;
	}
	/**
	 * Picks the month and day offsets from the string length and ignores any year. Length 10
	 * (YYYY-MM-DD) reads month at 5–7 and day at 8–10. Length 8 (YYYYMMDD) uses 4–6 and 6–8.
	 * Length 7 (--MM-DD) uses 2–4 and 5–7. Length 6 (-MM-DD) uses 1–3 and 4–6. Any other length
	 * returns 0. A null date throws here, which ends getBdFromContacts' loop through its outer
	 * catch and keeps the birthdays gathered so far.
	 */
	private long getTimeLong(String sDate){
		int format = 0;
		int delimiter = 0;
		switch (sDate.length()){
			case 6:
				delimiter = 1;
				break;
			case 7:
				format = 1;
				delimiter = 1;
				break;
			case 8:
				format = 4;
				break;
			case 10:
				format = 4;
				delimiter = 1;
				break;
			default:
				return 0;
		}

		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = 0;
		int day = 0;
		try{
			month = Integer.parseInt(sDate.substring(0 + format + delimiter, 2 + format + delimiter));
			day = Integer.parseInt(sDate.substring(2 + format + delimiter * 2, 4 + format + delimiter * 2));
			if(month > 12 || month < 1 || day > 31 || day <1){
				return 0;
			}
		}catch (Exception e){
			return 0;
		}
		// Sets the hour and minute to 00:00, while seconds and milliseconds keep their current
		// values. Calendar is lenient here, so day 31 in a 30-day month rolls into the next month,
		// and Feb 29 in a non-leap year becomes Mar 1.
		c.set(year, month-1, day, 0, 0);
		long time = 0;
		Calendar today = Calendar.getInstance();
		// A date whose day of year has already passed moves to next year; on day 100, a birthday
		// on day 50 moves forward a year, while today's birthday stays in this year.
		if(c.get(Calendar.DAY_OF_YEAR)<today.get(Calendar.DAY_OF_YEAR)){
			c.set(year+1, month-1, day, 0, 0);
		}
		time = c.getTimeInMillis();
		return time;
		}
	}
