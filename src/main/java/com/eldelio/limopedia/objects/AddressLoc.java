/*
 * Extends Address with short forms of the state, country and city, and prints as its feature name.
 */
package com.eldelio.limopedia.objects;

import android.location.Address;

import java.util.Locale;

public class AddressLoc extends Address{

    public String stateShort;
    public String countryShort;
    public String cityShort;

    public AddressLoc(Locale locale) {
        super(locale);
    }

    @Override
    public String toString() {
        return getFeatureName();
    }
}
