/*
 * Carries a weather error as either a string resource id or raw text. msgID is -1 for the text
 * form, getMessage is null for the resource form, and the no-argument form uses the generic
 * unknown-error resource.
 */
package com.gardatia.plugins.weatherandclock;

import com.gardatia.R;

public class WeatherException {

    private String msg;
    private int msgID;

    public WeatherException(int resID) {
        this.msgID = resID;
    }

    public WeatherException(String msg) {
        this.msgID = -1;
        this.msg = msg;
    }

    public WeatherException() {
        this(R.string.weather_unknow_exception);
    }

    public int getMessageID() {
        return msgID;
    }

    public String getMessage() {
        return msg;
    }
}
