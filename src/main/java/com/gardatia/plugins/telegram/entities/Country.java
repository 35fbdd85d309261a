/*
 * Value object pairing a country's display name with its dialling code, set once by the
 * constructor and read through getters.
 */
package com.gardatia.plugins.telegram.entities;

public class Country {

    private String countryName;
    private String phoneCode;

    public Country(String countryName, String phoneCode) {
        this.countryName = countryName;
        this.phoneCode = phoneCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getPhoneCode() {
        return phoneCode;
    }
}
