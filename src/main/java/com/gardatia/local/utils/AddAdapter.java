/*
 * A list adapter over the public mItems list, which callers fill directly. Each row is a TextView
 * that shows the item's text with its image on the left, and it carries its ListItem as tag so a
 * click handler can read actionTag. The file also holds selected_app, a package and activity pair
 * with value equality.
 */
package com.gardatia.local.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardatia.R;

import java.util.ArrayList;

public class AddAdapter extends BaseAdapter {

    /**
     * Row model for AddAdapter. Rows are TextViews inflated from add_list_item, with their
     * ListItem set as the tag.
     */
    public static class ListItem {

        public final CharSequence text;
        public final Drawable image;
        public final int actionTag;

        /**
         * res is not used; the text and drawable are stored as given.
         */
        public ListItem(Resources res, CharSequence textResource, Drawable imageResource, int actionTag) {
            text = textResource;
            image = imageResource;
            this.actionTag = actionTag;
        }
    }

    /**
     * An app picked for a plugin; two entries are equal when package and activity are equal.
     */
    public static class selected_app {
        public CharSequence PackageName;
        public CharSequence ActivityName;

        @Override
        public boolean equals(Object o) {
            // String.valueOf turns a null name into "null", so two null names are equal, and a
            // CharSequence of another class with the same text still matches.
            return o instanceof selected_app
                    && String.valueOf(PackageName).equals(String.valueOf(((selected_app) o).PackageName))
                    && String.valueOf(ActivityName).equals(String.valueOf(((selected_app) o).ActivityName));
        }

        @Override
        public int hashCode() {
            // Built from the same text that equals compares, so equal entries hash equally;
            // concatenation also turns a null name into "null".
            return (PackageName + "/" + ActivityName).hashCode();
        }
    }

    private final LayoutInflater mInflater;
    /**
     * Callers change this list directly; after a change while the adapter is attached,
     * notifyDataSetChanged is needed for the list to redraw.
     */
    public ArrayList<ListItem> mItems = new ArrayList<ListItem>();

    public AddAdapter(Activity launcher) {
        mInflater = (LayoutInflater) launcher.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item = (ListItem) getItem(position);

        if (convertView == null) {
            // A recycled row is reused as it is; its tag, text and drawable are all overwritten
            // below.
            convertView = mInflater.inflate(R.layout.add_list_item, parent, false);
        }

        TextView textView = (TextView) convertView;
        textView.setTag(item);
        textView.setText(item.text);
        textView.setCompoundDrawablesWithIntrinsicBounds(item.image, null, null, null);

        return convertView;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when it moves.
        return position;
    }

}
