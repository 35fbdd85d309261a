/*
 * Builds the phone-number page: a country button that opens the selection screen, the dialling
 * code from CountryManager, and a number field. The host activity receives the country result and
 * later calls showCountry. submit passes the joined number to the activity through
 * OnPhoneNumberListener.
 */
package com.gardatia.plugins.telegram.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gardatia.R;
import com.gardatia.plugins.telegram.CountryManager;
import com.gardatia.plugins.telegram.CountrySelectionActivity;
import com.gardatia.plugins.telegram.entities.Country;

/**
 * Country (chosen in CountrySelectionActivity) and phone number; the number goes to the activity
 * as "+", the country code and the digits typed.
 */
public class LoginFragment extends Fragment {

    /**
     * The host activity must implement this: submit casts getActivity() to it and would throw
     * ClassCastException otherwise.
     */
    public interface OnPhoneNumberListener {
        void onPhoneNumberChanging(String phone);
    }

    private Button mCountry;
    private TextView mPhoneCode;
    private EditText mPhone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.telegram_fragment_login, container, false);
        mCountry = (Button) view.findViewById(R.id.bt_telegram_country);
        mPhoneCode = (TextView) view.findViewById(R.id.tv_telegram_phone_code);
        mPhone = (EditText) view.findViewById(R.id.et_telegram_phone);
        mCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started by the activity, which takes the result.
                getActivity().startActivityForResult(new Intent(getActivity(), CountrySelectionActivity.class), 0);
            }
        });
        // Fills the views when they are created, so a country chosen earlier shows without waiting
        // for a change notice.
        showCountry();
        return view;
    }

    public void showCountry() {
        Country country = CountryManager.getCurrentCountry();
        // With no current country, the layout's own texts stay.
        if (country != null) {
            mCountry.setText(country.getCountryName());
            mPhoneCode.setText("+" + country.getPhoneCode());
        }
    }

    /**
     * Example: code view "+39" and typed "3331234567" give "+393331234567"; nothing is trimmed or
     * checked.
     */
    public void submit() {
        ((OnPhoneNumberListener) getActivity()).onPhoneNumberChanging(mPhoneCode.getText().toString() + mPhone.getText());
    }
}
