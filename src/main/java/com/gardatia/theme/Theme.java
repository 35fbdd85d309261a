/*
 * Maps each widget theme to the resources it draws with: drawable, layout, color and string ids,
 * resource-name suffixes and prefixes that other code joins into names, text colors, layout flags
 * and whether the theme is free. Most lookups are switches over this that list every constant, so
 * their IllegalStateException defaults fire only if a constant is added without a matching case.
 * Both backgrounds are built on first request and cached in fields of the constant itself, so
 * later calls on that theme return the same object. Icons, list rows and the NOKIA lock-screen
 * background are instead built fresh on each call.
 */
package com.gardatia.theme;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.gardatia.OfficeWidgetProvider;
import com.gardatia.R;
import com.gardatia.State;

import java.util.Arrays;

/**
 * Each constant carries an explicit id, and getInstance matches on that id rather than on
 * ordinal(), so reordering the constants does not change what a given id resolves to.
 */
public enum Theme {

	BLACK(0), 
	WHITE(1), 
	TRANSPARENT (2),
	NOKIA(3),
	SKETCH_COLOR(4),
	SKETCH_BLACK(5),
	NEON_GRADIENT(6),
	NEON_PURPLE(7),
	NEON_GREEN(8),
	MATERIAL(9);
	
	/**
	 * Number used to look the theme up again through getInstance; here the ids run 0 to 9 in
	 * declaration order.
	 */
	private final int id;
	
	Theme(int id){
		this.id = id;
	}
	
	/**
	 * Cache for getBackground; null until the first call. Because enum constants are single
	 * instances, the cached object is shared by every caller of this theme.
	 */
	private WidgetBackground mBackground;
	/**
	 * Cache for getWeatherBackground, filled on first use in the same way as mBackground.
	 */
	private WeatherBackground wBackground;
	
	/**
	 * Returns the cached background if one exists; otherwise it picks the theme's main square
	 * drawable, wraps it in a WidgetBackground, stores it and returns it. A constant added to the
	 * enum needs its own case here, since the default branch leaves the field unset.
	 */
	public WidgetBackground getBackground(){
		if (mBackground != null){
			return mBackground;
		}
		switch (this) {
		case WHITE:
			mBackground = new WidgetBackground(R.drawable.square_main);
			break;	
		case BLACK:
			mBackground = new WidgetBackground(R.drawable.square_main_black);
			break;	
		case TRANSPARENT:
			mBackground = new WidgetBackground(R.drawable.square_main_transparent);
			break;	
		case NOKIA:
			mBackground = new WidgetBackground(R.drawable.square_main_nokia);
			break;	
		case SKETCH_BLACK:
			// The two sketch themes use the array form of the constructor, passing a set of
			// resource ids instead of the single square drawable the other themes pass.
			mBackground = new WidgetBackground(WidgetBackground.RES_IDS_SKETCH_BLACK);
			break;	
		case SKETCH_COLOR:
			mBackground = new WidgetBackground(WidgetBackground.RES_IDS_SKETCH_COLOR);
			break;	
		case NEON_GRADIENT:
			mBackground = new WidgetBackground(R.drawable.square_main_neon_gradient);
			break;	
		case NEON_GREEN:
			mBackground = new WidgetBackground(R.drawable.square_main_neon_green);
			break;	
		case NEON_PURPLE:
			mBackground = new WidgetBackground(R.drawable.square_main_neon_purple);
			break;	
		case MATERIAL:
			mBackground = new WidgetBackground(R.drawable.square_main_material);
			break;	
		default:
			break;
		}
		// These debug lines read fields of mBackground, so they depend on the switch above having
		// assigned it.
		Log.d(LOG_TAG, "obtaining backGround: " + mBackground.type);
		Log.d(LOG_TAG, "obtaining theme: " + this);
		Log.d(LOG_TAG, "obtaining backgorund main texture resid: " + mBackground.mainTexture);
		if (mBackground == null){
			throw new IllegalArgumentException("Wrong theme enum, check getBackground() method");
		}
		return mBackground;
	}
	
	/**
	 * Lazily builds and caches the WeatherBackground in the same way as getBackground, choosing
	 * one of the RES_COLORS_* arrays per theme; each theme here has its own array.
	 */
	public WeatherBackground getWeatherBackground(){
		if (wBackground != null){
			return wBackground;
		}
		switch (this) {
		case WHITE:
			wBackground = new WeatherBackground(WeatherBackground.RES_COLORS_WHITE);
			break;	
		case BLACK:
			wBackground = new WeatherBackground(WeatherBackground.RES_COLORS_BLACK);
			break;	
		case TRANSPARENT:
			wBackground = new WeatherBackground(WeatherBackground.RES_COLORS_TRANSPARENT);
			break;	
		case NOKIA:
			wBackground = new WeatherBackground(WeatherBackground.RES_COLORS_NOKIA);
			break;	
		case SKETCH_BLACK:
			wBackground = new WeatherBackground(WeatherBackground.RES_COLORS_SKETCH_BLACK);
			break;	
		case SKETCH_COLOR:
			wBackground = new WeatherBackground(WeatherBackground.RES_COLORS_SKETCH_COLOR);
			break;	
		case NEON_GRADIENT:
			wBackground = new WeatherBackground(WeatherBackground.RES_COLORS_NEON_GRADIENT);
			break;	
		case NEON_GREEN:
			wBackground = new WeatherBackground(WeatherBackground.RES_COLORS_NEON_GREEN);
			break;	
		case NEON_PURPLE:
			wBackground = new WeatherBackground(WeatherBackground.RES_COLORS_NEON_PURPLE);
			break;	
		case MATERIAL:
			wBackground = new WeatherBackground(WeatherBackground.RES_COLORS_MATERIAL);
			break;	
		default:
			break;
		}
		
		Log.d(LOG_TAG, "obtaining theme: " + this);
		// Arrays.toString prints the chosen color array, so the log shows which color set was
		// selected.
		Log.d(LOG_TAG, "obtaining backgorund colors: " + Arrays.toString(wBackground.arrColors));
		if (wBackground == null){
			throw new IllegalArgumentException("Wrong colors, check getWeatherBackground() method");
		}
		return wBackground;
	}
	
