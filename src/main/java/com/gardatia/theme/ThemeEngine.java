/*
 * Applies a theme's colours, backgrounds and tab images to a home-screen widget's RemoteViews, and
 * to its weather panel. setTheme is the main path: it resets the layered background, draws the
 * theme's background, then takes either the 4x1 branch (text colours, delimiters, tab highlights)
 * or the larger-widget branch (settings icon, clock square and tab containers chosen by the
 * buttons position). The single instance keeps the Resources in res from the last setTheme call,
 * and the private tab helpers read it, so they only work after setTheme has stored it.
 */
package com.gardatia.theme;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.gardatia.R;
import com.gardatia.State;
import com.gardatia.local.utils.WidgetSize;
import com.gardatia.plugins.weatherandclock.WeatherLayout;

public class ThemeEngine
{
	/**
	 * Created lazily by getInstance; the private constructor keeps this the only instance.
	 */
	private static ThemeEngine mInstance = null;

	private static final String LOG_TAG = ThemeEngine.class.getSimpleName();
	/**
	 * Stored by setTheme before any tab helper runs; the helpers use it to look up "tab_N" view
	 * ids by name.
	 */
	private Resources res;
	/**
	 * Holds the current theme's tab resource table after each setTheme call.
	 */
	public int[][] tabres_all;

	/**
	 * Text views recoloured on a 4x1 widget with text size 0, which has four text rows and so four
	 * row texts.
	 */
	public final static int widgetTextViews23_x1[] = {
		R.id.row_text_0,
		R.id.row_text_1,
		R.id.row_text_2, 
		R.id.row_text_3,
		R.id.plugin_name_x1,
		R.id.error_text
	};
	
	/**
	 * Larger-text 4x1 variant with one row fewer (no row_text_3), matching the skipped row_delim_2
	 * in setTheme.
	 */
	public final static int widgetTextViews23_x1_large[] = {
		R.id.row_text_0,
		R.id.row_text_1,
		R.id.row_text_2, 
		R.id.plugin_name_x1,
		R.id.error_text
	};
	

	private ThemeEngine()
	{
	}
	
	/**
	 * Synchronized so two threads calling this at once cannot both see null and build two engines.
	 */
	public static synchronized ThemeEngine getInstance()
	{
 		if (mInstance == null)
 		{
 			mInstance= new ThemeEngine();
 		}
 		return mInstance;
	}

