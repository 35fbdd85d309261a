/*
 * List adapter that renders Theme entries as rows with a name and a preview image. It highlights
 * the row whose theme id matches the checked id and marks themes locked when advanced mode is off.
 * setItems replaces the list and setCheckedItemId changes the highlight; both notify the list to
 * redraw.
 */
package com.gardatia.local.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardatia.R;
import com.gardatia.billing.BillingHelper;
import com.gardatia.theme.Theme;

import java.util.ArrayList;
import java.util.List;

public class ThemeAdapter extends BaseAdapter {

    int mCheckedItemId = 0;
    
    private final ArrayList<Theme> mItems = new ArrayList<Theme>();
    /**
     * Chooses whether a theme's free status comes from isFreeX1 or isFree.
     */
    private final boolean isX1;
    private final LayoutInflater mInflater;
    private Activity mActivity;
    
    public ThemeAdapter(Activity launcher, boolean x1) {
        isX1 = x1;
        mInflater = (LayoutInflater) launcher.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mActivity = launcher;
    }
    
    public void setCheckedItemId(int themeId){
    	mCheckedItemId = themeId;
    	notifyDataSetChanged();
    }

    public synchronized void setItems(List<Theme> items) {
        mItems.clear();
        // Items are copied into the adapter's own list, so later changes to the passed list do not
        // show.
        mItems.addAll(items);
        notifyDataSetChanged();
    }
    
    public synchronized View getView(int position, View convertView, ViewGroup parent) {
        final Theme theme = (Theme) getItem(position);
        
        if (convertView == null) {
            mInflater.inflate(R.layout.list_element_theme, parent, false);
        }
        
        // A new row is inflated for each position, so the background and enabled state set below
        // always start from the layout's defaults.
        View layout = mInflater.inflate(R.layout.list_element_theme, parent, false);
        
        TextView tvThemeName = (TextView) layout.findViewById(R.id.tv_theme_name);
        tvThemeName.setText(theme.getNameResId());
        ImageView ivThemePreview = (ImageView) layout.findViewById(R.id.iv_theme_preview);
        
        boolean isFree = isX1 ? theme.isFreeX1() : theme.isFree();
        if (theme.getId() == mCheckedItemId) {
        	layout.setBackgroundResource(R.drawable.list_selector_background_pressed);
        } else {
        	layout.setBackgroundResource(android.R.color.transparent);
        }
        
        // A theme that is neither free for this variant nor unlocked by advanced mode shows a buy
        // prompt instead of its name and is disabled.
        if (!BillingHelper.getAdvancedMode(mActivity) && !isFree) {
            layout.setEnabled(false);
            tvThemeName.setText(R.string.buy_extra_pack_to_unlock);
        }
        
        ivThemePreview.setImageResource(theme.getPreviewResId());
        
        return layout;
    }
    
    public int getCount() {
        return mItems.size();
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        return mItems.get(position).getId();
    }

}
