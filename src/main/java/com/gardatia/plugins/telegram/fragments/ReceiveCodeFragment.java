/*
 * Shows the page where the user enters the login code. It reports the code, or a request to change
 * the number, to the host activity through OnCodeReceiveListener.
 */
package com.gardatia.plugins.telegram.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gardatia.R;

/**
 * The code sent to the phone number; "wrong number" goes back to the number.
 */
public class ReceiveCodeFragment extends Fragment {

    /**
     * The host activity implements this, since getActivity() is cast to it. CodeSmsReceiver calls
     * the same methods with a code it finds in an SMS.
     */
    public interface OnCodeReceiveListener {
        void onCodeReceive(String code);

        void onWrongNumber();

        void onStartGettingCode(String code);
    }

    private TextView mSentTo;
    private EditText mCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.telegram_fragment_receive_code, container, false);
        mSentTo = (TextView) view.findViewById(R.id.tv_telegram_code_sent);
        mCode = (EditText) view.findViewById(R.id.et_telegram_code);
        view.findViewById(R.id.bt_telegram_wrong_number).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnCodeReceiveListener) getActivity()).onWrongNumber();
            }
        });
        return view;
    }

    public void setPhone(String phone) {
        // Clears any earlier code so a new number starts with an empty field; the phone fills the
        // resource string's format argument.
        mCode.setText("");
        mSentTo.setText(getString(R.string.telegram_code_sent_to, phone));
    }

    public void submit() {
        ((OnCodeReceiveListener) getActivity()).onStartGettingCode(mCode.getText().toString());
    }
}