	/**
	 * Linear search over values() comparing stored ids. An id with no match, such as 10 or -1,
	 * returns null, so callers must check the result before using it.
	 */
	public static Theme getInstance(int id){
		for (Theme theme : values()){
			if (theme.id == id){
				return theme;
			}
		}
		return null;
	}
	
	/*
	 * *********************************TABRESOURCES_X4*****************************************
	 * rows per buttons position (bottom, right, left): off, on, top mask, bottom mask
	 * */
	
	
	public static final int[][] tabres_all_material = {
		{R.drawable.transparent_1x1, R.drawable.transparent_1x1,R.drawable.transparent_1x1, R.drawable.transparent_1x1},
		{R.drawable.transparent_1x1, R.drawable.transparent_1x1,R.drawable.transparent_1x1, R.drawable.transparent_1x1},
		{R.drawable.transparent_1x1, R.drawable.transparent_1x1,R.drawable.transparent_1x1, R.drawable.transparent_1x1}
	};
	
	/**
	 * Each tab table has one row per buttons position in the order bottom, right, left, and four
	 * columns: off, on, top mask, bottom mask. For example tabres_all_white[1][1] is the
	 * right-position "on" texture. The material table above points every cell at the same
	 * transparent_1x1 drawable. NEON_PURPLE has no table of its own.
	 */
	public static final int[][] tabres_all_white = {
		{R.drawable.tabb_off_white, R.drawable.tabb_on_white,R.drawable.tabb_top_white, R.drawable.tabb_bottom_white},
		{R.drawable.tabr_off_white, R.drawable.tabr_on_white, R.drawable.tabr_top_white, R.drawable.tabr_bottom_white},
		{R.drawable.tabl_off_white, R.drawable.tabl_on_white, R.drawable.tabl_top_white, R.drawable.tabl_bottom_white}
	};
	
	public static final int[][] tabres_all_black = { 
		{R.drawable.tabb_off_black, R.drawable.tabb_on_black,R.drawable.tabb_top_black, R.drawable.tabb_bottom_black},
		{R.drawable.tabr_off_black, R.drawable.tabr_on_black, R.drawable.tabr_top_black, R.drawable.tabr_bottom_black},
		{R.drawable.tabl_off_black, R.drawable.tabl_on_black, R.drawable.tabl_top_black, R.drawable.tabl_bottom_black}
	};
	
	public static final int[][] tabres_all_transparent = {
		{R.drawable.tabb_off_transparent, R.drawable.tabb_on_transparent, R.drawable.tabb_top_transparent, R.drawable.tabb_bottom_transparent},
		{R.drawable.tabr_off_transparent,R.drawable.tabr_on_transparent, R.drawable.tabr_top_transparent, R.drawable.tabr_bottom_transparent},
		{R.drawable.tabl_off_transparent,R.drawable.tabl_on_transparent, R.drawable.tabl_top_transparent, R.drawable.tabl_bottom_transparent}
	};
	
	public static final int[][] tabres_all_nokia = {
		{R.drawable.tabb_off_nokia ,R.drawable.tabb_on_nokia, R.drawable.tabb_top_nokia, R.drawable.tabb_bottom_nokia},
		{R.drawable.tabr_off_nokia ,R.drawable.tabr_on_nokia, R.drawable.tabr_top_nokia, R.drawable.tabr_bottom_nokia},
		//left tab reuses the right tab masks
		{R.drawable.tabl_off_nokia ,R.drawable.tabl_on_nokia, R.drawable.tabr_top_nokia, R.drawable.tabr_bottom_nokia}
	};
	
	public static final int[][] tabres_all_sketch_color = {
		{R.drawable.tabb_off_sketch_color, R.drawable.tabb_on_sketch_color, R.drawable.tabb_top_sketch_color, R.drawable.tabb_bottom_sketch_color},
		{R.drawable.tabr_off_sketch_color, R.drawable.tabr_on_sketch_color, R.drawable.tabr_top_sketch_color, R.drawable.tabr_bottom_sketch_color},
		{R.drawable.tabl_off_sketch_color, R.drawable.tabl_on_sketch_color, R.drawable.tabl_top_sketch_color, R.drawable.tabl_bottom_sketch_color},
	};
	
	public static final int[][] tabres_all_sketch_black = {
		{R.drawable.tabb_off_sketch_black, R.drawable.tabb_on_sketch_black, R.drawable.tabb_top_sketch_black, R.drawable.tabb_bottom_sketch_black},
		{R.drawable.tabr_off_sketch_black, R.drawable.tabr_on_sketch_black, R.drawable.tabr_top_sketch_black, R.drawable.tabr_bottom_sketch_black},
		{R.drawable.tabl_off_sketch_black, R.drawable.tabl_on_sketch_black, R.drawable.tabl_top_sketch_black, R.drawable.tabl_bottom_sketch_black},
	};
	
	public static final int[][] tabres_all_neon_gradient = {
		{R.drawable.tabb_off_neon_gradient, R.drawable.tabb_on_neon_gradient, R.drawable.tabb_top_neon_gradient, R.drawable.tabb_bottom_neon_gradient},
		{R.drawable.tabr_off_neon_gradient, R.drawable.tabr_on_neon_gradient, R.drawable.tabr_top_neon_gradient, R.drawable.tabr_bottom_neon_gradient},
		{R.drawable.tabl_off_neon_gradient, R.drawable.tabl_on_neon_gradient, R.drawable.tabl_top_neon_gradient, R.drawable.tabl_bottom_neon_gradient},
	};
	
	public static final int[][] tabres_all_neon_green = {
		{R.drawable.tabb_off_neon_green, R.drawable.tabb_on_neon_green, R.drawable.tabb_top_neon_green, R.drawable.tabb_bottom_neon_green},
		{R.drawable.tabr_off_neon_green, R.drawable.tabr_on_neon_green, R.drawable.tabr_top_neon_green, R.drawable.tabr_bottom_neon_green},
		{R.drawable.tabl_off_neon_green, R.drawable.tabl_on_neon_green, R.drawable.tabl_top_neon_green, R.drawable.tabl_bottom_neon_green},
	};
	
