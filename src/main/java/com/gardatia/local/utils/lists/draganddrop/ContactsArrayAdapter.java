/*
 * Backs a list of contacts in which each row shows the name, phone number, a photo or a coloured
 * initial badge, and a delete icon. The constructor stores each contact's starting index in
 * mIdMap, and getItemId returns that index, so an id stays with its contact when other contacts
 * are removed. Tapping delete drops the contact from both mIdMap and the adapter. getOrderedList
 * then returns the remaining contacts sorted by id. Badge colours come from the theme of the
 * widget given by appWidgetId.
 */
package com.gardatia.local.utils.lists.draganddrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardatia.R;
import com.gardatia.State;
import com.gardatia.plugins.contacts.ContactData;
import com.gardatia.plugins.contacts.ContactsUtils;
import com.gardatia.theme.Theme;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactsArrayAdapter extends ArrayAdapter<ContactData> {

    private static final String TAG = ContactsArrayAdapter.class.getSimpleName();

    private Context mContext;
    private int textViewResourceId;
    final int INVALID_ID = -1;
    /**
     * Maps each contact to its id, which is its index in the constructor's list or its position in
     * the adapter at the last notifyDataSetChanged(Object) call; equal contacts keep the later
     * index.
     */
    HashMap<ContactData, Integer> mIdMap = new HashMap<ContactData, Integer>();
    private Theme mTheme;

    public ContactsArrayAdapter(Context context, int textViewResourceId,
                                List<ContactData> objects, int appWidgetId) {
        super(context, textViewResourceId, objects);
        this.mContext = context.getApplicationContext();
        this.textViewResourceId = textViewResourceId;
        this.mTheme = State.getState(context, appWidgetId).getTheme();
        for (int i = 0; i < objects.size(); i++) {
            mIdMap.put(objects.get(i), i);
        }
    }

    @Override
    public long getItemId(int position) {
        // The position is checked against the map size, which shrinks along with getCount on each
        // delete. Example: after B is removed from {A:0, B:1, C:2}, position 1 returns C's id, 2.
        if (position < 0 || position >= mIdMap.size()) {
            return INVALID_ID;
        }
        ContactData item = getItem(position);
        return mIdMap.get(item);
    }


    /**
     * Renumbers every id to its current position. The no-argument notifyDataSetChanged used by
     * delete does not do this and keeps the existing ids.
     */
    public void notifyDataSetChanged(Object o) {
        super.notifyDataSetChanged();
        mIdMap.clear();
        for (int i = 0; i < getCount(); i++)
            mIdMap.put(getItem(i), i);
    }


    // view holder class
    public static class ViewHolder {
        public TextView nameTxtView;
        public TextView phoneTxtView;
        public CheckBox isSelectedCheckBox;
        public ImageView deleteIcon;
        public TextView separator;
        public ImageView contactPhoto;
        public TextView contactPhotoAsText;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(textViewResourceId, null);

            // Set only when the row is inflated; a recycled row keeps the colour it already has.
            convertView.setBackgroundColor(Color.BLACK);

            holder = new ViewHolder();
            holder.nameTxtView = (TextView) convertView.findViewById(R.id.userName);
            holder.phoneTxtView = (TextView) convertView.findViewById(R.id.userPhone);
            holder.isSelectedCheckBox = (CheckBox) convertView.findViewById(R.id.isSelected);
            holder.contactPhoto = (ImageView)convertView.findViewById(R.id.contactPhoto);
            holder.contactPhotoAsText = (TextView)convertView.findViewById(R.id.contactPhotoAsText);
            holder.deleteIcon = (ImageView) convertView.findViewById(R.id.deleteContact);
            holder.separator = (TextView) convertView.findViewById(R.id.separatorForContacts);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ContactData contactData = getItem(position);
        holder.nameTxtView.setText(contactData.name);
        holder.phoneTxtView.setText(contactData.phoneNumber);
        // These are reset on every bind because a recycled row may carry state from another
        // contact.
        holder.isSelectedCheckBox.setVisibility(View.GONE);
        holder.deleteIcon.setVisibility(View.VISIBLE);
        holder.separator.setVisibility(View.GONE);
        if(contactData.photoUri != null) {
            holder.contactPhotoAsText.setVisibility(View.GONE);
            holder.contactPhoto.setVisibility(View.VISIBLE);
            // Clears the previous contact's bitmap before the new thumbnail is decoded.
            holder.contactPhoto.setImageBitmap(null);

            int sizeLayout = mContext.getResources().getDimensionPixelSize(R.dimen.contact_list_item_photo_size);
            try {
                Bitmap thumbnailBitmap = ContactsUtils.decodeFile(mContext, contactData.photoUri, sizeLayout, sizeLayout);

                holder.contactPhoto.setImageBitmap(thumbnailBitmap);
                holder.contactPhoto.invalidate();
            } catch (FileNotFoundException e) {
                initItemWithoutPicture(position, holder, contactData);
            } catch (NullPointerException e) {
                initItemWithoutPicture(position, holder, contactData);
            }
        } else {
            initItemWithoutPicture(position, holder, contactData);
        }

        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the contact from mIdMap as well keeps getOrderedList in step with the
                // list; the no-argument notifyDataSetChanged leaves the other ids as they were.
                mIdMap.remove(getItem(position));
                remove(getItem(position));
                notifyDataSetChanged();
            }
        });
        return convertView;
    }


    /**
     * Shows the first character of the name, or N/A when the name is null or empty. The colours
     * come from the theme's pair for this position: index 0 is the background and index 1 the
     * text.
     */
    private void initItemWithoutPicture(int position, ViewHolder holder, ContactData contactData) {
        int[] colors = mTheme.getContactTextViewColors(position);
        holder.contactPhotoAsText.setVisibility(View.VISIBLE);
        holder.contactPhoto.setVisibility(View.GONE);
        holder.contactPhotoAsText.setText(!TextUtils.isEmpty(contactData.name) ? String.valueOf(contactData.name.charAt(0)) : "N/A");
        holder.contactPhotoAsText.setBackgroundColor(colors[0]);
        holder.contactPhotoAsText.setTextColor(colors[1]);
        holder.contactPhoto.setImageURI(null);
    }

    /**
     * Ids come from mIdMap and follow the contact, not its position.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * The returned map iterates in ascending id order. Example: {C:2, A:0} comes back as A then C.
     */
    public HashMap<ContactData, Integer> getOrderedList() {
        return sortHashMapByValuesD(mIdMap);
    }

    private HashMap<ContactData, Integer> sortHashMapByValuesD(HashMap<ContactData, Integer> passedMap) {
        HashMap<ContactData, Integer> sortedMap = new LinkedHashMap<ContactData, Integer>();
        // Each sorted value is mapped back to its contact by a linear scan, so the cost grows with
        // the square of the list size.
        List<Integer> mapValues = new ArrayList<Integer>(passedMap.values());
        Collections.sort(mapValues);

        for (Integer val : mapValues) {
            sortedMap.put(getKeyByValue(mIdMap, val), val);
        }
        return sortedMap;
    }

    /**
     * Returns the first key, in the map's iteration order, whose value equals the given one, or
     * null if there is none.
     */
    public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }
}
