/*
 * Runs the Telegram phone login in a two-page pager, where page 0 takes the phone number and page
 * 1 the confirmation code. Each step sends a TdApi request with this activity as the callback and
 * shows a progress dialog that onApiResult dismisses. A successful phone step moves to the code
 * page. A successful code step fetches the user's name, stores it with the login flag in
 * preferences and replaces this activity with ConfigActivityTelegram. Server errors 400 and 420
 * are mapped to alert dialogs.
 */
package com.gardatia.plugins.telegram;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.gardatia.R;
import com.gardatia.local.utils.DialogUtils;
import com.gardatia.plugins.telegram.adapters.LoginFragmentPagerAdapter;
import com.gardatia.plugins.telegram.entities.Country;
import com.gardatia.plugins.telegram.entities.User;
import com.gardatia.plugins.telegram.fragments.LoginFragment;
import com.gardatia.plugins.telegram.fragments.ReceiveCodeFragment;
import com.gardatia.plugins.telegram.handlers.ApiRequester;
import com.gardatia.plugins.telegram.handlers.BaseHandler;
import com.gardatia.plugins.telegram.handlers.Enums;
import com.gardatia.plugins.telegram.handlers.SetCodeHandler;
import com.gardatia.plugins.telegram.handlers.SetPhoneNumberHandler;
import com.gardatia.plugins.telegram.receivers.CodeSmsReceiver;
import com.gardatia.plugins.telegram.views.NonSwipeableViewPager;

import org.drinkless.td.libcore.telegram.TdApi;

public class LoginActivity extends FragmentActivity implements LoginFragment.OnPhoneNumberListener, ReceiveCodeFragment.OnCodeReceiveListener, ApiRequester.OnApiResultHandler {

	private LoginFragmentPagerAdapter	mPagerAdapter;
	private CodeSmsReceiver				mReceiver;
	/**
	 * Matches the system broadcast for incoming SMS. The receiver built in onCreate is registered
	 * against this filter only between onResume and onPause.
	 */
	private IntentFilter				mFilter		= new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
	private NonSwipeableViewPager		mViewPager;
	private ProgressDialog				mProgress;
	private boolean						isDebug		= false;
	/**
	 * The number is remembered from the phone step so the code page can be given it after the
	 * server accepts the number.
	 */
	private String						userPhone;

