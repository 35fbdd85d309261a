/*
 * Backs a list of plugin tabs, each row showing an icon, a name, a state string and a delete
 * button. mIdMap stores each plugin's starting index and serves as its stable id. Deleting a row
 * removes the plugin's prefix from the caller's selected-prefix list, which the adapter holds by
 * reference. It then drops the plugin from mIdMap and from the adapter. The last remaining row
 * cannot be deleted.
 */
package com.gardatia.local.utils.lists.draganddrop;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardatia.R;
import com.gardatia.local.utils.Utils;
import com.gardatia.local.utils.data.PluginData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PluginsArrayAdapter extends ArrayAdapter<PluginData> {
    private static final String TAG = PluginsArrayAdapter.class.getSimpleName();

    private Context mActivity;
    private int textViewResourceId;
    final int INVALID_ID = -1;
    /**
     * Maps each plugin to its index in the constructor's list. Entries are only ever removed,
     * never renumbered, so ids keep their original values.
     */
    private HashMap<PluginData, Integer> mIdMap = new HashMap<PluginData, Integer>();
    /**
     * This is the same list object the caller passed in, so removals made here change the caller's
     * list.
     */
    private ArrayList<String> mPluginSelectedPrefixes;

    public PluginsArrayAdapter(Context context, int textViewResourceId,
                               List<PluginData> objects, ArrayList<String> pluginSelectedPrefixes) {
        super(context, textViewResourceId, objects);
        this.mActivity = context;
        this.textViewResourceId = textViewResourceId;
        this.mPluginSelectedPrefixes = pluginSelectedPrefixes;

        for (int i = 0; i < objects.size(); i++) {
            mIdMap.put(objects.get(i), i);
        }
    }

    @Override
    public long getItemId(int position) {
        // The position is checked against the map size, which shrinks along with getCount on every
        // delete.
        if (position < 0 || position >= mIdMap.size()) {
            return INVALID_ID;
        }
        PluginData item = getItem(position);
        return mIdMap.get(item);
    }

    // view holder class
    public class ViewHolder {
        ImageView pluginImgView;
        TextView nameTxtView;
        TextView stateStringTxtView;
        ImageView deleteImgView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(textViewResourceId, null);

            holder = new ViewHolder();
            holder.pluginImgView = (ImageView) convertView.findViewById(R.id.tab_spinner_image);
            holder.nameTxtView = (TextView) convertView.findViewById(R.id.tab_spinner_value);
            holder.stateStringTxtView = (TextView) convertView.findViewById(R.id.tab_spinner_value_state);
            holder.deleteImgView = (ImageView) convertView.findViewById(R.id.tab_button);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final PluginData pluginData = getItem(position);
        holder.pluginImgView.setImageResource(pluginData.imageResource);
        holder.nameTxtView.setText(pluginData.name);
        holder.stateStringTxtView.setText(pluginData.stateString);


        holder.deleteImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At least one tab must remain; with a single row, the delete button shows a
                // notice dialog and changes nothing.
                if (getCount() > 1) {
                    // The row is removed only when its prefix is found in the selected list;
                    // otherwise indexOf gives -1 and the tap does nothing.
                    int tab_number = mPluginSelectedPrefixes.indexOf(pluginData.prefix);

                    if (tab_number >= 0 && tab_number < mPluginSelectedPrefixes.size()) {
                        String deleted = mPluginSelectedPrefixes.remove(tab_number);
                        // Unboxes the removed id for the log line below.
                        int deletedId = mIdMap.remove(getItem(position));
                        remove(getItem(position));
                        Log.d(TAG, deleted + " was deleted with id: " + deletedId);
                        notifyDataSetChanged();
                    }
                } else {
                    Utils.showAlertDialog(mActivity, R.string.notice, R.string.you_cannot_disable_last_tab);
                }
            }
        });
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from mIdMap and stay with the plugin, not its position.
        return true;
    }
}