	/**
	 * Synchronized because it writes the shared res and tabres_all fields that the tab helpers
	 * read later in the same call.
	 */
	public synchronized void setTheme(Context mContext, RemoteViews remoteView, State state, WidgetSize widgetType, boolean landMode)
	{
		Log.d(LOG_TAG, "setTheme()");
		Log.d(LOG_TAG, "landMode: " + landMode);

		Theme theme = state.getTheme();
		
		// Only the 4x1 size takes the compact branch; every other size, the lock screen included,
		// takes the larger-widget path below.
		boolean x1 = false;
		if(widgetType.equals(WidgetSize.SIZE_4X1))
			x1 = true;

		if(theme == null)
		{
			// With no theme nothing is changed, so the views keep whatever styling they had
			// before.
			Log.e(LOG_TAG, "WRONG THEME ID: " + state.theme);
		}
		else
		{
			// NOKIA is not used on 4x1; the state object itself is switched to TRANSPARENT before
			// any background is set, so later reads of state.theme see the replacement.
			if(x1 && theme == Theme.NOKIA)
			{
				state.theme = Theme.TRANSPARENT.getId();
				theme = Theme.TRANSPARENT;
			}

			// Must run before either setter, since each one sets only its own pieces; without
			// this, switching from a nine-piece to a single-piece theme would leave the old
			// corners showing.
			clearBackground(remoteView);
			
			if(widgetType.equals(WidgetSize.SIZE_LOCK_SCREEN))
			{
				setBackground(remoteView, theme.getLockScreenBackground());
			}
			else
			{
				// The two-piece neon layout only shows the extra bottom piece; the rest of the
				// neon background is not set here.
				if (theme == Theme.NEON_GRADIENT && state.getButtonsPosition() == State.ButtonsPosition.BOTTOM && !x1)
				{
					setNeonGradientTwoPieceBackground(remoteView);
				}
				else
				{
					setBackground(remoteView, theme.getBackground());
				}
			}

			// Must be set before setX1TabBackground, clearX1TabBackground and
			// setX1InactiveTabBackground, which all call res.getIdentifier.
			res = mContext.getResources();

			// Stays empty for non-4x1 sizes, so the colour loop below does nothing there.
			int[] widgetText = new int[] {};
			
			if(x1)
			{
				if (state.getText_size() == 0)
					widgetText = widgetTextViews23_x1;
				else
					widgetText = widgetTextViews23_x1_large;
			}
			
			tabres_all = theme.getTabResources();
			
			int color = theme.getTextColor();
			for (int i=0; i<widgetText.length; i++)
			{
				// In landscape the plugin name keeps its current colour; every other listed view
				// gets the theme colour.
				if(!landMode || widgetText[i] != R.id.plugin_name_x1)
					remoteView.setTextColor(widgetText[i], color);
			}
			
			remoteView.setViewVisibility(R.id.loading_square_ref, View.GONE);
		
			if(x1)
			{
				int vDelimResId = theme.getX1VerticalDelim();
				int hDelimResId = theme.getX1HorizontalDelim();
				
				remoteView.setViewVisibility(R.id.list_view_text_square, View.VISIBLE);
				// Tabs are split by vertical delimiters: 3 tabs set vdelim1 and vdelim2, 2 tabs
				// only vdelim1, 1 tab neither.
				int numberOfTabs = state.getShowTabs().length;
				if(numberOfTabs >= 2) remoteView.setImageViewResource(R.id.vdelim1, vDelimResId);
				if(numberOfTabs == 3) remoteView.setImageViewResource(R.id.vdelim2, vDelimResId);
				
				remoteView.setImageViewResource(R.id.row_delim_0, hDelimResId);
				remoteView.setImageViewResource(R.id.row_delim_1, hDelimResId);
				// The third row delimiter sits between rows 2 and 3, which only exist in the
				// small-text layout.
				if (state.getText_size() == 0) remoteView.setImageViewResource(R.id.row_delim_2, hDelimResId);
				
				// In landscape the active tab's background is cleared to transparent rather than
				// highlighted.
				if(!landMode) setX1TabBackground(mContext, remoteView, state, theme);
				else clearX1TabBackground(mContext, remoteView, state.getWidgetViewMode());
				
				int[] inactiveTabBackground = theme.getX1InactiveTabBackground();

				if(inactiveTabBackground != null)
					setX1InactiveTabBackground(mContext, remoteView, state, inactiveTabBackground);
			}
			else
			{
				int resid = theme.getSettingsIcon();
				remoteView.setImageViewResource(R.id.settings, resid);

				// The tab resource table is indexed by the buttons position id; within a row,
				// index 0 is the off tab, 2 the top tab and 3 the bottom tab.
				int[] tabres = theme.getTabResources()[state.getButtonsPosition().getId()];

				switch (state.getButtonsPosition()) {
				case BOTTOM:
					// RemoteViews.addView appends, so each container is emptied first; without it,
					// every refresh would stack another clock or tab layout.
					remoteView.removeAllViews(R.id.clock_square_background);
					RemoteViews clock = new RemoteViews(
							mContext.getPackageName(),
							theme.getClockSquareBottomLayout());
					remoteView.addView(R.id.clock_square_background, clock);
					
					remoteView.removeAllViews(R.id.tabs_bottom_container);
					RemoteViews tabsBottom = new RemoteViews(
							mContext.getPackageName(),
							theme.getTabsContainerBottomLayout());
					remoteView.addView(R.id.tabs_bottom_container, tabsBottom);
					
					remoteView.setInt(R.id.tab_bottom, "setBackgroundResource",
							tabres[3]);
					remoteView.setInt(R.id.tab_off, "setBackgroundResource",
							tabres[0]);
					remoteView.setInt(R.id.tab_top, "setBackgroundResource",
							tabres[2]);
					
					break;
				case RIGHT:
					remoteView.removeAllViews(R.id.clock_square_background);
					RemoteViews clockR = new RemoteViews(
							mContext.getPackageName(),
							theme.getClockSquareRightLayout());
					remoteView.addView(R.id.clock_square_background, clockR);

					remoteView.removeAllViews(R.id.tabs_left_right_container);
					RemoteViews tabsRight = new RemoteViews(
							mContext.getPackageName(),
							theme.getTabsContainerRightLayout());
					remoteView.addView(R.id.tabs_left_right_container, tabsRight);
					
					remoteView.setInt(R.id.tabr_bottom, "setBackgroundResource",
							tabres[3]);

					remoteView.setInt(R.id.tabr_off, "setBackgroundResource",
							tabres[0]);
					remoteView.setInt(R.id.tabr_top, "setBackgroundResource",
							tabres[2]);

					break;
				case LEFT:
					remoteView.removeAllViews(R.id.clock_square_background);
					RemoteViews clockL = new RemoteViews(
							mContext.getPackageName(),
							theme.getClockSquareLeftLayout());
					remoteView.addView(R.id.clock_square_background, clockL);

					remoteView.removeAllViews(R.id.tabs_left_right_container);
					RemoteViews tabsLeft = new RemoteViews(
							mContext.getPackageName(),
							theme.getTabsContainerLeftLayout());
					remoteView.addView(R.id.tabs_left_right_container, tabsLeft);
					
					remoteView.setInt(R.id.tabl_bottom, "setBackgroundResource",
							tabres[3]);
					remoteView.setInt(R.id.tabl_off, "setBackgroundResource",
							tabres[0]);
					remoteView.setInt(R.id.tabl_top, "setBackgroundResource",
							tabres[2]);
					break;

				default:
					break;

				}
				
				int moreIconResId = theme.getMoreIcon(state.getButtonsPosition(), mContext);
				remoteView.setImageViewResource(R.id.openFullPluginsList, moreIconResId);
				
			}
		}
	}