	private static final String			PHONE_NUMBER_INVALID	= "PHONE_NUMBER_INVALID";
	private static final String			PHONE_CODE_EMPTY		= "PHONE_CODE_EMPTY";
	private static final String			PHONE_CODE_INVALID		= "PHONE_CODE_INVALID";
	/**
	 * These are server error codes: 400 for bad input, whose text names the cause, and 420 for
	 * flood waits.
	 */
	private static final int			ERROR_INPUT				= 400;
	private static final int			FLOOD_WAIT				= 420;

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(mReceiver, mFilter);
	}

	@Override
	protected void onPause() {
		// Unregistering before super.onPause keeps this call paired with the registration in
		// onResume.
		unregisterReceiver(mReceiver);
		super.onPause();
	}

	private void initViewPager() {
		mPagerAdapter = new LoginFragmentPagerAdapter(getSupportFragmentManager());
		mViewPager = (NonSwipeableViewPager) findViewById(R.id.loginPager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setCurrentItem(0);
		setTitle(getString(R.string.telegram_title_activity_login));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.telegram_activity_login);
		mReceiver = new CodeSmsReceiver(this);
		initViewPager();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returning result, whatever its codes, refreshes the country on the adapter and goes
		// back to the phone page.
		mPagerAdapter.notifyCountryChanged();
		mViewPager.setCurrentItem(0);
		setTitle(getString(R.string.telegram_title_activity_login));
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = new MenuInflater(getApplication());
		inflater.inflate(R.menu.menu_login, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_set:
				// The menu action is forwarded with the current page index so the adapter can
				// trigger that page's button.
				mPagerAdapter.notifyButtonPressed(mViewPager.getCurrentItem());
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPhoneNumberChanging(String phone) {
		// Nothing happens without a current country. Input equal to just the plus sign and country
		// code, for example "+44" for code 44, is rejected before any request is sent.
		Country country = CountryManager.getCurrentCountry();
		if (country != null) {
			String phoneCode = "+" + country.getPhoneCode();
			if (phoneCode.equals(phone)) {
				DialogUtils.showAlertDialog(this, R.string.error_title, R.string.telegram_error_phone_number_invalid);
			} else {
				userPhone = phone;
				ApiRequester.callMethodAsync(new TdApi.AuthSetPhoneNumber(phone), new SetPhoneNumberHandler(), this);

				mProgress = DialogUtils.buildProgressDialog(this, null, getString(R.string.wait_title));
				mProgress.show();
			}
		}
	}

	@Override
	public void onCodeReceive(String code) {
		if (isDebug) {
			Log.d("Login", "receive code");
		}
	}

	@Override
	public void onWrongNumber() {
		mViewPager.setCurrentItem(0);
		setTitle(getString(R.string.telegram_title_activity_login));
		if (isDebug) {
			Log.d("Login", "phone number is invalid");
		}
	}

	@Override
	public void onStartGettingCode(String code) {
		// TextUtils.isEmpty treats null and empty alike, so either one shows the empty-code dialog
		// without sending a request.
		if (TextUtils.isEmpty(code)) {
			DialogUtils.showAlertDialog(this, R.string.error_title, R.string.telegram_error_phone_code_empty);
		} else {
			ApiRequester.callMethodAsync(new TdApi.AuthSetCode(code), new SetCodeHandler(), this);

			mProgress = DialogUtils.buildProgressDialog(this, null, getString(R.string.wait_title));
			mProgress.show();
		}
	}

	private void dismissProgress() {
		// mProgress is null until a request has been sent, and the dialog may already be closed.
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
	}

	@Override
	public void onApiResult(BaseHandler output) {
		// The dialog is dismissed first, so it closes for errors and successes alike.
		dismissProgress();

		if (output.hasErrors()) {
			switch (output.getError().code) {
				case ERROR_INPUT:
					// Texts are checked in this order, and only an invalid number sends the user
					// back to page 0. Codes other than 400 and 420 show no dialog.
					if (!TextUtils.isEmpty(output.getError().text) && output.getError().text.contains(PHONE_NUMBER_INVALID)) {
						mViewPager.setCurrentItem(0);
						DialogUtils.showAlertDialog(this, R.string.error_title, R.string.telegram_error_phone_number_invalid);
					} else if (!TextUtils.isEmpty(output.getError().text) && output.getError().text.contains(PHONE_CODE_EMPTY)) {
						DialogUtils.showAlertDialog(this, R.string.error_title, R.string.telegram_error_phone_code_empty);
					} else if (!TextUtils.isEmpty(output.getError().text) && output.getError().text.contains(PHONE_CODE_INVALID)) {
						DialogUtils.showAlertDialog(this, R.string.error_title, R.string.telegram_error_phone_code_invalid);
					} else {
						DialogUtils.showAlertDialog(this, R.string.error_title, R.string.telegram_error_unknown);
					}
					break;
				case FLOOD_WAIT:
					// The text is expected as FLOOD_WAIT_ followed by seconds, so FLOOD_WAIT_30
					// yields 30 for the message.
					int waitTime = Integer.parseInt(output.getError().text.replace("FLOOD_WAIT_", ""));
					String message = String.format(getString(R.string.telegram_error_flood_wait), waitTime);
					DialogUtils.showAlertDialog(this, getString(R.string.error_title), message);
					break;
			}
		} else {
			switch (output.GetHandlerId()) {
				// The code step's handler is cast to SetCodeHandler; the phone number step's handler
				// shows the code page; other ids are ignored.
				case SetCodeHandler.HANDLER_ID:

					// A missing answer or a state other than OK leaves the code page open with no
					// message.
					if (output.hasAnswer()  ) {
						if (((SetCodeHandler) output).getResponse() == Enums.StatesEnum.OK) {
							String userName = "";
							// If fetching the user fails, an error dialog shows and the login is
							// neither stored nor closed.
							try {
								User me = UserManager.getInstance().getMe();
								userName = me.getFullName();
							}catch (TelegramException e) {
								DialogUtils.showAlertDialog(this, R.string.error_title, R.string.telegram_error_unknown);
								return;
							}
							
							// commit writes synchronously, so both values are stored before the
							// config screen starts and reads them.
							Utils.getSharedPreferences(this).edit().putString(ConfigActivityTelegram.PREFS_TELEGRAM_USER_NAME, userName).commit();
							Utils.getSharedPreferences(this).edit().putBoolean(ConfigActivityTelegram.PREFS_TELEGRAM_IS_LOGGED, true).commit();
							Intent intent = new Intent(this, ConfigActivityTelegram.class);
							finish();
							startActivity(intent);
						}
					}

					break;
				case SetPhoneNumberHandler.HANDLER_ID:
					// The page adapter gets the phone remembered in onPhoneNumberChanging before
					// the pager switches to the code page.
					mPagerAdapter.setPhone(userPhone);
					mViewPager.setCurrentItem(1);
					setTitle(getString(R.string.telegram_title_activity_login_code));
					if (isDebug) {
						Log.d("Login", "send verification code to " + userPhone);
					}
					break;
			}

		}
	}
}
