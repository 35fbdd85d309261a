/*
 * Common contract for setting up and tracking either weather fetch task.
 */
package com.gardatia.plugins.weatherandclock.readers;

import android.os.AsyncTask;

public interface IWeatherReader {

    void setAutoDetectLocation(boolean autoDetectLocation);

    void setCityId(int cityId);

    AsyncTask.Status getStatus();
}
