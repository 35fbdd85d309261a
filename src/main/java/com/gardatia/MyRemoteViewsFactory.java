/*
 * Supplies the rows of a home-screen collection widget. On each data refresh it reloads the
 * widget's State, takes layout ids and colours from the theme, asks the current tab's PluginWorker
 * for items, and rebuilds alWD with date separator entries inserted before the items they head.
 * getViewAt then turns each alWD entry into RemoteViews. Entries with neither res_str nor
 * multiline_res_str become separator views; the rest become one- or two-line rows with an icon and
 * a click fill-in intent. The theme fields are set only in onDataSetChanged, so until it runs the
 * layouts keep their defaults and the colours are zero.
 */
package com.gardatia;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.gardatia.OfficeWidgetProvider.TextAlign;
import com.gardatia.local.utils.DataListUtils;
import com.gardatia.local.utils.DateTimeUtils;
import com.gardatia.local.utils.LocaleContainer;
import com.gardatia.local.utils.PluginWorker;
import com.gardatia.local.utils.Utils;
import com.gardatia.local.utils.WidgetDataMulti;
import com.gardatia.theme.ListRow;
import com.gardatia.theme.Theme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressLint("NewApi")
public class MyRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

	private final String LOG_TAG = MyRemoteViewsFactory.class.getSimpleName();
	/**
	 * Raw item list from the plugin worker, before separators are inserted; convertALToList reads
	 * it and onDestroy clears it.
	 */
	public List<WidgetDataMulti> receivedAL; 
	/**
	 * List actually shown: getCount returns its size and getViewAt indexes into it, so separators
	 * count as positions.
	 */
	List<WidgetDataMulti> alWD = new ArrayList<WidgetDataMulti>();
	private Context context = null;
	private int appWidgetId;
	/**
	 * 1 when the intent's text_align extra is "right", else 0; getThemeAndTextSize uses it to pick
	 * a RIGHT or LEFT TextAlign.
	 */
	private int textAlignRight;
	/**
	 * The showTabs entry for the current view mode; setSeparator checks whether it contains
	 * "calendar".
	 */
	private String plugin;
	State mState;
	int stableId = -1;
	
	/**
	 * Default layouts, replaced by the theme's ListRow ids in getThemeAndTextSize.
	 */
	int separatorLayoutId = R.layout.list_element_separator;
	int rowLayoutId = R.layout.list_element_row;
	private int separatorTriangleDrawableId;
	private int separatorBgId;
	private int separatorLineBgId;
	private int separatorTextColor;
	private int row_color;
	/**
	 * Fallback icon for rows with no icon name and no bitmap; first looked up by name, later
	 * overwritten by the theme's greyCircleId.
	 */
	private int grey_circle_resid;
	
	public MyRemoteViewsFactory(Context ctxt, Intent intent) {
		context = ctxt;
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		// The text_align extra must be present, or calling equals on a null String throws a
		// NullPointerException.
		if (intent.getStringExtra("text_align").equals("right")) textAlignRight = 1;
		else textAlignRight = 0;
		mState = State.getState(ctxt, appWidgetId);
		plugin = mState.showTabs[mState.widgetViewMode];
		grey_circle_resid = context.getResources().getIdentifier("small_mark_listdata", "drawable", context.getPackageName()); 
	}

	/**
	 * Builds the view for one alWD entry: a separator layout for entries without text, otherwise a
	 * row layout whose text views and icon are chosen by single- or multi-line mode.
	 */
	@SuppressLint("NewApi")
	public RemoteViews getRVElement(int position) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), separatorLayoutId);
		Resources res = context.getResources();
		WidgetDataMulti wd;
		
		// A position outside 0..size-1 throws here and yields a blank row layout, so the host
		// still receives a view.
		try {
			wd = alWD.get(position);
		} catch (Exception e) {
			rv = new RemoteViews(context.getPackageName(), rowLayoutId);
			return rv;
		}
		
		// The item's own intent is split into action, data, component and extras, which are merged
		// into the collection's click template as a fill-in; if any step throws, an empty intent
		// is used instead.
		Intent onClickIntent = new Intent();
		try {
			if (wd.onClickIntent != null) {
				onClickIntent.putExtra("onClickAction", wd.onClickIntent.getAction());
				onClickIntent.putExtra("onClickData", wd.onClickIntent.getData());
				onClickIntent.putExtra("onClickComponentName", wd.onClickIntent.getComponentName());
				onClickIntent.putExtra("onClickExtrasMap", (Serializable)wd.onClickIntent.getExtras());
				
			}	
		} catch (Exception e) {
			e.printStackTrace();
			onClickIntent = new Intent();
		}
		
		String current_date = DateTimeUtils.convert_date_from_long(context, wd.data);
		
		// Both branches format the same wd.data, so old_date always equals current_date.
		String old_date;
		if (position != 0) old_date = DateTimeUtils.convert_date_from_long(context, wd.data);
		else old_date = current_date;

		if (wd.res_str == null && wd.multiline_res_str == null) { //paint separator 
			
        	// A Long.MAX_VALUE start marks a separator that shows blank text instead of a date
        	// label.
        	if (wd.data == Long.MAX_VALUE) {
        		rv.setTextViewText(R.id.separator_text, "    ");
        	} else {
    			setSeparator(rv, old_date, wd, position, res);
        	}
			
			rv.setTextColor(R.id.separator_text, separatorTextColor);			
			rv.setImageViewResource(R.id.separator_triangle, separatorTriangleDrawableId);
			rv.setInt(R.id.separator_line, "setBackgroundResource", separatorLineBgId);
			rv.setInt(R.id.separator_text, "setBackgroundResource", separatorBgId);
			
			// Marks taps on separators so the click handler can tell them apart from item taps.
			onClickIntent.putExtra("isSeparator", true);
			rv.setOnClickFillInIntent(R.id.separator, onClickIntent);
		}
		
		else { //paint data
	
			// Replaces the separator layout created at the top of the method with the row layout.
			rv = new RemoteViews(context.getPackageName(), rowLayoutId);
			
			//pictogram
			if (wd.data == -1) { //nie wyświetlaj pictogramu
				if (wd.res_str == null) rv.setViewVisibility(R.id.row_type_1, View.INVISIBLE);
				else rv.setViewVisibility(R.id.row_type, View.INVISIBLE);
			}	else if (wd.iconResourceName != null) { //z drawable'a
				// Resource name is the theme's icon prefix for the current text size followed by
				// the item's icon name.
				StringBuilder resStringName = new StringBuilder();
				
				State state = State.getState(context, appWidgetId);
				Theme theme = state.getTheme();
				
				resStringName.append(theme.getListDataIconPrefix(state.text_size));
				
				resStringName.append(wd.iconResourceName);
				try {
					int resId = res.getIdentifier(resStringName.toString(), "drawable", context.getPackageName());
					if (wd.res_str == null) rv.setImageViewResource(R.id.row_type_1, resId);
					else rv.setImageViewResource(R.id.row_type, resId);
				} catch (NullPointerException e) {
					Log.e(LOG_TAG, "something went wrong in MyRemoteViewsFactory" + Log.getStackTraceString(e));
				}	
			}	else if (wd.icon != null) { //z bitmapy
				// The raw bytes are decoded into a new Bitmap every time the row is built.
				if (wd.res_str == null) rv.setImageViewBitmap(R.id.row_type_1, BitmapFactory.decodeByteArray(wd.icon , 0, wd.icon.length));
				else rv.setImageViewBitmap(R.id.row_type, BitmapFactory.decodeByteArray(wd.icon , 0, wd.icon.length));
			}	else { //jak nie ma ikony to ustaw domyślną
		        if (wd.res_str == null) rv.setImageViewResource(R.id.row_type_1, grey_circle_resid);
		        else rv.setImageViewResource(R.id.row_type, grey_circle_resid);
			}
	
			
			// Two-line mode reads multiline_res_str[0] and [1], so the array needs at least two
			// entries; on the "facebook" tab the second line may wrap to three lines.
			if (wd.res_str == null) { //multiline = true
				rv.setViewVisibility(R.id.row, View.GONE);
				rv.setViewVisibility(R.id.row_multiline, View.VISIBLE);
				rv.setTextColor(R.id.row_text_1, row_color);
				rv.setTextViewText(R.id.row_text_1, wd.multiline_res_str[0]);
				rv.setTextColor(R.id.row_text_2, row_color);
				rv.setTextViewText(R.id.row_text_2, wd.multiline_res_str[1]);
				if (mState.showTabs[mState.widgetViewMode].equals("facebook")) rv.setInt(R.id.row_text_2, "setMaxLines", 3);
			} else { //multiline = false
				rv.setViewVisibility(R.id.row, View.VISIBLE);
				rv.setViewVisibility(R.id.row_multiline, View.GONE);
				rv.setTextColor(R.id.row_text, row_color);
				rv.setViewVisibility(R.id.row_text, View.VISIBLE);
				rv.setTextViewText(R.id.row_text, wd.res_str);
			}
			rv.setOnClickFillInIntent(R.id.row_layout, onClickIntent);			
			
		}
		
		return rv;
	}

	/**
	 * Chooses the separator label, checked in order: tomorrow, yesterday, then at position 0
	 * "today" when a calendar event is active now or starts today, otherwise the formatted date.
	 * At later positions an active calendar event hides the separator instead of labelling it.
	 */
	private void setSeparator(RemoteViews rv, String old_date, WidgetDataMulti wd, int position, Resources res ) {
		Calendar dateStart = Calendar.getInstance();
		Calendar dateNow = Calendar.getInstance();
		// 86,400,000 ms fits in an int, so the int multiplication does not overflow.
		long dayInMillis = 1000 * 60 * 60 * 24;
		Calendar dateTomorrow = Calendar.getInstance();
		dateTomorrow.setTimeInMillis(System.currentTimeMillis() + dayInMillis);
		Calendar dateYesterday = Calendar.getInstance();
		dateYesterday.setTimeInMillis(System.currentTimeMillis() - dayInMillis);
		dateStart.setTimeInMillis(wd.data);
		// Looser than the prefix check in onDataSetChanged: any plugin name containing "calendar"
		// counts, and birthdays do not.
		boolean isCalendar = plugin.contains("calendar");
		
		if (dateStart.get(Calendar.DAY_OF_YEAR) == dateTomorrow.get(Calendar.DAY_OF_YEAR)
		&& dateStart.get(Calendar.YEAR) == dateTomorrow.get(Calendar.YEAR)) {
			rv.setTextViewText(R.id.separator_text, res.getString(R.string.tomorrow_label));				
		} else if (dateStart.get(Calendar.DAY_OF_YEAR) == dateYesterday.get(Calendar.DAY_OF_YEAR)
		&& dateStart.get(Calendar.YEAR) == dateYesterday.get(Calendar.YEAR)) {
			rv.setTextViewText(R.id.separator_text, res.getString(R.string.yesterday_label));				
		} else if (position == 0) {

			if (isCalendar && Utils.isEventActive(wd.data, wd.date_end)) { 
				rv.setTextViewText(R.id.separator_text, res.getString(R.string.today));				
			} else if (dateNow.get(Calendar.YEAR) == dateStart.get(Calendar.YEAR)
			&& dateNow.get(Calendar.DAY_OF_YEAR) == dateStart.get(Calendar.DAY_OF_YEAR)) {
				rv.setTextViewText(R.id.separator_text, res.getString(R.string.today));				
			} else rv.setTextViewText(R.id.separator_text, old_date);
		} else {
			if (isCalendar && Utils.isEventActive(wd.data, wd.date_end)) { 
				rv.setViewVisibility(R.id.separator, View.GONE);
			} else rv.setTextViewText(R.id.separator_text, old_date);
		}		
	}

	/**
	 * The data URI carries the command and widget id, so intents for different commands or widgets
	 * stay distinct under Intent.filterEquals, which compares data but not extras.
	 */
	public static final Intent makeControlIntent(Context ctx, String command, int appWidgetId) {
	    final Intent active = new Intent();
	    active.setAction("com.organizer.WIDGET_CONTROL");
	    active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    Uri data = Uri.withAppendedPath(Uri.parse("small_office_widget://small_office/id/" + "#" + command), String.valueOf(appWidgetId));
	    active.setData(data);
	    return (active);
	}
	
	@Override
	public void onCreate() {
	}

	/**
	 * Drops the item list and context; the factory is not used after this.
	 */
	@Override
	public void onDestroy() {
		receivedAL = null;
		context = null;
	}

	@Override
	public int getCount() {
		return alWD.size();
	}

	@Override
	public RemoteViews getViewAt(int position) {
		stableId = position;
		return (getRVElement(position));
	}

	/**
	 * Uses the fixed list_element_row layout, not the theme's row layout.
	 */
	@Override
	public RemoteViews getLoadingView() {		
        return new RemoteViews(context.getPackageName(), R.layout.list_element_row);
	}

	@Override
	public int getViewTypeCount() {
		return (4);
	}

	/**
	 * Ids are positions, so with stable ids reported an id follows the position, not the item.
	 */
	@Override
	public long getItemId(int pos) {
        return (pos);
	}

	@Override
	public boolean hasStableIds() {
        return (true);
	}
	
	/**
	 * Reloads state and theme, fetches items from the tab's worker (multi-line data when multiline
	 * is 1), adds date and time text, then rebuilds alWD with separators. A missing worker or
	 * empty data clears the list. Notifications for the tab are stored and the app locale is
	 * reapplied. Any exception is only printed, leaving alWD in whatever state it had reached.
	 */
	@Override
	public void onDataSetChanged() {
		try {
			boolean isCalendar = false;
			mState = State.getState(context, appWidgetId);
			plugin = mState.showTabs[mState.widgetViewMode];
			getThemeAndTextSize(mState);
			PluginWorker worker = Utils.getPluginWorker(context, appWidgetId, Utils.getPluginPrefix(plugin), Utils.getPluginInstanceNumber(plugin));
			if (worker == null) {
				if (alWD != null) alWD.clear();
				return;
			}			
			
			if (mState.multiline == 1) receivedAL = worker.getDataMultiline(context, appWidgetId);	
			else receivedAL = worker.getData(context, appWidgetId);
			
			if (receivedAL != null && (Utils.isEmptyData(receivedAL) == false)) {
				// Calendar and birthday items are both treated as calendar data by
				// addDateAndTimeToWidgetData.
				if (Utils.getPluginPrefix(plugin).equals("calendar")
				|| Utils.getPluginPrefix(plugin).equals("birthdays")) isCalendar = true;
				
				DataListUtils.addDateAndTimeToWidgetData(false, isCalendar, receivedAL, context.getString(R.string.text_align).equals("right"), context);
				convertALToList();
			} else if (alWD != null) {
				alWD.clear();
			}
			
			mState.setNotifiesForTab(mState.getWidgetViewMode(), worker.getNotify(context, appWidgetId));
			LocaleContainer.setAppLocale(context, mState.language);
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Walks receivedAL and starts a separator whenever an item's formatted date differs from the
	 * previous one and its start is positive. An item whose event is active now gets no separator
	 * unless it is first. Example: A Mon 9:00, B Mon 14:00, C Tue 8:00 gives [sep Mon, A, B, sep
	 * Tue, C].
	 */
	private void convertALToList() {
		if (alWD == null) alWD = new ArrayList<WidgetDataMulti>();
		else alWD.clear();
		if (receivedAL != null && receivedAL.size() > 0) {
			
			String now;
			// "-1" makes the first positive-dated item always start a separator.
			String last = "-1";
			
			for (int i=0; i < receivedAL.size(); i++) {
				now = DateTimeUtils.convert_date_from_long(context, receivedAL.get(i).data);
				
				if (now.equals(last) == false && receivedAL.get(i).data > 0) { 
					last = now;
					
					WidgetDataMulti tmpwd = new WidgetDataMulti();
					tmpwd.data = receivedAL.get(i).data;
					tmpwd.date_end = receivedAL.get(i).date_end;
					
					// The separator copies only the start and end times, so it has no text and
					// getRVElement draws it as a separator.
					if (i == 0 || (Utils.isEventActive(receivedAL.get(i).data, receivedAL.get(i).date_end) == false))  alWD.add(tmpwd);
				} else if (now.equals(last) == false && receivedAL.get(i).data == Long.MAX_VALUE) {
					last = now;
					
					WidgetDataMulti tmpwd = new WidgetDataMulti();
					tmpwd.data = Long.MAX_VALUE;
					alWD.add(tmpwd);	
				}
				alWD.add(receivedAL.get(i));
			}
		}
	} 
	
	/**
	 * Picks the theme's ListRow by alignment and text size (0 is normal, anything else large),
	 * then copies its layout, drawable and colour ids into the fields. Example: right alignment
	 * with text_size 1 gives LARGE_RIGHT.
	 */
	private void getThemeAndTextSize(State state){

		Theme theme = state.getTheme();
		
		row_color = theme.getTextColor();
	
		TextAlign align;
		if (textAlignRight == 1) {
			if (state.text_size == 0) align = TextAlign.NORMAL_RIGHT;
			else align = TextAlign.LARGE_RIGHT;
		} else {
			if (state.text_size == 0) align = TextAlign.NORMAL_LEFT;
			else align = TextAlign.LARGE_LEFT;
		}
		
		ListRow rowData = theme.getListRow(align);

		rowLayoutId = rowData.rowLayoutId;
		separatorLayoutId = rowData.separatorLayoutId;
		separatorTriangleDrawableId = rowData.separatorTriangleDrawableId;
		separatorBgId = rowData.separatorBgId;
		separatorLineBgId = rowData.separatorLineId;
		grey_circle_resid = rowData.greyCircleId;
		separatorTextColor = rowData.separatorTextColor;
	}


}
