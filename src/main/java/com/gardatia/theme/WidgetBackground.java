/*
 * Describes a widget background either as a single texture or as a nine-piece set: a main texture
 * plus four corner drawables. Ready-made resource sets are provided for the black and color sketch
 * themes.
 */
package com.gardatia.theme;

import com.gardatia.R;

public class WidgetBackground
{
	public enum Type
	{
		NINE_PIECE,
		SINGLE_PIECE
	}

	// main texture, corner left top, right top, left bottom, right bottom
	static final int[] RES_IDS_SKETCH_BLACK =
	{
		R.drawable.square_main_sketch_black,
		R.drawable.theme_sketch_black_corner_left_top,
		R.drawable.theme_sketch_black_corner_right_top,
		R.drawable.theme_sketch_black_corner_left_bottom,
		R.drawable.theme_sketch_black_corner_right_bottom
	};

	static final int[] RES_IDS_SKETCH_COLOR =
	{
		R.drawable.square_main_sketch_color,
		R.drawable.theme_sketch_color_corner_left_top,
		R.drawable.theme_sketch_color_corner_right_top,
		R.drawable.theme_sketch_color_corner_left_bottom,
		R.drawable.theme_sketch_color_corner_right_bottom
	};

	public Type type;
	public int mainTexture;
	public int cornerLeftTop;
	public int cornerRightTop;
	public int cornerLeftBottom;
	public int cornerRightBottom;

	/**
	 * For a single piece, the corner fields stay 0.
	 */
	public WidgetBackground(int mainTextureRes)
	{
		type = Type.SINGLE_PIECE;
		mainTexture = mainTextureRes;
	}

	/**
	 * Needs at least five ids in the order of the resource arrays above; a shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public WidgetBackground(int[] resIds)
	{
		type = Type.NINE_PIECE;
		mainTexture = resIds[0];
		cornerLeftTop = resIds[1];
		cornerRightTop = resIds[2];
		cornerLeftBottom = resIds[3];
		cornerRightBottom = resIds[4];
	}
}
