/*
 * Draws today's day of month onto a theme's calendar launcher icon and returns it as a bitmap. The
 * constructor maps a Theme to a base drawable, a fallback preview drawable and one of two ways of
 * drawing the digits. build() decodes a mutable copy of the base icon and reads the current day.
 * It then hands the canvas to drawGraphicFontDate, which stamps per-digit drawables, or to
 * drawTextFontDate, which draws the number as text with a Paint. If drawing throws, the preview
 * drawable is returned instead, undecorated.
 */
package com.gardatia.theme;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.gardatia.R;

import java.util.Calendar;

class CalendarIcon {

	/**
	 * GRAPHIC themes compose the day from separate digit drawables named by digitPrefix; TEXT
	 * themes render the number with a typeface and colour.
	 */
	private enum FontType {
		TEXT, GRAPHIC
	}

	private final int icon;
	private final int previewIcon;
	private final String digitPrefix;
	private final FontType fontType;

	/**
	 * Used only for GRAPHIC themes: the scales multiply each digit bitmap's size, the gap is a
	 * fraction of the first digit's scaled width, and the vertical margin is a fraction of canvas
	 * height giving the digits' top edge.
	 */
	private float mGraphicScaleHeight;
	private float mGraphicScaleWidth;
	private float mGraphicDigitWidthGap;
	private float mGraphicDigitVerticalMargin;

	/**
	 * Used only for TEXT themes; koefTextSize is multiplied by the canvas width to get the text
	 * size.
	 */
	private float koefTextSize;
	private Typeface fontTypeFace;
	private int fontColor;

	private boolean isCalendarPressed;

	CalendarIcon(Theme theme, boolean isCalendarPressed) {
		switch (theme) {
			case BLACK:
			case TRANSPARENT:
			case WHITE:
				icon = R.drawable.theme_default_ic_calendar;
				previewIcon = R.drawable.calendar_icon_preview;
				digitPrefix = "";
				fontType = FontType.TEXT;
				koefTextSize = 0.65f;
				fontTypeFace = Typeface.DEFAULT_BOLD;
				fontColor = Color.BLACK;
				this.isCalendarPressed = false;
				break;

			case SKETCH_BLACK:
				icon = R.drawable.theme_sketch_black_ic_calendar;
				previewIcon = R.drawable.theme_sketch_black_ic_calendar_preview;
				digitPrefix = "theme_sketch_black_";
				fontType = FontType.GRAPHIC;
				mGraphicScaleHeight = 0.8f;
				mGraphicScaleWidth = 0.8f;
				mGraphicDigitWidthGap = 0.06f;
				mGraphicDigitVerticalMargin = 0.4f;
				this.isCalendarPressed = false;
				break;
			case SKETCH_COLOR:
				icon = R.drawable.theme_sketch_color_ic_calendar;
				previewIcon = R.drawable.theme_sketch_color_ic_calendar_preview;
				digitPrefix = "theme_sketch_color_";
				fontType = FontType.GRAPHIC;
				mGraphicScaleHeight = 0.8f;
				mGraphicScaleWidth = 0.8f;
				mGraphicDigitWidthGap = 0.06f;
				mGraphicDigitVerticalMargin = 0.4f;
				this.isCalendarPressed = false;
				break;
			case NOKIA:
				icon = R.drawable.theme_nokia_ic_calendar;
				previewIcon = R.drawable.nokia_ic_calendar_preview;
				digitPrefix = "theme_nokia_";
				fontType = FontType.GRAPHIC;
				mGraphicScaleHeight = 1.5f;
				mGraphicScaleWidth = 1.5f;
				mGraphicDigitWidthGap = 0.2f;
				mGraphicDigitVerticalMargin = 0.4f;
				this.isCalendarPressed = false;
				break;
			case NEON_PURPLE:
			case NEON_GREEN:
			case NEON_GRADIENT:
				icon = R.drawable.theme_neon_ic_calendar;
				previewIcon = R.drawable.theme_neon_gradient_ic_calendar_preview;
				digitPrefix = "";
				fontType = FontType.TEXT;
				koefTextSize = 0.65f;
				fontTypeFace = Typeface.DEFAULT_BOLD;
				fontColor = 0xffff00ff;
				this.isCalendarPressed = false;
				break;
			case MATERIAL:
				this.isCalendarPressed = isCalendarPressed;
				// The pressed Material artwork is used only when the theme allows pressed icons
				// and the caller asked for the pressed state.
				if(theme.needUsePressedIcons() && isCalendarPressed) {
					icon = R.drawable.theme_material_ic_calendar_pressed;
					previewIcon = R.drawable.theme_material_ic_calendar_pressed_preview;
				} else {
					icon = R.drawable.theme_material_ic_calendar;
					previewIcon = R.drawable.theme_material_ic_calendar_preview;
				}
				digitPrefix = "theme_material_";
				fontType = FontType.GRAPHIC;
				mGraphicScaleHeight = 0.4f;
				mGraphicScaleWidth = 0.4f;
				mGraphicDigitWidthGap = 0.04f;
				mGraphicDigitVerticalMargin = 0.4f;
				break;
			// Any theme without a case fails here, so build never runs with unset drawables.
			default:
				throw new IllegalStateException("Theme plugin calendar icon not found, theme: " + theme);
		}
	}

