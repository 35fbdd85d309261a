/*
 * Lists the supported widget layouts as cell width, cell height and a description string resource,
 * and maps a cell span back to one of them.
 */
package com.gardatia.local.utils;

import com.gardatia.R;

public enum WidgetSize {
	
	SIZE_4X3		(4, 3, R.string.widget_size_4x3),
	SIZE_3X3		(3, 3, R.string.widget_size_3x3),
	SIZE_4X2		(4, 2, R.string.widget_size_4x2),
	SIZE_3X2		(3, 2, R.string.widget_size_3x2),
	/**
	 * Shares its dimensions and description with SIZE_4X2, so only identity tells the two apart.
	 */
	SIZE_LOCK_SCREEN(4, 2, R.string.widget_size_4x2),
	SIZE_4X1		(4, 1, 0);

	int mCellsWidth;
	
	int mCellsHeight;
	
	int mDescriptionResId; 
	
	
	public int getCellsWidth() {
		return mCellsWidth;
	}

	public int getCellsHeight() {
		return mCellsHeight;
	}

	public int getDescriptionResId() {
		return mDescriptionResId;
	}

	WidgetSize(int cellsWidth, int cellsHeight, int descriptionResId) {
		this.mCellsWidth = cellsWidth;
		this.mCellsHeight = cellsHeight;
		this.mDescriptionResId = descriptionResId;
	}
	
	/**
	 * Only 3x3, 4x2 and 3x2 are matched; every other span, 4x1 included, falls back to SIZE_4X3.
	 */
	public static WidgetSize getWidgetSize(int spanX, int spanY) {
		if (spanX == 3 && spanY == 3)
         	return SIZE_3X3;
		else if (spanX == 4 && spanY == 2) {
			return SIZE_4X2;
		} else if (spanX == 3 && spanY == 2) {
			return SIZE_3X2;
		}
		return SIZE_4X3;
	}
}