	/**
	 * Sets the active tab's view, found by the name "tab_" plus its index, to transparent.
	 */
	private void clearX1TabBackground(Context mContext, RemoteViews remoteView, int activeTab)
	{
		int tabBackgroundRes = res.getIdentifier("tab_" + activeTab, "id", mContext.getPackageName());
		remoteView.setInt(tabBackgroundRes, "setBackgroundResource", android.R.color.transparent);
	}
	
	
	// sets the background of every tab except the active one
	private void setX1InactiveTabBackground(Context mContext, RemoteViews remoteView, State state, int[] inactiveTabBackground)
	{
		// Tab count comes from the shown-tabs array and the active index from the widget view
		// mode.
		int tabCount = state.getShowTabs().length;
		int activeTab = state.getWidgetViewMode();
		int backgroundResId;

		for (int i = 0; i < tabCount; i++)
		{
			// Example: 3 tabs with tab 1 active gives tab_0 the left piece [0] and tab_2 the right
			// piece [2], while tab 1 is untouched. With a single tab at index 0 active, nothing is
			// set.
			if (i != activeTab)
			{
				// position of the tab
				if (i == 0) backgroundResId = inactiveTabBackground[0];
				// last tab
				else if (i == tabCount - 1) backgroundResId = inactiveTabBackground[2];
				else backgroundResId = inactiveTabBackground[1];

				int tabResId = res.getIdentifier("tab_" + i, "id", mContext.getPackageName());
				remoteView.setInt(tabResId, "setBackgroundResource", backgroundResId);
			}
		}
	}
	

	/**
	 * Highlights only the active tab, choosing the piece by its position so the rounded corners
	 * fall on the outer edges.
	 */
	private void setX1TabBackground(Context mContext, RemoteViews remoteView, State state, Theme theme)
	{
		int[] tabBackgrounds = theme.getX1TabBackground();

		int tabCount = state.getShowTabs().length;
		int activeTab = state.getWidgetViewMode();

		// Index 3 is the fully rounded piece and is used only when one tab is shown; it always
		// goes on tab_0, whatever the view mode.
		int tabBackground = tabBackgrounds[3];

		if(tabCount == 1) // 1 tab, rounded corners
		{
			remoteView.setInt(R.id.tab_0, "setBackgroundResource", tabBackground);
		}
		else
		{
			// Example: 3 tabs with active tab 2 picks [2]; active tab 1 picks [1]. Index 0 is
			// tested first, so with 2 tabs tab 0 gets [0] and tab 1 gets [2].
			if (activeTab == 0) // leftmost tab, left rounded corners
				tabBackground = tabBackgrounds[0];
			else if (activeTab == tabCount - 1) // rightmost tab, right rounded corners
				tabBackground = tabBackgrounds[2];
			else  // middle tab, without round corners
				tabBackground = tabBackgrounds[1];

			int tabBackgroundRes = res.getIdentifier("tab_" + activeTab, "id", mContext.getPackageName());
			remoteView.setInt(tabBackgroundRes, "setBackgroundResource", tabBackground);
		}
	}