	/**
	 * Picks the table for the theme passed in, not for this, which lets
	 * getBackgroundPluginsActivity fetch BLACK's table while running on TRANSPARENT. NEON_GREEN
	 * and NEON_PURPLE both fall through to tabres_all_neon_green.
	 */
	public int[][] getTabResources(Theme theme) {
		switch (theme) {
		case WHITE:return tabres_all_white;			
		case BLACK: return Theme.tabres_all_black;		
		case TRANSPARENT: return tabres_all_transparent;
		case NOKIA: return tabres_all_nokia;
		case SKETCH_COLOR: return tabres_all_sketch_color;
		case SKETCH_BLACK: return tabres_all_sketch_black;
		case NEON_GRADIENT: return tabres_all_neon_gradient;
		case NEON_GREEN: 
		case NEON_PURPLE:  return tabres_all_neon_green;
		case MATERIAL:  return tabres_all_material;
		default:throw new IllegalStateException("Tab resources for theme not found, theme: " + this);
		}
	}


	/**
	 * Shortcut for the common case of asking for this theme's own table.
	 */
	public int[][] getTabResources() {
		return getTabResources(this);
	}
	
	/**
	 * Only NOKIA has a separate lock-screen drawable, and it builds a new WidgetBackground on
	 * every call without caching it. Every other theme returns the same cached object that
	 * getBackground gives.
	 */
	public WidgetBackground getLockScreenBackground() {
		if (this.equals(NOKIA)){
			return new WidgetBackground(R.drawable.square_main_nokia_lock_screen);
		} else {
			return getBackground();
		}
	}
	
	/**
	 * Suffix appended to resource names for the single-row (x1) widget. WHITE adds nothing, so its
	 * names are the base names without a suffix.
	 */
	public String getX1ResSuffix(){
		switch (this) {
		case WHITE:return "";
		case BLACK: return "_black";
		case TRANSPARENT: return "_transparent";
		case NOKIA: return "_nokia";
		case SKETCH_COLOR: return "_sketch_color";
		case SKETCH_BLACK: return "_sketch_black";
		case NEON_GRADIENT: return "_neon_gradient";
		case NEON_GREEN: return "_neon_green";
		case NEON_PURPLE: return "_neon_purple";
		case MATERIAL: return "_material";
		default:
			throw new IllegalStateException("Theme main suffix not found, theme: " + this);
		}
	}
	
	/**
	 * Prefix for clock digit images. It differs from getWeatherDigitStylePrefix only for NOKIA,
	 * which gets "electron_" here but "regular_" for weather digits.
	 */
	public String getWeatherClockDigitStylePrefix(){
		switch (this) {
		case WHITE:
		case BLACK:
		case TRANSPARENT:
		case NEON_GRADIENT:
		case NEON_GREEN:
		case NEON_PURPLE:
		case MATERIAL: return "regular_";
		case NOKIA: return "electron_";
		case SKETCH_BLACK:
		case SKETCH_COLOR: return "sketch_";
		default: throw new IllegalStateException("Theme weather clock suffix not found, theme: " + this);
		}
	}

	/**
	 * Weather digits use just two styles: the sketch themes get "sketch_" and every other theme
	 * gets "regular_".
	 */
	public String getWeatherDigitStylePrefix() {
		switch (this) {
		case WHITE:
		case BLACK:
		case TRANSPARENT:
		case NEON_GRADIENT:
		case NEON_GREEN:
		case NEON_PURPLE: 
		case MATERIAL:
		case NOKIA: return "regular_";
		case SKETCH_COLOR: 
		case SKETCH_BLACK:
			return "sketch_";
		default: throw new IllegalStateException("Weather digit style for theme not found, theme: " + this);
		}
	}
	/**
	 * Differs from getTextColor for two themes: WHITE gets dark gray here instead of black, and
	 * MATERIAL gets white instead of black.
	 */
	public int getWeatherTextColor() {
		switch (this) {
		case WHITE: return Color.DKGRAY;
		case BLACK:
		case TRANSPARENT:
		case NEON_GRADIENT:
		case NEON_PURPLE: 
		case MATERIAL:
			return Color.WHITE;
		case NEON_GREEN: 
			return Color.BLUE;
		case NOKIA: 
		case SKETCH_BLACK:
		case SKETCH_COLOR:
			return Color.BLACK;
		default: throw new IllegalStateException("Theme weather text color not found, theme: " + this);
		}
	}
	
	/**
	 * Main text color as an ARGB int from android.graphics.Color. NEON_GREEN is the only theme
	 * whose text is blue.
	 */
	public int getTextColor() {
		switch (this) {
		case BLACK:
		case TRANSPARENT:
		case NEON_GRADIENT:
		case NEON_PURPLE: return Color.WHITE;
		case NEON_GREEN: return Color.BLUE;
		case NOKIA: 
		case WHITE:
		case SKETCH_BLACK:
		case SKETCH_COLOR:
		case MATERIAL:
			return Color.BLACK;
		default: throw new IllegalStateException("Theme main text color not found, theme: " + this);
		}
	}
	
	public WeatherIcons getWeatherIcons()  {
		return new WeatherIcons(this);
	}

