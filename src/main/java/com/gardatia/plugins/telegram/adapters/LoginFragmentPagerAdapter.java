/*
 * Supplies the two login pages to a pager and passes the host's button presses, country changes
 * and phone number to the fragment instances it holds.
 */
package com.gardatia.plugins.telegram.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.gardatia.plugins.telegram.fragments.LoginFragment;
import com.gardatia.plugins.telegram.fragments.ReceiveCodeFragment;

/**
 * Page 0 takes the phone number, page 1 the code.
 */
public class LoginFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * Both fragments are built once with the adapter, so getItem and the notify methods always
     * reach the same instances.
     */
    private LoginFragment mLoginFragment = new LoginFragment();
    private ReceiveCodeFragment mReceiveCodeFragment = new ReceiveCodeFragment();

    public LoginFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? mLoginFragment : mReceiveCodeFragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    /**
     * Position 0 submits the phone number; any other value submits the code.
     */
    public void notifyButtonPressed(int position) {
        if (position == 0)
            mLoginFragment.submit();
        else
            mReceiveCodeFragment.submit();
    }

    public void notifyCountryChanged() {
        mLoginFragment.showCountry();
    }

    /**
     * This sets ReceiveCodeFragment's text views, so that fragment's view must already be created.
     */
    public void setPhone(String phone) {
        mReceiveCodeFragment.setPhone(phone);
    }
}
