/*
 * Draws the current time as four digit bitmaps and a separator onto a theme's clock launcher icon.
 * The constructor picks the base drawable, a digit resource prefix and one of several tables of
 * placement divisors. build() reads hour and minute from one Calendar instance and places each
 * digit at widthBitmap / dstWidthN across and heightBitmap / dstHeight down, scaled to a fixed
 * fraction of the icon. Decoded digits are kept in mUsedNumbers, keyed by digit value, so the same
 * map is shared across build calls on one instance. If drawing throws, the undecorated base icon
 * is returned.
 */
package com.gardatia.theme;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.gardatia.R;

import java.util.Calendar;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
final class ClockIcon {

	// Icon marcro dispositions
	private static final float mHeightMarginMaterial = 3.7f;
	/**
	 * Divisors of the icon height giving the top edge of every digit, e.g. 192 / 2.8 = 68.57 for
	 * the regular themes.
	 */
	private static final float mHeightMarginRegular = 2.8f;
	private static final float mHeightMarginNokia = 2.9f;
	private static final float mHeightMarginSketch = 2.78f;
	private static final String LOG_TAG = ClockIcon.class.getSimpleName();
	// Positions: digit1, digit2, digit3, digit4, separator
	private static final float [] mPositionArrayRegular = {9.3f, 3.5f, 1.95f, 1.42f, 2.54f};
	/**
	 * Scale pairs are {height divisor, width divisor}: with {4, 6} a 192x192 icon gets digits 32
	 * wide and 48 tall.
	 */
	private static final int [] mScaleArrayRegular = {4, 6};
	/**
	 * Position divisors in the same order as the regular array: digit x = widthBitmap / value, so
	 * larger values sit further left.
	 */
	private static final float [] mSizeArrayNokia = {5.35f, 2.95f, 1.82f, 1.4f, 2.25f};
	private static final int [] mScaleArrayNokia = {5, 9};
	private static final float [] mSizeArraySketch = {4.1f,	2.75f,	1.87f, 1.55f, 2.2f};
	private static final int [] mScaleArraySketch = {6, 8};
	private static final float [] mSizeArrayMaterial = {8f,	3.7f,	1.9f, 1.49f, 2.56f};
	private static final int [] mScaleArrayMaterial = {4, 6};

	private final int icon;
	private final String digitPrefix;
	/**
	 * Copied from the chosen position array; each is a divisor of the icon width, e.g. 192 / 9.3 =
	 * 20.6 for the first regular digit.
	 */
	private final float dstWidth1;
	private final float dstWidth2;
	private final float dstWidth3;
	private final float dstWidth4;
	private final float dstWidthSeparator;
	private final float dstHeight;
	private final int heightScale;
	private final int widthScale;

	/**
	 * Selects the "untitled" digit drawables when true and the "gray" ones when false; only
	 * MATERIAL takes the caller's value, every other theme forces true.
	 */
	private boolean isClockPressed;

	// Need for cache
	private HashMap<Integer, Bitmap> mUsedNumbers = new HashMap<Integer, Bitmap>(
			4);