	/**
	 * Gives the same mapping as getWeatherNegativeTextColorSuffix for every theme, so a change to
	 * one usually needs the same change in the other.
	 */
	public String getClockTextColorSuffix() {
		switch (this) {
		case BLACK:
		case TRANSPARENT:
		case NEON_GRADIENT:
		case NEON_PURPLE: 
		case MATERIAL:
			return "_white";
		case WHITE: return "_gray";
		case NEON_GREEN: return "_blue";
		case NOKIA: 
		case SKETCH_BLACK:
		case SKETCH_COLOR:
			return "_black";
		default: throw new IllegalStateException("Theme main text color suffix not found, theme: " + this);
		}
	}
	public String getWeatherNegativeTextColorSuffix() {
		switch (this) {
		case BLACK:
		case TRANSPARENT:
		case NEON_GRADIENT:
		case NEON_PURPLE: 
		case MATERIAL:
			return "_white";
		case WHITE: return "_gray";
		case NEON_GREEN: return "_blue";
		case NOKIA: 
		case SKETCH_BLACK:
		case SKETCH_COLOR:
			return "_black";
		default: throw new IllegalStateException("Theme main text color suffix not found, theme: " + this);
		}
	}
	/**
	 * Matches the negative suffix except for NEON_PURPLE, which gets "_yellow", and NEON_GREEN,
	 * which gets "_orange", so positive and negative values are drawn differently only in those
	 * two themes.
	 */
	public String getWeatherPositiveTextColorSuffix() {
		switch (this) {
		case BLACK:
		case TRANSPARENT:
		case NEON_GRADIENT:
		case MATERIAL:
			return "_white";
		case NEON_PURPLE: 
			return "_yellow";
		case WHITE: return "_gray";
		case NEON_GREEN: return "_orange";
		case NOKIA: 
		case SKETCH_BLACK:
		case SKETCH_COLOR:
			return "_black";
		default: throw new IllegalStateException("Theme main text color suffix not found, theme: " + this);
		}
	}

	/**
	 * Not the same as getClockTextColorSuffix: NOKIA gets "_white" here but "_black" there, and
	 * WHITE gets "_black" here but "_gray" there.
	 */
	public String getClockResSuffix() {
		switch (this) {
		case BLACK:
		case NOKIA: 
		case TRANSPARENT:
		case NEON_GRADIENT:
		case NEON_PURPLE: 
		case MATERIAL:
			return "_white";
		case WHITE:
		case SKETCH_BLACK:
		case SKETCH_COLOR:
			return "_black";
		case NEON_GREEN: 
			return "_blue";
		default: throw new IllegalStateException("Theme clock resource suffix not found, theme: " + this);
		}
	}
	
	/**
	 * Several plain and neon themes share the default settings icon. NEON_GRADIENT, MATERIAL,
	 * NOKIA and the sketch themes each have their own.
	 */
	public int getSettingsIcon() {
		switch (this) {
		case WHITE:
		case NEON_GREEN:
		case NEON_PURPLE:
		case BLACK:
		case TRANSPARENT: return R.drawable.theme_default_ic_settings;
		case SKETCH_BLACK: return R.drawable.theme_sketch_black_ic_settings;
		case SKETCH_COLOR: return R.drawable.theme_sketch_color_ic_settings;
		case NEON_GRADIENT: return R.drawable.theme_neon_gradient_ic_settings;
		case MATERIAL: return R.drawable.theme_material_ic_settings;
		case NOKIA: return R.drawable.nokia_ic_settings;
		default: throw new IllegalStateException("Theme settings icon not found, theme: " + this);
		}
	}
	
	/**
	 * Large settings icon. All three neon themes share the green version, and WHITE, BLACK and
	 * TRANSPARENT share the gray one.
	 */
	public int getBigSettingsIcon() {
		switch (this) {
		case WHITE:
		case BLACK:
		case TRANSPARENT: return R.drawable.theme_settings_big_gray;
		case SKETCH_BLACK: return R.drawable.theme_settings_big_sketch_black;
		case SKETCH_COLOR: return R.drawable.theme_settings_big_sketch;
		case NEON_GREEN: 
		case NEON_PURPLE: 
		case NEON_GRADIENT: return R.drawable.theme_settings_big_green;
		case MATERIAL: return R.drawable.theme_settings_big_material;
		case NOKIA: return R.drawable.theme_settings_big_nokia;
		default: throw new IllegalStateException("Theme settings icon not found, theme: " + this);
		}
	}
	
	/*
	 * Transparent theme uses the black tab texture
	 * as background for plugin lists
	 * */
	public int getBackgroundPluginsActivity(State widgetState) {
		// The buttons position id is used directly as the row index into a tab table. It therefore
		// has to be 0, 1 or 2, following the bottom, right, left row order, or the lookups below
		// throw ArrayIndexOutOfBoundsException.
		final int bp = widgetState.getButtonsPosition().getId();

		switch (this) {
		case TRANSPARENT: return getTabResources(Theme.BLACK)[bp][0];
		// The sketch, neon gradient and material themes use their main widget texture instead of a
		// tab texture. For the sketch themes this is the mainTexture field of the array-built
		// background.
		case SKETCH_COLOR: return getBackground().mainTexture;
		case SKETCH_BLACK: return getBackground().mainTexture;
		case NEON_GRADIENT: return getBackground().mainTexture;
		case MATERIAL: return getBackground().mainTexture;
		// The remaining themes (WHITE, BLACK, NOKIA, NEON_GREEN, NEON_PURPLE) use column 0, the
		// "off" tab texture for the current position, from their own table; NEON_PURPLE therefore
		// gets the neon green one.
		default: return getTabResources()[bp][0];
		}
	}


	/**
	 * Looks up the "more" icon by building its drawable name at runtime instead of using a
	 * compile-time R id. A rename of those drawables therefore breaks this lookup without any
	 * compile error.
	 */
	public int getMoreIcon(State.ButtonsPosition bp, Context context) {
		String bpSuffix = "";
		String tSuffix = "";
		final Resources res = context.getResources();
		
		switch (bp) {
		case BOTTOM:
			bpSuffix = "bottom";
			break;	
		case RIGHT:
			bpSuffix = "right";
			break;	
		case LEFT:
			bpSuffix = "left";
			break;	
		default:
			break;
		}
		
		switch (this) {
			case BLACK: tSuffix = "black"; break;
			case NOKIA: tSuffix = "nokia"; break;
			case SKETCH_BLACK: tSuffix = "sketch_black"; break;
			case SKETCH_COLOR: tSuffix = "sketch"; break;
			case TRANSPARENT: tSuffix = "transparent"; break;
			case WHITE: tSuffix = "gray"; break;
			// NEON_GRADIENT uses the "neon_transparent" name part rather than its own theme name.
			case NEON_GRADIENT: tSuffix = "neon_transparent"; break;
			case NEON_GREEN: tSuffix = "neon_green"; break;
			case NEON_PURPLE: tSuffix = "neon_purple"; break;
			case MATERIAL: tSuffix = "material"; break;
		default:
			break;
		}
		
		// For example WHITE with RIGHT gives "theme_gray_more_right", and MATERIAL with BOTTOM
		// gives "theme_material_more_bottom".
		String str = "theme_" + tSuffix + "_more_" + bpSuffix;
		// Resources.getIdentifier returns 0 when no drawable has that name, so a missing icon
		// shows up as a zero id rather than an exception.
		return res.getIdentifier(str, "drawable", context.getPackageName());
	}
	
