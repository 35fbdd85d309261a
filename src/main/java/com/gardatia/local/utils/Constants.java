/*
 * Holds shared limits, timings, and preference and analytics keys used across the widget code;
 * only MAX_ROWS and PARAM_PLUGIN are mutable.
 */
package com.gardatia.local.utils;

import android.os.Build;

import java.util.Locale;

public final class Constants {	
	public static final int MAX_COUNT_UNREAD_MSG = 99;
	public static final int MAX_TAB_COUNT_HORIZONTAL_PORTRAIT = 6;
	public static final int MAX_TAB_COUNT_HORIZONTAL_LANDSCAPE = 8;
	public static final int MAX_TAB_COUNT_VERTICAL_PORTRAIT = 5;
	public static final int MAX_TAB_COUNT_VERTICAL_LANDSCAPE = 4;
	public static final int MAX_TAB_ON_LOCK_SCREEN = 8;
	public static final int MAX_TAB_BUTTONS = 12;
	public static final int MAX_ROWS_X1 = 4;
	/**
	 * Set once by the static block from the platform version: 17 rows below Jelly Bean, 30 from
	 * Jelly Bean on.
	 */
	public static int MAX_ROWS;
	static
	{
		if (Build.VERSION.SDK_INT < (Build.VERSION_CODES.JELLY_BEAN)) MAX_ROWS = 17; 
		else MAX_ROWS = 30; 
	}
	public static final int TEXT_SIZE_NORMAL = 0;
	public static final int TEXT_SIZE_LARGE = 1;
	public static final int THEME_CLOCK_REGULAR = 0;
	public static final int THEME_CLOCK_ELECTRON = 1;
	
	/**
	 * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
	 */
	public static final int UNREAD_TIME_POP3 = 60*60*1000; //3600000;
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, held as a long.
	 */
	public static final long STATISTICS_ALIVE_PING_INTERVAL = 24*60*60*1000;
	public static final int STATISTICS_ALIVE_PING_START_HOUR = 4;
	public static final String URL_GET_PURCHASE = "get_purchase.php";
	public static final String URL_GOOGLE_PURCHASE = "google_purchase.php";
	public static final int HTTP_RETRY_COUNT = 3;

	/**
	 * Compile-time true, so debug logging guarded by it, such as in CachedDataMulti, always runs.
	 */
	public final static boolean DEBUG = true;
	public final static String BASE_URL = "http://widget-backend.example/api/";
	public final static String EXTRA_INSTANCE_NUMBER = "instance_number";
	public final static class IconsMark
	{
		public final static String MARK_LISTDATA = "mark_listdata"; 
		public final static String MARK_LISTDATA_ACTIVE = "mark_listdata_active"; 
		public final static String ACTIVE_COLOR = "active_color"; 
		public final static String CALL_BACK_COLOR = "call_back_color"; 
		public final static String CALL_BACK_COLOR_ACTIVE = "call_back_color_active";
	}

	public final static class Contacts {
		public final static int DEFAULT_CONTACTS_COUNT = 15;
		public final static int MAX_CONTACTS_COUNT_FREE_MODE = 15;
	}

	public final static class Analytics {
		public static final String CATEGORY_NAME = "data_about_widget";
		public static final String EVENT_ALIVE_PING = "alive_ping";
		public static final String EVENT_CONFIG_SAVED = "config_saved";
		/**
		 * Custom dimension indexes passed to Fields.customDimension by AnalyticsUtils. Tab
		 * dimensions start at PARAM_PLUGIN and take at most PARAM_PLUGIN_MAX_COUNT slots, so they
		 * run from 5 to 10.
		 */
		public static final int PARAM_WIDGET_TYPE = 1;
		public static final int PARAM_LANGUAGE = 2;
		public static final int PARAM_THEME = 3;
		public static final int PARAM_ADVANCED_MODE = 4;
		public static int PARAM_PLUGIN = 5;
		public static final int PARAM_PLUGIN_MAX_COUNT = 6;
		public static final String PARAM_WIDGET_TYPE_X1 = "4x1";
		public static final String PARAM_WIDGET_TYPE_NORMAL = "normal";
		public static final String PARAM_PURCHASE_SUCCESS = "purchase_success";
		/**
		 * Has the same string value as PARAM_PURCHASE_SUCCESS, so both name the same map key.
		 */
		public final static String PARAM_PURCHASE_RESULT = "purchase_success";
		public static final String EVENT_PURCHASE_STARTED = "purchase_started";
		public final static String EVENT_PURCHASE_FINISHED = "purchase_finished";

		/**
		 * Reasons a purchase did not complete.
		 */
		public static enum PurchaseReason
		{
			CANCELLED, REJECTED
		}

	}

	/**
	 * Lists Chinese, Japanese, Korean, Turkish, Thai, Hindi and Arabic locales, some by language
	 * alone and some with a country.
	 */
	public static final Locale[] ARABIC_LOCALES = {
		Locale.CHINA,
		Locale.CHINESE,
		Locale.SIMPLIFIED_CHINESE,
		Locale.TAIWAN,
		Locale.TRADITIONAL_CHINESE,
		Locale.JAPAN,
		Locale.JAPANESE,
		Locale.KOREA,
		Locale.KOREAN,
		Locale.PRC,
		new Locale("tr","TR"),
			new Locale("tr"),
			new Locale("th"),
			new Locale("tr","TH"),
			new Locale("hi"),
			new Locale("hi","IN"),
			new Locale("ar"),
			new Locale("ar","EG"),
			new Locale("ar","IL")};
	public static final int NOKIA_INDICATOR_SCALE=7;

}
