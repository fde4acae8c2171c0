/*
 * Picks from the last locations that enabled providers have already cached; it never requests a
 * fresh fix, so the result can be of any age. The object holds no state.
 */
package com.bravotra.android.core.services;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

public class BravoTraLocationService {

    private static BravoTraLocationService instance = null;

    public static synchronized BravoTraLocationService getInstance() {
        if (instance == null) {
            instance = new BravoTraLocationService();
        }
        return instance;
    }

    /**
     * The newest last known location of any provider, or null without a location permission or
     * a fix.
     */
    @SuppressWarnings("MissingPermission")
    public Location getLocation(Context ctx) {
        // Either fine or coarse permission is enough to continue; with neither, null is returned
        // without touching LocationManager.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        Location best = null;
        // getProviders(true) lists only enabled providers. For example, a gps fix at time 1000 and
        // a network fix at 1500 give the network one; on equal times, the provider listed first is
        // kept.
        for (String provider : lm.getProviders(true)) {
            Location loc = lm.getLastKnownLocation(provider);
            if (loc != null && (best == null || loc.getTime() > best.getTime())) {
                best = loc;
            }
        }
        return best;
    }
}