	/**
	 * Each X1 tab background array holds, in order, the left, middle, right and single-tab
	 * drawables; getX1TabBackground documents that order.
	 */
	public final static int[] 
			X1_TAB_BACKGROUND_REGULAR = {
				R.drawable.tab_background_x1_left_regular,
				R.drawable.tab_background_x1_middle_regular,
				R.drawable.tab_background_x1_right_regular,
				R.drawable.tab_background_x1_all_regular
				},
			X1_TAB_BACKGROUND_NEON_GREEN = {
				R.drawable.tab_background_x1_left_neon_purple,
				R.drawable.tab_background_x1_middle_neon_purple,
				R.drawable.tab_background_x1_right_neon_purple,
				R.drawable.tab_background_x1_all_neon_purple
				},
			X1_TAB_BACKGROUND_SKETCH = {
				R.drawable.tab_background_x1_left_sketch,
				R.drawable.tab_background_x1_middle_sketch,
				R.drawable.tab_background_x1_right_sketch,
				R.drawable.tab_background_x1_all_sketch
				},
			/**
			 * Holds three entries (left, middle, right) with no single-tab entry, and its middle
			 * entry is a color resource rather than a drawable, so code using it has to accept
			 * either kind of id.
			 */
			X1_INACTIVE_TAB_BACKGROUND_NEON_GREEN = {
				R.drawable.theme_neon_green_x1_inactive_tab_background_left,
				R.color.neon_green_x1_inactive_background,
				R.drawable.theme_neon_green_x1_inactive_tab_background_right
				};
			
	/**
	 * First - left
	 * Second - middle
	 * Third - right
	 * Fourth - if only one tab
	 * */
	public int[] getX1TabBackground() {
		// Every theme except NEON_GREEN and the two sketch themes shares the regular set, MATERIAL
		// included.
		switch (this) {
		case BLACK:
		case NOKIA: 
		case TRANSPARENT:
		case WHITE: 
		case NEON_GRADIENT:
		case NEON_PURPLE: 
			return X1_TAB_BACKGROUND_REGULAR;
		case NEON_GREEN: 
			return X1_TAB_BACKGROUND_NEON_GREEN;
		case SKETCH_BLACK:
		case SKETCH_COLOR: 
			return X1_TAB_BACKGROUND_SKETCH;
		case MATERIAL:
			return X1_TAB_BACKGROUND_REGULAR;
		default:
			throw new IllegalStateException("Theme x1 tab background not found, theme: " + this);
	}
	}

	/**
	 * Returns inactive tab backgrounds only for themes that need them, otherwise null
	 * First - left
	 * Second - middle
	 * Third - right
	 * */
	public int[] getX1InactiveTabBackground() {
		// Only NEON_GREEN has inactive tab backgrounds; every other theme gets null, so callers
		// have to check for null before indexing the result.
		switch (this) {
			case NEON_GREEN: 
				return X1_INACTIVE_TAB_BACKGROUND_NEON_GREEN;
			default:
				return null;
		}
	}

	/**
	 * The neon themes return a color resource id while the others return drawables. NOKIA shares
	 * the transparent delimiter, and MATERIAL shares WHITE's plain one.
	 */
	public int getX1VerticalDelim() {
		switch (this) {
			case BLACK: return R.drawable.vdelim_black;
			case NOKIA: 
			case TRANSPARENT:return R.drawable.vdelim_transparent; // transparent
			case WHITE: 
			case MATERIAL: return R.drawable.vdelim;
			case SKETCH_COLOR: return R.drawable.vdelim_sketch_color;
			case SKETCH_BLACK: return R.drawable.vdelim_sketch_black;
			case NEON_GRADIENT: 
			case NEON_GREEN: 
			case NEON_PURPLE: return R.color.neon_green_x1_delimiters;

		default:
			throw new IllegalStateException("Theme x1 vertical delimiter not found, theme: " + this);
	}	
	}
	
	/**
	 * Same grouping as the vertical delimiter, except that the neon themes get a drawable here
	 * rather than a color.
	 */
	public int getX1HorizontalDelim() {
		switch (this) {
			case BLACK: return R.drawable.hdelim_black;
			case NOKIA: 
			case TRANSPARENT:return R.drawable.hdelim_transparent; // transparent
			case WHITE: 
			case MATERIAL: return R.drawable.hdelim;
			case SKETCH_COLOR: return R.drawable.hdelim_sketch_color;
			case SKETCH_BLACK: return R.drawable.hdelim_sketch_black;
			case NEON_GRADIENT: 
			case NEON_GREEN: 
			case NEON_PURPLE: return R.drawable.theme_neon_x1_hdelim;
			default:
				throw new IllegalStateException("Theme x1 horizontal delimiter not found, theme: " + this);
		}	
	}
	
	
	/**
	 * The four plain themes (BLACK, NOKIA, TRANSPARENT, WHITE) share a solid gray square. The neon
	 * themes return color resource ids, with NEON_PURPLE reusing the gradient color.
	 */
	public int getWeatherVerticalSeparator() {
		switch (this) {
		case BLACK:
		case NOKIA: 
		case TRANSPARENT:
		case WHITE: return R.drawable.square_solid_gray;
		case MATERIAL: return R.drawable.theme_material_square_solid_white;
		case SKETCH_COLOR: return R.drawable.theme_sketch_color_weather_separator_vertical;
		case SKETCH_BLACK: return R.drawable.theme_sketch_black_weather_separator_vertical;
		case NEON_GRADIENT: 
		case NEON_PURPLE: return R.color.neon_gradient_weather_separator;
		case NEON_GREEN: return R.color.neon_green_weather_separator;
		default:
			throw new IllegalStateException("Theme weather vertical separator not found, theme: " + this);
		}	
	}

