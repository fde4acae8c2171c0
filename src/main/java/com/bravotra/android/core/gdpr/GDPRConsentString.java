/*
 * Reads the consent string from default shared preferences once, at construction, and decodes it
 * again on each weHaveConsent call to look up one vendor id.
 */
package com.bravotra.android.core.gdpr;

import android.content.Context;
import android.preference.PreferenceManager;

import com.iabtcf.decoder.TCString;

/**
 * The stored IAB consent string.
 */
public class GDPRConsentString {

    private final String mConsentString;

    public GDPRConsentString(Context ctx) {
        // A later change to the preference is not seen by this object; build a new one to pick it
        // up.
        mConsentString = PreferenceManager.getDefaultSharedPreferences(ctx).getString("IABConsent_ConsentString", "");
    }

    /**
     * Throws when the string can't be decoded.
     */
    public boolean weHaveConsent(int vendorId) {
        return TCString.decode(mConsentString).getVendorConsent().contains(vendorId);
    }

    @Override
    public String toString() {
        return mConsentString;
    }
}
