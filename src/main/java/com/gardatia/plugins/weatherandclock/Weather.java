/*
 * Holds one forecast entry as a plain data object that the OpenWeather and Yahoo parsers fill and
 * the widget code reads. Location, time and temperature are public fields set directly. The
 * condition list is created empty with each object and filled through its getter, so callers add
 * to the live list rather than replace it.
 */
package com.gardatia.plugins.weatherandclock;

import java.util.ArrayList;
import java.util.List;

/**
 * One parsed forecast entry. The parsers put a header holding only the location first. time is
 * in epoch seconds for OpenWeather and in epoch milliseconds for Yahoo.
 */
public class Weather {
    public Location location;
    public long time;
    public Temperature temperature;
    /**
     * Never null. The parsers add one condition per entry, holding the provider's icon or
     * condition code.
     */
    private List<CurrentCondition> currentConditionList = new ArrayList<>();

    public List<CurrentCondition> getCurrentConditionList() {
        return currentConditionList;
    }

    /**
     * Kelvin for OpenWeather. Yahoo keeps its high in night and its low in morn, in Fahrenheit.
     */
    public static class Temperature {
        private float temp, minTemp, maxTemp, night, eve, morn;

        public Temperature(float temp, float minTemp, float maxTemp, float night, float eve, float morn) {
            this.temp = temp;
            this.minTemp = minTemp;
            this.maxTemp = maxTemp;
            this.night = night;
            this.eve = eve;
            this.morn = morn;
        }

        public float getTemp() {
            return temp;
        }

        public float getMinTemp() {
            return minTemp;
        }

        public float getMaxTemp() {
            return maxTemp;
        }

        public float getNight() {
            return night;
        }

        public float getEve() {
            return eve;
        }

        public float getMorn() {
            return morn;
        }
    }
}
