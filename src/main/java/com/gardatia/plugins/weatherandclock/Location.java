/*
 * Value object for one city: provider id, name, display label and coordinates as floats, all set
 * once in the constructor. SOWWeatherClockPlugin imports android.location.Location, which hides
 * this class inside that file.
 */
package com.gardatia.plugins.weatherandclock;

/**
 * A city of a weather provider. cityId is the OpenWeather city id or the Yahoo WOEID; country
 * holds the label shown in the suggestion list (e.g. "London, GB").
 */
public class Location {
    /**
     * Holds whichever provider's id the object was built with; the class itself does not record
     * which provider that is.
     */
    private int cityId;
    private String city;
    private String country;
    private float latitude;
    private float longitude;

    public Location(int cityId, String city, String country, float latitude, float longitude) {
        this.cityId = cityId;
        this.city = city;
        this.country = country;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getCityId() {
        return cityId;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }
}
