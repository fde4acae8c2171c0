/*
 * Provides two separate GDPR signals: the raw stored flag, returned as a string, and a country
 * check against a fixed list of EU and EEA codes. Neither method consults the other, so callers
 * decide how to combine them.
 */
package com.bravotra.android.core.gdpr;

import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class GDPRParams {

    // EU and EEA countries
    private static final List<String> GDPR_COUNTRIES = Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV",
            "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO");

    /**
     * The stored IABConsent_SubjectToGDPR, or null when unset.
     */
    public static String isSubjectToGDPR(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("IABConsent_SubjectToGDPR", null);
    }

    /**
     * A geo verdict from the country the device reports: the network's, then the SIM's, then the
     * locale's.
     */
    public static boolean MaxMindSaysWeAreSubjectToGDPR(Context ctx) {
        // Each source is tried only when the one before gave null or an empty string; the locale's
        // country can itself be empty, and an empty code matches no list entry.
        String country = null;
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            country = tm.getNetworkCountryIso();
            if (country == null || country.isEmpty()) {
                country = tm.getSimCountryIso();
            }
        }
        if (country == null || country.isEmpty()) {
            country = Locale.getDefault().getCountry();
        }
        // TelephonyManager reports lower-case ISO codes such as "de", so the code is upper-cased
        // with a fixed locale before the lookup; "de" becomes "DE" and gives true.
        return GDPR_COUNTRIES.contains(country.toUpperCase(Locale.US));
    }
}
