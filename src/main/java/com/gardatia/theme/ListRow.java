/*
 * Works out, for one theme and one text alignment, which layout, drawable and color resources draw
 * a list row and its separator, plus the separator text color. Static four-slot arrays hold each
 * theme's separator triangle, background and line resources, in the slot order normal-left,
 * normal-right, large-left, large-right. The constructor's first switch picks the theme's arrays
 * and marker drawables. Its second switch then takes one slot from each array, along with the
 * matching row and separator layouts, and stores them in public final fields. An unlisted theme or
 * alignment throws IllegalStateException.
 */
package com.gardatia.theme;

import android.graphics.Color;

import com.gardatia.OfficeWidgetProvider;
import com.gardatia.R;

public class ListRow {
    /**
     * Each triangle array has exactly four entries in slot order 0 normal-left, 1 normal-right, 2
     * large-left, 3 large-right; the constructor's second switch indexes them by these positions,
     * so reordering entries swaps which alignment gets which drawable.
     */
    private static final int[] SEPARATOR_TRIANGLES_GRAY;
    private static final int[] SEPARATOR_TRIANGLES_BLACK;
    private static final int[] SEPARATOR_TRIANGLES_SKETCH_COLOR;
    private static final int[] SEPARATOR_TRIANGLES_SKETCH_BLACK;
    private static final int[] SEPARATOR_TRIANGLES_NEON_GRADIENT;
    private static final int[] SEPARATOR_TRIANGLES_NEON_GREEN;

    /**
     * Background arrays use the same slot order; the gray and black sets repeat one solid square
     * drawable in all four slots, while the two neon sets hold color resources instead of
     * drawables.
     */
    private static final int[] SEPARATOR_BG_GRAY;
    private static final int[] SEPARATOR_BG_BLACK;
    private static final int[] SEPARATOR_BG_SKETCH_COLOR;
    private static final int[] SEPARATOR_BG_SKETCH_BLACK;
    private static final int[] SEPARATOR_BG_NEON_GRADIENT;
    private static final int[] SEPARATOR_BG_NEON_GREEN;

    /**
     * Line arrays follow the same slot order; the sketch sets reuse the normal drawables for the
     * large slots, so slot 2 equals slot 0 and slot 3 equals slot 1.
     */
    private static final int[] SEPARATOR_LINE_GRAY;
    private static final int[] SEPARATOR_LINE_BLACK;
    private static final int[] SEPARATOR_LINE_SKETCH_COLOR;
    private static final int[] SEPARATOR_LINE_SKETCH_BLACK;
    private static final int[] SEPARATOR_LINE_NEON_GRADIENT;
    private static final int[] SEPARATOR_LINE_NEON_GREEN;

