/*
 * Holds three colour resources for a theme's weather panel; every theme except MATERIAL points to
 * the same array of transparent colours.
 */
package com.gardatia.theme;

import com.gardatia.R;

public class WeatherBackground
{
	/**
	 * Shared by eight of the constants below, so a change to it, or to arrColors taken from it,
	 * affects all of those themes at once.
	 */
	static int[] transparent =
	{
		android.R.color.transparent,
		android.R.color.transparent,
		android.R.color.transparent
	};

	static final int[] RES_COLORS_BLACK = transparent;
	
	static final int[] RES_COLORS_WHITE = transparent;
	
	static final int[] RES_COLORS_TRANSPARENT = transparent;
	
	static final int[] RES_COLORS_NOKIA = transparent;
	
	static final int[] RES_COLORS_NEON_GRADIENT = transparent;
	
	static final int[] RES_COLORS_NEON_GREEN = transparent;
	
	static final int[] RES_COLORS_NEON_PURPLE = transparent;
	
	static final int[] RES_COLORS_SKETCH_COLOR = transparent;
	
	static final int[] RES_COLORS_SKETCH_BLACK = transparent;

	static final int[] RES_COLORS_MATERIAL = 
	{
		R.color.material_violet_dark,
		R.color.material_orange_dark,
		R.color.material_violet_light
	};


	public WeatherBackground(int[] resColorsId)
	{
		initializeResources(resColorsId);
	}

	// 0 - clock container
	// 1 - current temperature container
	// 2 - weather forecast container
	public int[] arrColors;
	
	private void initializeResources(int[] resources)
	{
		// Keeps the passed array itself, so later changes to the caller's array show up here.
		this.arrColors = resources;
	}
}