	ClockIcon(Theme theme, boolean isClockPressed) {
		int[] scaleArray;
		float[] sizeArray;

		switch (theme) {
			case BLACK:
			case TRANSPARENT:
			case WHITE:
				icon = R.drawable.theme_default_ic_clock;
				digitPrefix = "";
				sizeArray = mPositionArrayRegular;
				scaleArray = mScaleArrayRegular;
				dstHeight = mHeightMarginRegular;

				this.isClockPressed = true;
				break;

			case SKETCH_BLACK:
				icon = R.drawable.theme_sketch_black_ic_clock;
				digitPrefix = "theme_sketch_black_";
				sizeArray = mSizeArraySketch;
				scaleArray = mScaleArraySketch;
				dstHeight = mHeightMarginSketch;
				this.isClockPressed = true;

				break;
			case SKETCH_COLOR:
				icon = R.drawable.theme_sketch_color_ic_clock;
				digitPrefix = "theme_sketch_color_";
				sizeArray = mSizeArraySketch;
				scaleArray = mScaleArraySketch;
				dstHeight = mHeightMarginSketch;
				this.isClockPressed = true;

				break;
			case NOKIA:
				icon = R.drawable.theme_nokia_ic_clock;
				digitPrefix = "theme_nokia_";
				sizeArray = mSizeArrayNokia;
				scaleArray = mScaleArrayNokia;
				dstHeight = mHeightMarginNokia;
				this.isClockPressed = true;

				break;

			case NEON_GRADIENT:
			case NEON_GREEN:
			case NEON_PURPLE:
				icon = R.drawable.theme_neon_ic_clock;
				digitPrefix = "";
				sizeArray = mPositionArrayRegular;
				scaleArray = mScaleArrayRegular;
				dstHeight = mHeightMarginRegular;
				this.isClockPressed = true;
				break;

			case MATERIAL:
				this.isClockPressed = isClockPressed;
				// The pressed Material clock face is used only when the theme allows pressed icons
				// and the caller asked for the pressed state.
				icon = theme.needUsePressedIcons() && isClockPressed ? R.drawable.theme_material_ic_clock_pressed : R.drawable.theme_material_ic_clock;
				digitPrefix = "theme_material_";
				sizeArray = mSizeArrayMaterial;
				scaleArray = mScaleArrayMaterial;
				dstHeight = mHeightMarginMaterial;
				break;
			default:
				throw new IllegalStateException("Theme plugin clock icon not found, theme: " + theme);

		}

		// Unpacking here keeps the final fields assigned once, after the switch has chosen the
		// tables.
		dstWidth1 = sizeArray[0];
		dstWidth2 = sizeArray[1];
		dstWidth3 = sizeArray[2];
		dstWidth4 = sizeArray[3];
		dstWidthSeparator = sizeArray[4];
		heightScale = scaleArray[0];
		widthScale = scaleArray[1];
	}

