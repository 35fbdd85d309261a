/*
 * Lists the weather providers, each with a stored numeric id and a display name that toString
 * returns.
 */
package com.gardatia.plugins.weatherandclock;

/**
 * Weather providers. The id is what the settings store; the name is shown in the state line.
 */
public enum WeatherResource {
    OpenWeather(0, "OpenWeatherMap"),
    Yahoo(1, "Yahoo Weather");

    private final int id;
    private final String name;

    WeatherResource(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getID() {
        return id;
    }

    /**
     * An unknown id gives OpenWeather, the default provider.
     */
    public static WeatherResource getWeatherResourceById(int id) {
        for (WeatherResource resource : values()) {
            if (resource.id == id) return resource;
        }
        // A stored id with no matching provider, such as 5, still yields a working provider rather
        // than null.
        return OpenWeather;
    }

    @Override
    public String toString() {
        return name;
    }
}
