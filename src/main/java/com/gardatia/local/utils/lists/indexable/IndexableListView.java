/*
 * Draws the section labels over the list after the rows and takes touches in the right-hand strip;
 * both split the view height evenly among the adapter's sections. Without a SectionIndexer
 * adapter, nothing is drawn and every touch goes to ListView.
 */
package com.gardatia.local.utils.lists.indexable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * ListView with an index bar along its right edge: one letter per section of the
 * SectionIndexer adapter. Touching a letter jumps to the first row of that section.
 */
public class IndexableListView extends ListView {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mBarWidth;

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Bar width and text size are given in dp and scaled by the display density.
        mBarWidth = 24 * density;
        mPaint.setColor(Color.GRAY);
        mPaint.setTextSize(12 * density);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    private Object[] getSections() {
        return getAdapter() instanceof SectionIndexer ? ((SectionIndexer) getAdapter()).getSections() : new Object[0];
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Object[] sections = getSections();
        // max keeps the divisor at least 1 when there are no sections.
        float cell = (float) getHeight() / Math.max(sections.length, 1);
        for (int i = 0; i < sections.length; i++) {
            // Each label is centred in its cell: with height 600 and 3 sections, a cell is 200 and
            // the second label's baseline sits at 200 + (200 + text size) / 2.
            canvas.drawText(String.valueOf(sections[i]), getWidth() - mBarWidth / 2, cell * i + (cell + mPaint.getTextSize()) / 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Object[] sections = getSections();
        if (sections.length > 0 && ev.getX() >= getWidth() - mBarWidth) {
            // Touch y maps to section y * n / height, clamped to 0..n-1; with height 600 and 3
            // sections, y 450 gives 2.25, which truncates to section 2.
            int section = Math.max(0, Math.min(sections.length - 1, (int) (ev.getY() * sections.length / getHeight())));
            setSelection(((SectionIndexer) getAdapter()).getPositionForSection(section));
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
