/*
 * A long press records the pressed row as the drag position. While that position is set, touch
 * events bypass ListView. Each move over another row moves the item in mList to that row and
 * refreshes the adapter, and lifting or cancelling ends the drag. setContactList must be called
 * before a drag starts.
 */
package com.gardatia.local.utils.lists.draganddrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListView whose rows are reordered by long-press and drag. The dragged item moves through the
 * list given to setContactList, which must be the adapter's own list; the adapter keeps stable
 * ids, so the new order is what the adapter reports afterwards.
 */
public class DynamicListView extends ListView {

    private List<Object> mList;
    /**
     * INVALID_POSITION means no drag is in progress.
     */
    private int mDragPos = INVALID_POSITION;

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                mDragPos = position;
                // keeps a scrolling parent from taking over the drag
                getParent().requestDisallowInterceptTouchEvent(true);
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
    }

    @SuppressWarnings("unchecked")
    public void setContactList(ArrayList<?> list) {
        mList = (List<Object>) list;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragPos == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (pos != INVALID_POSITION && pos != mDragPos) {
                    // The item is removed and then inserted at the target index: dragging from 2
                    // to 5 moves the former rows 3 to 5 up by one and puts the item at 5.
                    mList.add(pos, mList.remove(mDragPos));
                    mDragPos = pos;
                    ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragPos = INVALID_POSITION;
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        // Every event during a drag is consumed, so the list neither scrolls nor clicks while
        // dragging.
        return true;
    }
}
