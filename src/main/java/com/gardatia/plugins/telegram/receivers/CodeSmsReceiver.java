/*
 * Broadcast receiver built with the activity's code listener; it scans every part of each incoming
 * SMS for a login code.
 */
package com.gardatia.plugins.telegram.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

import com.gardatia.plugins.telegram.fragments.ReceiveCodeFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes the five-digit login code from an incoming SMS and hands it to the listener, which then
 * sends it.
 */
public class CodeSmsReceiver extends BroadcastReceiver {

    /**
     * The word boundaries demand exactly five digits standing alone: "code 12345." matches, but
     * "123456" does not.
     */
    private static final Pattern CODE = Pattern.compile("\\b\\d{5}\\b");

    private ReceiveCodeFragment.OnCodeReceiveListener mListener;

    public CodeSmsReceiver(ReceiveCodeFragment.OnCodeReceiveListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each PDU is checked on its own, so a message split into parts can report a code more
        // than once.
        for (Object pdu : (Object[]) intent.getExtras().get("pdus")) {
            Matcher matcher = CODE.matcher(SmsMessage.createFromPdu((byte[]) pdu).getMessageBody());
            if (matcher.find()) {
                mListener.onCodeReceive(matcher.group());
                mListener.onStartGettingCode(matcher.group());
            }
        }
    }
}