	Bitmap build(Context context) {
		Resources res = context.getResources();
		Bitmap bmp = BitmapFactory.decodeResource(res, icon).copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(bmp);
		// The day is read when build is called, so the icon shows the date at build time and must
		// be rebuilt to change.
		int dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

		try {
			if (fontType == FontType.GRAPHIC) {
				drawGraphicFontDate(canvas, dayOfMonth, context);
			} else if (fontType == FontType.TEXT) {
				drawTextFontDate(canvas, dayOfMonth);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while drawing digits, for example a digit drawable that cannot be
			// decoded, falls back to the plain preview icon.
			bmp = BitmapFactory.decodeResource(res, previewIcon).copy(Bitmap.Config.ARGB_8888, true);
		}

		return bmp;
	}

	private void drawGraphicFontDate(Canvas canvas, int dayOfMonth, Context context) {
		Paint paint = new Paint();

		Resources res = context.getResources();

		// Days 1 to 9 have a zero tens digit and are drawn as one centred digit, e.g. day 7 loads
		// digitPrefix + "calendar_7".
		if ((dayOfMonth / 10) == 0) {
			// Draw single digit
			Bitmap firstNumberBitmap = BitmapFactory.decodeResource(res,
					res.getIdentifier(digitPrefix
									+ "calendar_"
									+ dayOfMonth,
							"drawable", context
									.getPackageName())).copy(
					Bitmap.Config.ARGB_4444, true);
			// Example: a 50x60 digit with NOKIA's 1.5 scale becomes 75x90; the int casts truncate
			// fractional pixels.
			firstNumberBitmap = Bitmap.createScaledBitmap(
					firstNumberBitmap, (int) (firstNumberBitmap
							.getWidth() * mGraphicScaleWidth),
					(int) (firstNumberBitmap.getHeight() * mGraphicScaleHeight),
					true);
			// Centred horizontally; the top edge sits at mGraphicDigitVerticalMargin of the
			// height, e.g. 0.4 * 192 = 76.8.
			canvas.drawBitmap(firstNumberBitmap, (canvas.getWidth() - firstNumberBitmap.getWidth()) / 2,
					canvas.getHeight() * mGraphicDigitVerticalMargin, paint);
		} else {
			// Draw two digits
			Bitmap firstNumberBitmap = BitmapFactory.decodeResource(res,
					res.getIdentifier(digitPrefix + "calendar_" + dayOfMonth / 10, "drawable", context.getPackageName())).copy(Bitmap.Config.ARGB_4444, true);
			firstNumberBitmap = Bitmap.createScaledBitmap(firstNumberBitmap,
					(int) (firstNumberBitmap.getWidth() * mGraphicScaleWidth),
					(int) (firstNumberBitmap.getHeight() * mGraphicScaleHeight),
					true);

			Bitmap secondNumberBitmap = BitmapFactory.decodeResource(res,
					res.getIdentifier(digitPrefix + "calendar_" + dayOfMonth % 10, "drawable", context.getPackageName())).copy(Bitmap.Config.ARGB_4444, true);
			secondNumberBitmap = Bitmap.createScaledBitmap(secondNumberBitmap,
					(int) (secondNumberBitmap.getWidth() * mGraphicScaleWidth),
					(int) (secondNumberBitmap.getHeight() * mGraphicScaleHeight),
					true);

			// Draw numbers
			float gapNumber = firstNumberBitmap.getWidth() * mGraphicDigitWidthGap;
			// Centres the pair plus gap: with a 192-wide canvas and two 40-wide digits, gap = 40 *
			// 0.06 = 2.4, so leftIndent = (192 - 82.4) / 2 = 54.8.
			float leftIndent = (canvas.getWidth() - (firstNumberBitmap.getWidth() + secondNumberBitmap.getWidth() + gapNumber)) / 2;
			canvas.drawBitmap(firstNumberBitmap, leftIndent, canvas.getHeight() * mGraphicDigitVerticalMargin, paint);
			// The second digit starts after the first digit's width plus the gap.
			canvas.drawBitmap(secondNumberBitmap, firstNumberBitmap.getWidth() + leftIndent + gapNumber, canvas.getHeight() * mGraphicDigitVerticalMargin, paint);
		}
	}

	private void drawTextFontDate(Canvas canvas, int dayOfMonth) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);

		// Text size scales with the icon, e.g. 0.65 * 192 = 124.8 px.
		paint.setTextSize(koefTextSize * canvas.getWidth());
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(fontTypeFace);
		paint.setColor(fontColor);

		// x positions use int division, so a 192-wide canvas starts two-digit days at 27 and
		// single-digit days at 64; the baseline is 192 * 17 / 20 = 163.
		if (dayOfMonth / 10 != 0) {
			canvas.drawText(String.valueOf(dayOfMonth), canvas.getWidth() / 7, canvas.getHeight() * 17 / 20, paint);
		} else {
			canvas.drawText(String.valueOf(dayOfMonth), canvas.getWidth() / 3, canvas.getHeight() * 17 / 20, paint);
		}
	}
}
