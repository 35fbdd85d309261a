/*
 * Groups the countries from CountryManager by the first letter of each name and shows one list row
 * per letter, with a header letter and one child view per country. The constructor builds the
 * groups once, walking the countries in the order returned and starting a new group whenever the
 * first character changes. getView then reuses or grows a row's child views and rebinds them to
 * the group at that position. Tapping a country stores it through CountryManager.setCurrentCountry
 * and finishes the hosting activity with result code 1, so the context passed in must be an
 * Activity.
 */
package com.gardatia.plugins.telegram.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardatia.R;
import com.gardatia.plugins.telegram.CountryManager;
import com.gardatia.plugins.telegram.CountrySelectionActivity;
import com.gardatia.plugins.telegram.entities.Country;

import java.util.ArrayList;

public class GroupCountryListViewAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<ArrayList<Country>> orderedCountries;

    public GroupCountryListViewAdapter(Context context) {
        ArrayList<Country> countries = CountryManager.getCountries(context);
        orderedCountries = new ArrayList<ArrayList<Country>>();

        // curChar only moves forward, so groups come out right only when names are sorted by first
        // character, starting from 'A'.
        char curChar = 'A';
        ArrayList<Country> curList = new ArrayList<Country>();

        for (Country curCountry : countries) {

            // On a change of first letter the finished group is stored and curChar is stepped
            // forward until it matches, e.g. from 'A' past 'B' to 'C' when no name starts with
            // 'B'.
            if (curCountry.getCountryName().charAt(0) != curChar) {
                orderedCountries.add(curList);
                while (curCountry.getCountryName().charAt(0) != ++curChar) ;
                curList = new ArrayList<Country>();
            }

            curList.add(curCountry);
        }

        // The last group is never closed inside the loop, so it is added here unless it is empty,
        // as it is when there are no countries at all.
        if (curList.size() != 0)
            orderedCountries.add(curList);

        this.context = context;
    }

    @Override
    public int getCount() {
        return orderedCountries.size();
    }

    @Override
    public Object getItem(int position) {
        return orderedCountries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(context);

        final ViewHolder holder;
        // A fresh row is inflated only when there is no recycled view; otherwise the holder stored
        // in the view's tag by an earlier call is reused, along with the country views it already
        // contains.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.telegram_country_list_adapter_group_view, parent, false);

            holder = new ViewHolder();
            holder.firstLetter = (TextView) convertView.findViewById(R.id.firstLetterTextView);
            holder.countriesList = (LinearLayout) convertView.findViewById(R.id.groupCountryLinearLayout);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The header letter comes from the first country of the group, so each group is expected
        // to hold at least one country.
        holder.firstLetter.setText(orderedCountries.get(position).get(0).getCountryName().substring(0, 1));
        holder.firstLetter.setTextColor(CountrySelectionActivity.whiteColor);
        holder.firstLetter.setPadding(0, CountrySelectionActivity.fiveDpPadding, 0, 0);

        // Recycled rows keep their earlier child views, so only the shortfall is inflated: a row
        // that showed 3 countries and now shows 5 gets 2 new views.
        int viewsToAdd = orderedCountries.get(position).size() - holder.countriesList.getChildCount();
        for (int i = 0; i < viewsToAdd; i++) {
            final View countryView = inflater.inflate(R.layout.telegram_country_list_adapter_view, holder.countriesList, false);
            final ViewCountryHolder countryHolder = new ViewCountryHolder();

            countryHolder.countryCode = (TextView) countryView.findViewById(R.id.countryCodeTextView);
            countryHolder.countryName = (TextView) countryView.findViewById(R.id.countryNameTextView);

            countryView.setTag(countryHolder);

            // The listener reads countryHolder.country at tap time, so it picks up whichever
            // country the binding loop below last stored.
            countryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CountryManager.setCurrentCountry(countryHolder.country);

                    ((Activity)context).setResult(1);
                    ((Activity)context).finish();
                }
            });

            holder.countriesList.addView(countryView);
        }

        int i = 0;
        for (; i < orderedCountries.get(position).size(); i++) {
            View curCountryView = holder.countriesList.getChildAt(i);
            Country curCountry = orderedCountries.get(position).get(i);
            ViewCountryHolder countryHolder = (ViewCountryHolder) curCountryView.getTag();

            countryHolder.country = curCountry;
            countryHolder.countryName.setText(curCountry.getCountryName());
            countryHolder.countryCode.setText("+" + curCountry.getPhoneCode());
        }

        // The row height is the group size times the height of the first country view, e.g. 4
        // countries at 48 px each give 192 px.
        convertView.getLayoutParams().height = orderedCountries.get(position).size() *
                holder.countriesList.getChildAt(0).getHeight();

        // Storing the holder in the tag is what lets the recycled branch above find it on the next
        // call.
        convertView.setTag(holder);
        return convertView;
    }

    final static class ViewHolder {
        public TextView firstLetter;
        public LinearLayout countriesList;
    }

    final static class ViewCountryHolder {
        public TextView countryName;
        public TextView countryCode;
        public Country country;
    }
}