	/**
	 * Follows the same grouping as getWeatherVerticalSeparator. Only the sketch themes have
	 * distinct horizontal and vertical drawables.
	 */
	public int getWeatherHorizontalSeparator() {
		switch (this) {
		case BLACK:
		case NOKIA: 
		case TRANSPARENT:
		case WHITE: return R.drawable.square_solid_gray;
		case MATERIAL: return R.drawable.theme_material_square_solid_white;
		case SKETCH_COLOR: return R.drawable.theme_sketch_color_weather_separator_horizontal;
		case SKETCH_BLACK: return R.drawable.theme_sketch_black_weather_separator_horizontal;
		case NEON_GRADIENT: 
		case NEON_PURPLE:
			return R.color.neon_gradient_weather_separator;
		case NEON_GREEN: return R.color.neon_green_weather_separator;
		default:
			throw new IllegalStateException("Theme weather horizontal not found, theme: " + this);
		}	
	}

	/**
	 * Exposes the value that getInstance matches on.
	 */
	public final int getId() {
		return id;
	}
	
	/**
	 * MATERIAL is the only theme that answers true.
	 */
	public boolean needTopSeparator() {
		switch (this) {
		case MATERIAL: return true;
		case BLACK:
		case NEON_GRADIENT: 
		case NEON_GREEN: 
		case NEON_PURPLE: 
		case NOKIA: 
		case TRANSPARENT:
		case WHITE: 
		case SKETCH_BLACK:
		case SKETCH_COLOR: return false;
		default:
			throw new IllegalStateException("Theme need top separator problem, theme: " + this);
		}	
	}

	/**
	 * Again only MATERIAL answers true. For every theme the result is the opposite of
	 * hideBottomAfterLeftRightSeparator, so the two flags have to be changed together.
	 */
	public boolean needBottomLeftRightSeparator() {
		switch (this) {
		case BLACK:
		case NEON_GRADIENT: 
		case NEON_GREEN: 
		case NEON_PURPLE: 
		case NOKIA: 
		case SKETCH_BLACK:
		case SKETCH_COLOR: 
		case TRANSPARENT:
		case WHITE: return false;
		case MATERIAL: return true;
		default:
			throw new IllegalStateException("Theme need bottom separator problem, theme: " + this);
		}	
	}
	/**
	 * Returns false only for MATERIAL; this is the inverse of needBottomLeftRightSeparator for
	 * every theme.
	 */
	public boolean hideBottomAfterLeftRightSeparator() {
		switch (this) {
		case BLACK:
		case NEON_GRADIENT: 
		case NEON_GREEN: 
		case NEON_PURPLE: 
		case NOKIA: 
		case SKETCH_BLACK:
		case SKETCH_COLOR: 
		case TRANSPARENT:
		case WHITE: return true;
		case MATERIAL: return false;
		default:
			throw new IllegalStateException("Theme need hide bottom separator after right and left problem, theme: " + this);
		}	
	}
	
	/**
	 * An extra margin around the current-temperature layout, which only MATERIAL asks for.
	 */
	public boolean needWeatherCurrentTempLayoutMargin() {
		switch (this) {
		case BLACK:
		case NEON_GRADIENT: 
		case NEON_GREEN: 
		case NEON_PURPLE: 
		case NOKIA: 
		case SKETCH_BLACK:
		case SKETCH_COLOR: 
		case TRANSPARENT:
		case WHITE: return false;
		case MATERIAL: return true;
		default:
			throw new IllegalStateException("Theme need top separator problem, theme: " + this);
		}	
	}

	
	/**
	 * Each call to obtainTypedArray creates a new TypedArray that the caller owns and has to
	 * recycle after use. The lint suppression is there because this method returns the array
	 * rather than recycling it itself.
	 */
	@SuppressLint("Recycle")
	public TypedArray getIconsArray(Resources res) {
		switch (this) {
			case BLACK:
			case TRANSPARENT:
			case WHITE: return res.obtainTypedArray(R.array.plugins_icons);
			case NOKIA: return res.obtainTypedArray(R.array.plugins_icons_nokia);
			case SKETCH_COLOR: return res.obtainTypedArray(R.array.plugins_icons_sketch_color);
			case SKETCH_BLACK: return res.obtainTypedArray(R.array.plugins_icons_sketch_black);
			case NEON_GRADIENT: 
			case NEON_GREEN: 
			case NEON_PURPLE: 
				return res.obtainTypedArray(R.array.plugins_icons_neon);
			case MATERIAL: return res.obtainTypedArray(R.array.plugins_icons_material);
			default:
				throw new IllegalStateException("Theme plugin icons not found, theme: " + this);
		}
	}
	
	/**
	 * Returns the same arrays as getIconsArray for every theme except MATERIAL, which gets its
	 * pressed set. This matches needUsePressedIcons, which is true only for MATERIAL.
	 */
	@SuppressLint("Recycle")
	public TypedArray getIconsArrayPressed(Resources res) {
		switch (this) {
		case BLACK:
		case TRANSPARENT:
		case WHITE: return res.obtainTypedArray(R.array.plugins_icons);
		case NOKIA: return res.obtainTypedArray(R.array.plugins_icons_nokia);
		case SKETCH_COLOR: return res.obtainTypedArray(R.array.plugins_icons_sketch_color);
		case SKETCH_BLACK: return res.obtainTypedArray(R.array.plugins_icons_sketch_black);
		case NEON_GRADIENT: 
		case NEON_GREEN: 
		case NEON_PURPLE: 
			return res.obtainTypedArray(R.array.plugins_icons_neon);
		case MATERIAL: return res.obtainTypedArray(R.array.plugins_icons_material_pressed);
		default:
			throw new IllegalStateException("Theme plugin icons pressed not found, theme: " + this);
		}
	}
	
