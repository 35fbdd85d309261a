/*
 * Static store for the country list used at login, read lazily from the raw resource on the first
 * getCountries call and kept for the life of the process. The chosen country is a plain static
 * field with no synchronization.
 */
package com.gardatia.plugins.telegram;

import android.content.Context;

import com.gardatia.R;
import com.gardatia.plugins.telegram.entities.Country;

import java.util.ArrayList;
import java.util.Scanner;

/**
 * Countries from res/raw/countries ("Name;phone code" lines, sorted by name), read once, and the
 * country chosen for login.
 */
public class CountryManager {

    private static ArrayList<Country> countries;
    private static Country currentCountry;

    public static ArrayList<Country> getCountries(Context context) {
        // Loaded only once; later calls return the same list object, so a change one caller makes
        // is seen by all.
        if (countries == null) {
            countries = new ArrayList<Country>();
            Scanner scanner = new Scanner(context.getResources().openRawResource(R.raw.countries), "UTF-8");
            while (scanner.hasNextLine()) {
                // Every line needs a name and a code separated by ';'; fields after the second are
                // ignored.
                String[] parts = scanner.nextLine().split(";");
                countries.add(new Country(parts[0], parts[1]));
            }
            scanner.close();
        }
        return countries;
    }

    public static Country getCurrentCountry() {
        return currentCountry;
    }

    public static void setCurrentCountry(Country country) {
        currentCountry = country;
    }
}