	Bitmap build(Context context) {
		String resourcesNumberName;
		Resources res = context.getResources();
		Bitmap clockIcon = BitmapFactory.decodeResource(res, icon)
				.copy(Bitmap.Config.ARGB_8888, true);

		Paint paint = new Paint();
		Canvas canvas = new Canvas(clockIcon);

		int heightBitmap = clockIcon.getHeight();
		int widthBitmap = clockIcon.getWidth();
		String packageName = context.getPackageName();

		int tmp, tmpDate;
		Bitmap tmpBmp;

		Calendar calendar = Calendar.getInstance();
		// HOUR_OF_DAY runs 0 to 23, so the tens digit is 0, 1 or 2 and is always drawn, e.g. 9
		// o'clock shows "0" then "9".
		tmpDate = calendar.get(Calendar.HOUR_OF_DAY);

		try {
			tmp = tmpDate / 10;

			if(isClockPressed) {
				// Digit drawables are named prefix + style + digit, e.g. "theme_nokia_untitled"
				// followed by 2 for the digit 2.
				resourcesNumberName = digitPrefix + "untitled" + tmp;
			} else {
				resourcesNumberName = digitPrefix + "gray" + tmp;
			}
			tmpBmp = BitmapFactory.decodeResource(res,
					res.getIdentifier(resourcesNumberName, "drawable", packageName)).copy(Bitmap.Config.ARGB_8888, true);
			// Example for a 192x192 regular icon: a 32x48 digit drawn at x = 192 / 9.3 = 20.6, y =
			// 192 / 2.8 = 68.6.
			canvas.drawBitmap(Bitmap.createScaledBitmap(tmpBmp, widthBitmap
							/ widthScale,
					heightBitmap / heightScale, true), widthBitmap / dstWidth1,
					heightBitmap / dstHeight, paint);
			// The tens-of-hour digit is always decoded fresh and then stored, overwriting any
			// cached bitmap for that value.
			mUsedNumbers.put(tmp, tmpBmp);

			tmp = tmpDate % 10;
			if (!mUsedNumbers.containsKey(tmp)) {
				if(isClockPressed) {
					resourcesNumberName = digitPrefix + "untitled" + tmp;
				} else {
					resourcesNumberName = digitPrefix + "gray" + tmp;
				}
				tmpBmp = BitmapFactory.decodeResource(
						res,
						res.getIdentifier(resourcesNumberName, "drawable", packageName)).copy(Bitmap.Config.ARGB_8888, true);
				mUsedNumbers.put(tmp, tmpBmp);
			}
			canvas.drawBitmap(Bitmap.createScaledBitmap(tmpBmp, widthBitmap
							/ widthScale,
					heightBitmap / heightScale, true), widthBitmap / dstWidth2,
					heightBitmap / dstHeight, paint);

			// The minutes come from the same Calendar instance as the hour, so both are one clock
			// read.
			tmpDate = calendar.get(Calendar.MINUTE);
			Log.d(LOG_TAG, "buildClockIcon minute: " + tmpDate);

			// Minute tens digit is 0 to 5; it is decoded only if that value is not already in the
			// cache.
			tmp = tmpDate / 10;
			Log.d(LOG_TAG, "buildClockIcon third number: " + tmp);

			if (!mUsedNumbers.containsKey(tmp)) {
				if(isClockPressed) {
					resourcesNumberName = digitPrefix + "untitled" + tmp;
				} else {
					resourcesNumberName = digitPrefix + "gray" + tmp;
				}

				tmpBmp = BitmapFactory.decodeResource(
						res,
						res.getIdentifier(resourcesNumberName, "drawable", packageName)).copy(Bitmap.Config.ARGB_8888, true);
				mUsedNumbers.put(tmp, tmpBmp);
			} else {
				tmpBmp = mUsedNumbers.get(tmp);
			}
			canvas.drawBitmap(Bitmap.createScaledBitmap(tmpBmp, widthBitmap
							/ widthScale,
					heightBitmap / heightScale, true), widthBitmap / dstWidth3,
					heightBitmap / dstHeight, paint);

			// Minute units digit, looked up in the cache the same way before decoding.
			tmp = tmpDate % 10;
			Log.d(LOG_TAG, "buildClockIcon fourth number: " + tmp);

			if (!mUsedNumbers.containsKey(tmp)) {
				if(isClockPressed) {
					resourcesNumberName = digitPrefix + "untitled" + tmp;
				} else {
					resourcesNumberName = digitPrefix + "gray" + tmp;
				}

				tmpBmp = BitmapFactory.decodeResource(
						res,
						res.getIdentifier(resourcesNumberName, "drawable", packageName)).copy(Bitmap.Config.ARGB_8888, true);
				mUsedNumbers.put(tmp, tmpBmp);
			} else {
				tmpBmp = mUsedNumbers.get(tmp);
			}
			// The separator resource name is chosen here, but it is decoded and drawn only after
			// the fourth digit.
			if(isClockPressed) {
				resourcesNumberName = digitPrefix + "untitled01";
			} else {
				resourcesNumberName = digitPrefix + "gray01";
			}

			canvas.drawBitmap(Bitmap.createScaledBitmap(tmpBmp, widthBitmap
							/ widthScale,
					heightBitmap / heightScale, true), widthBitmap / dstWidth4,
					heightBitmap / dstHeight, paint);

			Bitmap tmpBmp_colon = BitmapFactory.decodeResource(
					res,
					res.getIdentifier(resourcesNumberName, "drawable", packageName)).copy(Bitmap.Config.ARGB_8888, true);

			// The separator uses the same digit scale and height, at x = widthBitmap /
			// dstWidthSeparator, e.g. 192 / 2.54 = 75.6 for the regular themes.
			canvas.drawBitmap(Bitmap.createScaledBitmap(tmpBmp_colon, widthBitmap
							/ widthScale,
					heightBitmap / heightScale, true),
					widthBitmap / dstWidthSeparator,
					heightBitmap / dstHeight, paint);
			return clockIcon;
		} catch (Exception e) {
			e.printStackTrace();
			// On any exception the canvas drawing is discarded and the base icon is decoded again,
			// this time as ARGB_4444.
			clockIcon = BitmapFactory.decodeResource(res, icon).copy(
					Bitmap.Config.ARGB_4444, true);
		}
		return clockIcon;
	}
}
