/*
 * Decorates each WidgetDataMulti item's display text in place with a time and, optionally, a date,
 * placed before or after the text. It uses DateTimeUtils for absolute values and get_diff_time for
 * recent relative ones.
 */
package com.gardatia.local.utils;

import android.content.Context;
import android.content.res.Resources;

import com.gardatia.R;

import java.util.Calendar;
import java.util.List;

public class DataListUtils {
	public static void addDateAndTimeToWidgetData(boolean show_date_schedule_message,boolean show_date_schedule_event, List<WidgetDataMulti> alWDM,boolean isResInLeft,Context context)
	{
		String date_in_line = "";
		Calendar tmpCalendar = Calendar.getInstance();
		long now = tmpCalendar.getTimeInMillis();
		// An exception on any item ends the loop, leaving earlier items already changed and later
		// ones untouched.
		try {
			
			for (WidgetDataMulti WD : alWDM) {
				String tmpTime = "";
				// For items flagged to show time, a relative "ago" string is tried first unless
				// event dates are shown. An empty result (older than an hour, in the future, or
				// event mode) falls back to the clock time.
				if (WD.show_time==1)
				{
					/*for messages feed
					 */
					if (!show_date_schedule_event) tmpTime = get_diff_time(context, WD.data, now);					
						if (tmpTime.equals("")) tmpTime = DateTimeUtils.convert_time_from_long(context,WD.data ); 
				}

				String current_date_in_line = DateTimeUtils.convert_date_from_long(context,WD.data);
				if (!current_date_in_line.equals(date_in_line)) {
						date_in_line = current_date_in_line;
				}
				
				tmpCalendar.setTimeInMillis(WD.data);
				
				if (show_date_schedule_message) {
					// Adds the date only to items not dated today; the Long.MAX_VALUE string that
					// convert_date_from_long returns for a MAX_VALUE time is never prefixed.
					if ((tmpCalendar.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) || 
							(tmpCalendar.get(Calendar.DAY_OF_YEAR) != Calendar.getInstance().get(Calendar.DAY_OF_YEAR))) {
						if (!date_in_line.equals(String.valueOf(Long.MAX_VALUE)))
						{
							tmpTime = date_in_line+" "+tmpTime;
						}
					}
				}
				if (WD.res_str!=null)
				{
					String tmpStr;
					if (isResInLeft)
						tmpStr = WD.res_str +" "+tmpTime;
					else
						tmpStr = tmpTime   +" "+WD.res_str;

					WD.res_str = tmpStr;
				}
				else
				{
					// Items without res_str are decorated on the first entry of multiline_res_str,
					// so that array needs at least one element.
					String tmpStr;
					if (isResInLeft)
						tmpStr = WD.multiline_res_str[0] +" "+tmpTime;
					else
						tmpStr = tmpTime   +" "+WD.multiline_res_str[0];

					WD.multiline_res_str[0] = tmpStr;	
				}
			}
		}
		catch (Exception e)
		{

		}
	}
	/*
	 * returns an "ago" string if the time is less than an hour in the past, otherwise an empty string
	 */
	private static String get_diff_time(Context context, Long time, Long time_now) {
				String str = "";
				Resources res = context.getResources();
				// The millisecond difference is divided as longs first, so the added 0.5 changes
				// nothing and the result is truncated. For example, 125,900 ms gives 125 seconds,
				// which falls into the minute branch as floor(125/60) = 2 minutes.
				Double delta = Math.floor(((time_now - time) / 1000)+0.5);
				if (delta < 0) {
					str = "";
				} else {
					if (delta < 60) {
						str = String.format(res.getString(R.string.ago_time_template),delta.intValue() + " " + res.getString(R.string.seconds_prefix));
					} else {
						if (delta < 60*60) {
							Double delta_min = Math.floor(delta/60);
							str = String.format(res.getString(R.string.ago_time_template),delta_min.intValue() + " " + res.getString(R.string.minuts_prefix));
						} 
					}
				}
				return str;
	}
}