    static {
        SEPARATOR_TRIANGLES_GRAY = new int[] {R.drawable.theme_default_separator_triangle,
                R.drawable.theme_default_separator_triangle_right,
                R.drawable.theme_default_separator_triangle_large,
                R.drawable.theme_default_separator_triangle_right_large};
        SEPARATOR_TRIANGLES_BLACK = new int[] {R.drawable.theme_nokia_separator_triangle,
                R.drawable.theme_nokia_separator_triangle_right,
                R.drawable.theme_nokia_separator_triangle_large,
                R.drawable.theme_nokia_separator_triangle_right_large};
        SEPARATOR_TRIANGLES_SKETCH_COLOR = new int[] {R.drawable.theme_sketch_color_separator_triangle,
                R.drawable.theme_sketch_color_separator_triangle_right,
                R.drawable.theme_sketch_color_separator_triangle_large,
                R.drawable.theme_sketch_color_separator_triangle_right_large};
        SEPARATOR_TRIANGLES_SKETCH_BLACK = new int[] {R.drawable.theme_sketch_black_separator_triangle,
                R.drawable.theme_sketch_black_separator_triangle_right,
                R.drawable.theme_sketch_black_separator_triangle_large,
                R.drawable.theme_sketch_black_separator_triangle_right_large};
        SEPARATOR_TRIANGLES_NEON_GRADIENT = new int[] {R.drawable.theme_neon_gradient_separator_triangle,
                R.drawable.theme_neon_gradient_separator_triangle_right,
                R.drawable.theme_neon_gradient_separator_triangle_large,
                R.drawable.theme_neon_gradient_separator_triangle_right_large};
        SEPARATOR_TRIANGLES_NEON_GREEN = new int[] {R.drawable.theme_neon_green_separator_triangle,
                R.drawable.theme_neon_green_separator_triangle_right,
                R.drawable.theme_neon_green_separator_triangle_large,
                R.drawable.theme_neon_green_separator_triangle_right_large};

        SEPARATOR_BG_GRAY = new int[] {R.drawable.square_solid_gray, R.drawable.square_solid_gray,
                R.drawable.square_solid_gray, R.drawable.square_solid_gray};
        SEPARATOR_BG_BLACK = new int[] {R.drawable.square_solid_black, R.drawable.square_solid_black,
                R.drawable.square_solid_black, R.drawable.square_solid_black};
        SEPARATOR_BG_SKETCH_COLOR = new int[] {R.drawable.theme_sketch_color_separator,
                R.drawable.theme_sketch_color_separator_right,
                R.drawable.theme_sketch_color_separator_large,
                R.drawable.theme_sketch_color_separator_right_large};
        SEPARATOR_BG_SKETCH_BLACK = new int[] {R.drawable.theme_sketch_black_separator,
                R.drawable.theme_sketch_black_separator_right,
                R.drawable.theme_sketch_black_separator_large,
                R.drawable.theme_sketch_black_separator_right_large};
        // The neon gradient background holds the platform white color in every slot; the
        // constructor also assigns this array to NEON_PURPLE.
        SEPARATOR_BG_NEON_GRADIENT = new int[] {android.R.color.white, android.R.color.white,
                android.R.color.white, android.R.color.white};
        SEPARATOR_BG_NEON_GREEN = new int[] {R.color.neon_green_list_separator, R.color.neon_green_list_separator,
                R.color.neon_green_list_separator, R.color.neon_green_list_separator};

        SEPARATOR_LINE_GRAY = new int[] {R.drawable.square_solid_gray, R.drawable.square_solid_gray,
                R.drawable.square_solid_gray, R.drawable.square_solid_gray};
        SEPARATOR_LINE_BLACK = new int[] {R.drawable.square_solid_black, R.drawable.square_solid_black,
                R.drawable.square_solid_black, R.drawable.square_solid_black};
        SEPARATOR_LINE_SKETCH_COLOR = new int[] {R.drawable.theme_sketch_color_list_separator,
                R.drawable.theme_sketch_color_list_separator_right, R.drawable.theme_sketch_color_list_separator,
                R.drawable.theme_sketch_color_list_separator_right};
        SEPARATOR_LINE_SKETCH_BLACK = new int[] {R.drawable.theme_sketch_black_list_separator,
                R.drawable.theme_sketch_black_list_separator_right, R.drawable.theme_sketch_black_list_separator,
                R.drawable.theme_sketch_black_list_separator_right};
        // The neon line arrays are the same array objects as the neon background arrays, so for
        // these themes separatorLineId and separatorBgId always come out equal.
        SEPARATOR_LINE_NEON_GRADIENT = SEPARATOR_BG_NEON_GRADIENT;
        SEPARATOR_LINE_NEON_GREEN = SEPARATOR_BG_NEON_GREEN;
    }


    /**
     * Each of these six finals is assigned exactly once, in the alignment switch; Java's
     * definite-assignment rule forces every case there to set all six or throw.
     */
    public final int rowLayoutId;
    public final int separatorLayoutId;
    public final int separatorTriangleDrawableId;
    public final int separatorBgId;
    public final int separatorLineId;
    public final int greyCircleId;