	private void setNeonGradientTwoPieceBackground(RemoteViews remoteView)
	{
		remoteView.setViewVisibility(R.id.main_square_neon_gradient_tab_bottom, View.VISIBLE);
	}


	/**
	 * Hides the neon bottom piece and makes all ten background pieces transparent, so
	 * setBackground starts from a blank slate.
	 */
	private void clearBackground(RemoteViews remoteView)
	{
		remoteView.setViewVisibility(R.id.main_square_neon_gradient_tab_bottom, View.GONE);
		remoteView.setInt(R.id.iv_square_all, "setBackgroundResource", android.R.color.transparent);
		remoteView.setInt(R.id.iv_top_left, "setBackgroundResource", android.R.color.transparent);
		remoteView.setInt(R.id.iv_top_right, "setBackgroundResource", android.R.color.transparent);
		remoteView.setInt(R.id.iv_bottom_left, "setBackgroundResource", android.R.color.transparent);
		remoteView.setInt(R.id.iv_bottom_right, "setBackgroundResource", android.R.color.transparent);
		remoteView.setInt(R.id.iv_bottom_center, "setBackgroundResource", android.R.color.transparent);
		remoteView.setInt(R.id.iv_middle_center, "setBackgroundResource", android.R.color.transparent);
		remoteView.setInt(R.id.iv_top_center, "setBackgroundResource", android.R.color.transparent);
		remoteView.setInt(R.id.iv_middle_left, "setBackgroundResource", android.R.color.transparent);
		remoteView.setInt(R.id.iv_middle_right, "setBackgroundResource", android.R.color.transparent);
	}

	
	private void setBackground(RemoteViews remoteView, WidgetBackground widgetBackground)
	{
		// A nine-piece background sets the four corners one by one and gives the five edge and
		// centre pieces the same main texture; a single-piece one fills only iv_square_all. For
		// any other type nothing is set and the pieces stay transparent.
		switch (widgetBackground.type)
		{
		case NINE_PIECE:
			remoteView.setInt(R.id.iv_top_left, "setBackgroundResource", widgetBackground.cornerLeftTop);
			remoteView.setInt(R.id.iv_top_right, "setBackgroundResource", widgetBackground.cornerRightTop);
			remoteView.setInt(R.id.iv_bottom_left, "setBackgroundResource", widgetBackground.cornerLeftBottom);
			remoteView.setInt(R.id.iv_bottom_right, "setBackgroundResource", widgetBackground.cornerRightBottom);
			remoteView.setInt(R.id.iv_bottom_center, "setBackgroundResource", widgetBackground.mainTexture);
			remoteView.setInt(R.id.iv_middle_center, "setBackgroundResource", widgetBackground.mainTexture);
			remoteView.setInt(R.id.iv_top_center, "setBackgroundResource", widgetBackground.mainTexture);
			remoteView.setInt(R.id.iv_middle_left, "setBackgroundResource", widgetBackground.mainTexture);
			remoteView.setInt(R.id.iv_middle_right, "setBackgroundResource", widgetBackground.mainTexture);
			break;
		case SINGLE_PIECE:
			remoteView.setInt(R.id.iv_square_all, "setBackgroundResource", widgetBackground.mainTexture);
			break;
		}
	}

