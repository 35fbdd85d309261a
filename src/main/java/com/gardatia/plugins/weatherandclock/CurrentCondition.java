/*
 * Immutable holder for one string, set in the constructor and read through getIcon.
 */
package com.gardatia.plugins.weatherandclock;

/**
 * The weather condition of one forecast entry: the OpenWeather icon ("10d") or the Yahoo code.
 */
public class CurrentCondition {
    private String icon;

    public CurrentCondition(String icon) {
        this.icon = icon;
    }

    public String getIcon() {
        return icon;
    }
}