	/**
	 * Only MATERIAL switches to pressed icons; for every other theme the pressed array is the same
	 * as the normal one anyway.
	 */
	public boolean needUsePressedIcons() {
		switch (this) {
			case BLACK:
			case NOKIA: 
			case SKETCH_COLOR: 
			case SKETCH_BLACK:
			case TRANSPARENT:
			case WHITE:
			case NEON_GRADIENT: 
			case NEON_GREEN:
			case NEON_PURPLE: return false;
			case MATERIAL: return true;
			default:
				throw new IllegalStateException("Theme needUsePressedIcons error, theme: " + this);
		}	
	}
	
	/**
	 * Builds a new ClockIcon on every call, so the bitmap is created again each time rather than
	 * cached like the backgrounds.
	 */
	public Bitmap getClockIcon(Context context, boolean isClockPressed) {
		return new ClockIcon(this, isClockPressed).build(context);
	}

	/**
	 * Builds a new CalendarIcon on every call, in the same way as getClockIcon.
	 */
	public Bitmap getCalendarIcon(Context context, boolean isCalendarPressed) {
		return new CalendarIcon(this, isCalendarPressed).build(context);
	}

	/**
	 * Creates a new ListRow for this theme and the given alignment on each call.
	 */
	public ListRow getListRow(OfficeWidgetProvider.TextAlign textAlign) {
		return new ListRow(this, textAlign);
	}

	/**
	 * A textSize of exactly 1 selects "large_"; any other value, including 0 or negative numbers,
	 * selects "small_". For example NOKIA with 1 gives "theme_nokia_large_". BLACK, TRANSPARENT
	 * and WHITE share the default prefix.
	 */
	public String getListDataIconPrefix(int textSize) {
		String ts = "";
		
		if (textSize == 1) {
			ts = "large_";
		} else {
			ts = "small_";
		}
		
		switch (this) {
			case BLACK: 
			case TRANSPARENT: 
			case WHITE: return "theme_default_" + ts;
			case NOKIA: return "theme_nokia_" + ts;
			case SKETCH_COLOR: return "theme_sketch_color_" + ts;
			case SKETCH_BLACK: return "theme_sketch_black_" + ts;
			case NEON_GRADIENT: return "theme_neon_gradient_" + ts;
			case NEON_GREEN: return "theme_neon_green_" + ts;
			case NEON_PURPLE: return "theme_neon_purple_" + ts;
			case MATERIAL: return "theme_material_" + ts;
			default:
				throw new IllegalStateException("Theme plugin icons not found, theme: " + this);
		}			
	}

	/**
	 * Returns two colors: index 0 is a background color chosen from the position, and index 1 is
	 * always white. Every theme reaches the same inner switch, so the theme does not affect the
	 * result.
	 */
	public int[] getContactTextViewColors(int position) {
		int[] res = new int[2];
		int color = Color.parseColor("#33B5E5");
		
		switch (this) {
		case BLACK:
		case NOKIA: 
		case SKETCH_COLOR: 
		case SKETCH_BLACK:
		case TRANSPARENT:
		case WHITE:
		case NEON_GRADIENT: 
		case NEON_GREEN:
		case NEON_PURPLE: 
		case MATERIAL: {
			// The color repeats every ten positions. For example position 13 gives 13 % 10 = 3,
			// which selects the fourth color. Positions 0, 10 and 20 land on the default, and so
			// do negative positions, because Java's % keeps the sign (-3 % 10 is -3).
			switch (position % 10) {
			case 1: color = Color.parseColor("#AA66CC"); break;
			case 2: color = Color.parseColor("#99CC00"); break;
			case 3: color = Color.parseColor("#FFBB33"); break;
			case 4: color = Color.parseColor("#FF4444"); break;
			case 5: color = Color.parseColor("#0099CC"); break;
			case 6: color = Color.parseColor("#9933CC"); break;
			case 7: color = Color.parseColor("#669900"); break;
			case 8: color = Color.parseColor("#FF8800"); break;
			case 9: color = Color.parseColor("#CC0000"); break;
			case 10: color = Color.parseColor("#00FF00"); break;
			default: color = Color.parseColor("#33B5E5"); break;
		}		
		break;
		}
		default:
		}	
		// The default color set before the switch remains only if the outer switch matches no
		// constant; the inner default assigns the same color.
		res[0] = color;
		res[1] = Color.WHITE;
		return res;
	}

	/**
	 * One preview image per theme, presumably shown wherever a theme is chosen; every constant
	 * needs its own case.
	 */
	public int getPreviewResId() {
		switch (this) {
		case BLACK: return R.drawable.theme_preview_black;
		case NOKIA: return R.drawable.theme_preview_nokia;
		case SKETCH_COLOR: return R.drawable.theme_preview_sketch_color;
		case SKETCH_BLACK: return R.drawable.theme_preview_sketch_black;
		case TRANSPARENT: return R.drawable.theme_preview_transparent;
		case WHITE: return R.drawable.theme_preview_white;
		case NEON_GRADIENT: return R.drawable.theme_preview_neon_gradient;
		case NEON_GREEN: return R.drawable.theme_preview_neon_green;
		case NEON_PURPLE: return R.drawable.theme_preview_neon_purple;
		case MATERIAL: return R.drawable.theme_preview_material;
		default:
			throw new IllegalStateException("Theme preview image not found, theme: " + this);
		}
	}

	/**
	 * String resource id for the theme's display name.
	 */
	public int getNameResId() {
		switch (this) {
		case BLACK: return R.string.theme_black;
		case NOKIA: return R.string.theme_nokia;
		case SKETCH_COLOR: return R.string.theme_sketch_color;
		case SKETCH_BLACK: return R.string.theme_sketch_black;
		case TRANSPARENT: return R.string.theme_transparent;
		case WHITE: return R.string.theme_white;
		case NEON_GRADIENT: return R.string.theme_neon_gradient;
		case NEON_GREEN: return R.string.theme_neon_green;
		case NEON_PURPLE: return R.string.theme_neon_purple;
		case MATERIAL: return R.string.theme_material;
		default:
			throw new IllegalStateException("Theme name resource not found, theme: " + this);
		}
	}