	/**
	 * Gives each separator used by the given weather layout the theme's horizontal or vertical
	 * image; separators that layout does not use are left unchanged.
	 */
	public void setWeatherSeparators(Context mContext, RemoteViews weatherView, WeatherLayout weatherLayout, Theme theme)
	{	
		int horizontalSeparator = theme.getWeatherHorizontalSeparator();
		int verticalSeparator = theme.getWeatherVerticalSeparator();
		// Read from the current configuration, so the SMALL_TODAY choice follows the device
		// orientation at the time of the call.
		int orientation = mContext.getResources().getConfiguration().orientation;
		
		switch (weatherLayout) 
		{
		case FULL:
		case NO_WEEKEND:
			weatherView.setInt(R.id.separator_weather_square_main_horizontal_top, "setBackgroundResource", horizontalSeparator);
			weatherView.setInt(R.id.separator_weather_square_main_horizontal_bottom, "setBackgroundResource", horizontalSeparator);
			weatherView.setInt(R.id.separator_horizontal_0, "setBackgroundResource", horizontalSeparator);
			weatherView.setInt(R.id.separator_horizontal_1, "setBackgroundResource", horizontalSeparator);
			break;
		// Like FULL, but without the second horizontal separator.
		case NO_FORECAST_SIDE:
			weatherView.setInt(R.id.separator_weather_square_main_horizontal_top, "setBackgroundResource", horizontalSeparator);
			weatherView.setInt(R.id.separator_weather_square_main_horizontal_bottom, "setBackgroundResource", horizontalSeparator);			
			weatherView.setInt(R.id.separator_horizontal_0, "setBackgroundResource", horizontalSeparator);
			break;
		case NO_FORECAST:
			weatherView.setInt(R.id.separator_vertical_0, "setBackgroundResource", verticalSeparator);
			break;
		case SMALL_TODAY:
			// In landscape the small layout uses the vertical separator plus a single horizontal
			// one; in portrait it uses the same set as FULL.
			if(orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				weatherView.setInt(R.id.separator_vertical_0, "setBackgroundResource", verticalSeparator);
				weatherView.setInt(R.id.separator_horizontal_0, "setBackgroundResource", horizontalSeparator);
				weatherView.setInt(R.id.separator_weather_square_main_horizontal_top, "setBackgroundResource", horizontalSeparator);
				weatherView.setInt(R.id.separator_weather_square_main_horizontal_bottom, "setBackgroundResource", horizontalSeparator);
			}
			else
			{
				weatherView.setInt(R.id.separator_weather_square_main_horizontal_top, "setBackgroundResource", horizontalSeparator);
				weatherView.setInt(R.id.separator_weather_square_main_horizontal_bottom, "setBackgroundResource", horizontalSeparator);			
				weatherView.setInt(R.id.separator_horizontal_0, "setBackgroundResource", horizontalSeparator);
				weatherView.setInt(R.id.separator_horizontal_1, "setBackgroundResource", horizontalSeparator);
			}
			break;

		default:
			break;
		}
	}

	public void setWeatherClockCorrection(RemoteViews remoteView, Theme theme, State state)
	{
		// Indexes 0, 1 and 2 of arrColors are the clock, current-temperature and forecast
		// containers, in that order.
		remoteView.setInt(R.id.weather_clock_container, "setBackgroundResource", theme.getWeatherBackground().arrColors[0]);
		remoteView.setInt(R.id.weather_current_container, "setBackgroundResource", theme.getWeatherBackground().arrColors[1]);
		remoteView.setInt(R.id.weather_forecast_container, "setBackgroundResource", theme.getWeatherBackground().arrColors[2]);
		
		remoteView.setViewVisibility(R.id.separator_weather_square_main_horizontal_top, ( theme.needTopSeparator() ? View.VISIBLE : View.GONE));
		// The bottom separator shows only when the buttons are not at the bottom and the theme
		// asks for it.
		remoteView.setViewVisibility(R.id.separator_weather_square_main_horizontal_bottom, (state.getButtonsPosition() != State.ButtonsPosition.BOTTOM && theme.needBottomLeftRightSeparator() ? View.VISIBLE : View.GONE));
		
	
		remoteView.setViewVisibility(R.id.weatherCurrentTempMargin, (!theme.needWeatherCurrentTempLayoutMargin() ? View.GONE : View.VISIBLE));
	
	}
}
