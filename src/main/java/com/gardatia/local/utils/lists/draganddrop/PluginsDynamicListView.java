/*
 * Adds only a measure override to DynamicListView; dragging works as in the parent.
 */
package com.gardatia.local.utils.lists.draganddrop;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The drag-reorder list of a widget's tabs. It shows all its rows; the configuration page around
 * it does the scrolling.
 */
public class PluginsDynamicListView extends DynamicListView {

    public PluginsDynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The large AT_MOST height lets the list measure to the full height of its rows instead of
        // the height the parent offers.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