	/**
	 * Five themes answer true (BLACK, NOKIA, WHITE, NEON_GREEN, MATERIAL); the other five are not
	 * free.
	 */
	public boolean isFree() {
		switch (this) {
		case BLACK: 
		case NOKIA: 
		case WHITE: 
		case NEON_GREEN: 
		case MATERIAL: return true;
		case NEON_PURPLE: 
		case SKETCH_BLACK:
		case SKETCH_COLOR:
		case TRANSPARENT:
		case NEON_GRADIENT:
			return false;
			
		default:
			throw new IllegalStateException("Theme billing status not found, theme: " + this);
		}
	}
	
	/**
	 * Uses the same free and paid split as isFree for the x1 widget, so a theme that changes
	 * status in one usually needs the same change here.
	 */
	public boolean isFreeX1() {
		switch (this) {
		case NEON_GREEN: 
		case NOKIA: 
		case WHITE: 
		case BLACK: 
		case MATERIAL: return true;
		case NEON_PURPLE: 
		case SKETCH_BLACK:
		case SKETCH_COLOR:
		case TRANSPARENT:
		case NEON_GRADIENT:
			return false;		
		default:
			throw new IllegalStateException("Theme billing status for x1 widget not found, theme: " + this);
		}
	}
	
	/**
	 * Tag for the debug logging in getBackground and getWeatherBackground.
	 */
	private static final String LOG_TAG = Theme.class.getSimpleName();

	/**
	 * NOKIA is the only theme without an x1 layout.
	 */
	public boolean hasX1Layout() {
		switch (this) {
			case BLACK: 
			case SKETCH_BLACK: 
			case SKETCH_COLOR: 
			case TRANSPARENT: 
			case WHITE: 
			case NEON_GRADIENT:
			case NEON_GREEN:
			case NEON_PURPLE:
			case MATERIAL:
				return true;
			case NOKIA: return false;
			default:
				throw new IllegalStateException("Theme x1 layout not found, theme: " + this);
		}	
	}

	/**
	 * Only MATERIAL has its own left tab container layout; every other theme shares the default
	 * one.
	 */
	public int getTabsContainerLeftLayout() {
		switch (this) {
			case BLACK: 
			case NOKIA: 
			case SKETCH_BLACK:
			case SKETCH_COLOR: 
			case TRANSPARENT:
			case WHITE: 
			case NEON_GRADIENT:
			case NEON_GREEN:
			case NEON_PURPLE:
				return R.layout.tabs_line_vertical_left_default;
			case MATERIAL:
				return R.layout.tabs_line_vertical_left_material;
			default:
				throw new IllegalStateException("Theme tabs container layout left not found, theme: " + this);
		}
	}

	/**
	 * Right-side counterpart of getTabsContainerLeftLayout, with the same MATERIAL-only split.
	 */
	public int getTabsContainerRightLayout() {
		switch (this) {
			case BLACK: 
			case NOKIA: 
			case SKETCH_BLACK:
			case SKETCH_COLOR: 
			case TRANSPARENT:
			case WHITE:
			case NEON_GRADIENT:
			case NEON_GREEN:
			case NEON_PURPLE:
				return R.layout.tabs_line_vertical_right_default;
			case MATERIAL:
				return R.layout.tabs_line_vertical_right_material;
			default:
				throw new IllegalStateException("Theme tabs container layout right not found, theme: " + this);
		}
	}

	/**
	 * Bottom counterpart of the tab container layouts, again split only for MATERIAL.
	 */
	public int getTabsContainerBottomLayout() {
		switch (this) {
			case BLACK: 
			case NOKIA: 
			case SKETCH_BLACK:
			case SKETCH_COLOR: 
			case TRANSPARENT:
			case WHITE:
			case NEON_GRADIENT:
			case NEON_GREEN:
			case NEON_PURPLE:
				return R.layout.tabs_line_horizontal_default;
			case MATERIAL:
				return R.layout.tabs_line_horizontal_material;
			default:
				throw new IllegalStateException("Theme tabs container layout bottom not found, theme: " + this);
		}
	}
	
	/**
	 * Non-material themes use one default clock square layout for all three positions; MATERIAL
	 * has a separate layout for the left, right and bottom positions.
	 */
	public int getClockSquareLeftLayout() {
		switch (this) {
			case BLACK: 
			case NOKIA: 
			case SKETCH_BLACK:
			case SKETCH_COLOR: 
			case TRANSPARENT:
			case WHITE:
			case NEON_GRADIENT:
			case NEON_GREEN:
			case NEON_PURPLE:
				return R.layout.clock_square_background_layout_default;
			case MATERIAL:
				return R.layout.clock_square_background_layout_material_left;
			default:
				throw new IllegalStateException("Theme clock square background layout left not found, theme: " + this);
		}
	}

	/**
	 * Shares the same default layout as the left and bottom variants; only MATERIAL's right-side
	 * layout differs.
	 */
	public int getClockSquareRightLayout() {
		switch (this) {
			case BLACK: 
			case NOKIA: 
			case SKETCH_BLACK:
			case SKETCH_COLOR: 
			case TRANSPARENT:
			case WHITE:
			case NEON_GRADIENT:
			case NEON_GREEN:
			case NEON_PURPLE:
				return R.layout.clock_square_background_layout_default;
			case MATERIAL:
				return R.layout.clock_square_background_layout_material_right;
			default:
				throw new IllegalStateException("Theme clock square background layout right not found, theme: " + this);
		}
	}

	/**
	 * Completes the three per-position clock layouts; all of them return the same default for
	 * every theme except MATERIAL.
	 */
	public int getClockSquareBottomLayout() {
		switch (this) {
		case BLACK: 
		case NOKIA: 
		case SKETCH_BLACK:
		case SKETCH_COLOR: 
		case TRANSPARENT:
		case WHITE:
		case NEON_GRADIENT:
		case NEON_GREEN:
		case NEON_PURPLE:
			return R.layout.clock_square_background_layout_default;
		case MATERIAL:
			return R.layout.clock_square_background_layout_material_bottom;
		default:
			throw new IllegalStateException("Theme clock square background layout bottom not found, theme: " + this);
	}
    }
 }