    /**
     * Set by the theme switch and read by the alignment switch: the large mark goes to the LARGE_
     * cases and the small mark to the NORMAL_ cases.
     */
    private int grayCircleResIdSmall;
    private int grayCircleResIdLarge;

    /**
     * ARGB color int, set in every handled theme case; unlike the resource IDs it is public and
     * not final, so callers can change it after construction.
     */
    public int separatorTextColor;

    // INTRUMENTS FOR INIT RESOURCES FROM CONSTUCTOR
    private int[] separatorTriangles;
    /**
     * These hold references to the shared static arrays rather than copies, so writing into them
     * would alter the resources for every ListRow built with the same theme.
     */
    private int[] separatorBg;
    private int[] separatorLine;

    /**
     * Package-private; the theme switch must run first because the alignment switch indexes the
     * arrays it assigns. A null theme or textAlign throws NullPointerException from the enum
     * switch before any field is set.
     */
    ListRow(Theme theme, OfficeWidgetProvider.TextAlign textAlign) {
        switch (theme) {
            // These four themes share the gray separator set and the default text color and
            // markers from setCommonValues.
            case BLACK:
            case TRANSPARENT:
            case WHITE:
            case MATERIAL:
                separatorTriangles = SEPARATOR_TRIANGLES_GRAY;
                separatorBg = SEPARATOR_BG_GRAY;
                separatorLine = SEPARATOR_LINE_GRAY;
                setCommonValues();
                break;
            // NOKIA sets its text color and markers inline rather than calling setCommonValues;
            // the color is still white, but the markers are its own drawables.
            case NOKIA:
                separatorTriangles = SEPARATOR_TRIANGLES_BLACK;
                separatorBg = SEPARATOR_BG_BLACK;
                separatorLine = SEPARATOR_LINE_BLACK;
                separatorTextColor = Color.WHITE;
                grayCircleResIdLarge = R.drawable.theme_nokia_large_mark_listdata;
                grayCircleResIdSmall = R.drawable.theme_nokia_small_mark_listdata;
                break;
            case SKETCH_COLOR:
                separatorTriangles = SEPARATOR_TRIANGLES_SKETCH_COLOR;
                separatorBg = SEPARATOR_BG_SKETCH_COLOR;
                separatorLine = SEPARATOR_LINE_SKETCH_COLOR;
                setCommonValues();
                break;
            case SKETCH_BLACK:
                separatorTriangles = SEPARATOR_TRIANGLES_SKETCH_BLACK;
                separatorBg = SEPARATOR_BG_SKETCH_BLACK;
                separatorLine = SEPARATOR_LINE_SKETCH_BLACK;
                setCommonValues();
                break;
            case NEON_GRADIENT:
                separatorTriangles = SEPARATOR_TRIANGLES_NEON_GRADIENT;
                separatorBg = SEPARATOR_BG_NEON_GRADIENT;
                separatorLine = SEPARATOR_LINE_NEON_GRADIENT;
                separatorTextColor = Color.BLUE;
                grayCircleResIdLarge = R.drawable.theme_neon_gradient_large_mark_listdata;
                grayCircleResIdSmall = R.drawable.theme_neon_gradient_small_mark_listdata;
                break;
            // NEON_GREEN has its own separator arrays but borrows the neon gradient marker
            // drawables.
            case NEON_GREEN:
                separatorTriangles = SEPARATOR_TRIANGLES_NEON_GREEN;
                separatorBg = SEPARATOR_BG_NEON_GREEN;
                separatorLine = SEPARATOR_LINE_NEON_GREEN;

                separatorTextColor = Color.WHITE;
                grayCircleResIdLarge = R.drawable.theme_neon_gradient_large_mark_listdata;
                grayCircleResIdSmall = R.drawable.theme_neon_gradient_small_mark_listdata;
                break;
            // NEON_PURPLE reuses every neon gradient array and marker and differs only in text
            // color 0xFFFF00FF, which in ARGB is fully opaque red plus blue, i.e. magenta.
            case NEON_PURPLE:
                separatorTriangles = SEPARATOR_TRIANGLES_NEON_GRADIENT;
                separatorBg = SEPARATOR_BG_NEON_GRADIENT;
                separatorLine = SEPARATOR_LINE_NEON_GRADIENT;
                separatorTextColor = 0xFFFF00FF;
                grayCircleResIdLarge = R.drawable.theme_neon_gradient_large_mark_listdata;
                grayCircleResIdSmall = R.drawable.theme_neon_gradient_small_mark_listdata;
                break;
            // Any enum constant not listed above ends here; throwing keeps the arrays from staying
            // null, which would otherwise fail later with a NullPointerException at the indexing
            // below.
            default:
                throw new IllegalStateException("Theme separators not found, " +
                        "theme: " + theme);
        }

        // Maps alignment to slot: NORMAL_LEFT 0, NORMAL_RIGHT 1, LARGE_LEFT 2, LARGE_RIGHT 3. The
        // triangle, background and line IDs always come from the same slot.
        switch (textAlign) {
            case LARGE_LEFT:
                rowLayoutId = R.layout.list_element_row_large;
                separatorLayoutId = R.layout.list_element_separator_large;
                // Example: SKETCH_BLACK with LARGE_LEFT gives triangle
                // theme_sketch_black_separator_triangle_large, background
                // theme_sketch_black_separator_large, line theme_sketch_black_list_separator (slot
                // 2 repeats slot 0), and the default large mark.
                separatorTriangleDrawableId = separatorTriangles[2];
                separatorBgId = separatorBg[2];
                separatorLineId = separatorLine[2];

                greyCircleId = grayCircleResIdLarge;
                break;
            case LARGE_RIGHT:
                rowLayoutId = R.layout.list_element_row_right_large;
                separatorLayoutId = R.layout.list_element_separator_right_large;
                separatorTriangleDrawableId = separatorTriangles[3];
                separatorBgId = separatorBg[3];
                separatorLineId = separatorLine[3];
                greyCircleId = grayCircleResIdLarge;
                break;

            // Example: SKETCH_COLOR with NORMAL_RIGHT gives
            // theme_sketch_color_separator_triangle_right, theme_sketch_color_separator_right,
            // theme_sketch_color_list_separator_right and the default small mark.
            case NORMAL_RIGHT:
                rowLayoutId = R.layout.list_element_row_right;
                separatorLayoutId = R.layout.list_element_separator_right;
                separatorTriangleDrawableId = separatorTriangles[1];
                separatorBgId = separatorBg[1];
                separatorLineId = separatorLine[1];
                greyCircleId = grayCircleResIdSmall;
                break;

            case NORMAL_LEFT:
                rowLayoutId = R.layout.list_element_row;
                separatorLayoutId = R.layout.list_element_separator;
                separatorTriangleDrawableId = separatorTriangles[0];
                separatorBgId = separatorBg[0];
                separatorLineId = separatorLine[0];
                greyCircleId = grayCircleResIdSmall;
                break;
            // Any alignment constant not listed above ends here; throwing also satisfies definite
            // assignment of the final fields for this path.
            default:
                throw new IllegalStateException("Theme invalid text align for row, " +
                        "text align: " + textAlign);
        }
    }

    /**
     * Sets the white text color and the default markers shared by the gray and sketch themes; it
     * touches none of the array fields, so calling it before or after they are assigned within a
     * case gives the same result.
     */
    private void setCommonValues() {
        separatorTextColor = Color.WHITE;
        grayCircleResIdLarge = R.drawable.theme_default_large_mark_listdata;
        grayCircleResIdSmall = R.drawable.theme_default_small_mark_listdata;
    }
}
