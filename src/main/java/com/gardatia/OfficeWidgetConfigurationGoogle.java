/*
 * Configuration screen variant that adds Google Play billing. It reads buy_mode, runs the base
 * setup, then creates a BillingHelper and forwards lifecycle and activity results to it. It also
 * shows a purchase dialog with the extra pack price.
 */
package com.gardatia;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.gardatia.billing.BillingHelper;

public class OfficeWidgetConfigurationGoogle extends OfficeWidgetConfiguration {

	private static final String TAG = 
	        OfficeWidgetConfigurationGoogle.class.getSimpleName();
	
	static final int RC_REQUEST = 10002;

	 static final String SKU_EXTRAPACK = "extra_pack";
	 
	 /**
	  * Static, so the value outlives the activity; it changes only when the intent has extras.
	  */
	 public static boolean buyMode = false;
	 
	 @Override
	public void onCreate(Bundle savedInstanceState) {
		 // buy_mode is set before super.onCreate runs, so it is already in place during the base
		 // setup.
		 Bundle extras = getIntent().getExtras();
			if (extras != null) buyMode = extras.getBoolean("buy_mode", false);
	
		 super.onCreate(savedInstanceState);
		 
		// onDestroy calls this helper, so it must have been created here first.
		mBillingHelper = new BillingHelper(this); 
		mBillingHelper.onCreate();
		
		setUpHelper();
	}
	
	
	@Override
    public void onDestroy() {
    	super.onDestroy();
    	mBillingHelper.onDestroy();
    }
    
    /**
     * The helper pauses before the activity and resumes after it, mirroring the lifecycle order.
     */
    @Override
    public void onPause() {
    	mBillingHelper.onPause();
    	super.onPause();
    }
    
    
    @Override
    public void onResume() {
    	super.onResume();
    	mBillingHelper.onResume();
    }
	
	/**
	 * Formats the extra pack price into the in-app button label; the cancel button only dismisses
	 * the dialog, which is held in a final local so the listener can reach it.
	 */
	@Override
	protected void showBuyDialog() {
		
		LayoutInflater factory = LayoutInflater.from(this);
		final View alertDialogView = factory.inflate(R.layout.dialog_buy_buttons, null);
		Button dialogInapp = (Button)alertDialogView.findViewById(R.id.buy_button_inapp);
		Button dialogCancel = (Button)alertDialogView.findViewById(R.id.btn_cancell);
		
		dialogInapp.setText(String.format(res.getString(R.string.buy_extra_pack_inapp), mExtrapackPrice));
		dialogInapp.setOnClickListener(inAppButtonListener);
		
		final AlertDialog dialog = new AlertDialog.Builder(this)
		.setView(alertDialogView)
		.create();
		
		dialogCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	 
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void checkOptions() {
		super.checkOptions();
	}

	/**
	 * Billing results reach the helper before the base class handles them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    Log.d(TAG, "onActivityResult");
		mBillingHelper.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

}
