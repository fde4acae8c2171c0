/*
 * Checks the values the SDK writes to MFXStorage preferences when an interstitial load starts,
 * which the controller script then reads through the MFXStorage bridge. Each test sets values
 * through the BravotraSDK setters, calls load and reads the stored strings back; load waits until
 * the engine has evaluated init(), taken as the point the values are in place. The cases cover
 * GDPR consent gating of personal values, coordinate formatting in any locale and the fallback to
 * the device's last known location.
 */
package com.bravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.javascriptengine.FuncsForJS;
import com.bravotra.android.stubs.ScriptPlayer;

import java.util.Locale;

import org.junit.Test;

/** What the SDK stores before a load for the controller script to read. */
public class RequestParamsTest extends SdkTest {

    // a TCF v2 consent string giving vendor 311 consent
    static final String CONSENT = "CQdWToAQdWToAABABBENABCAAAAAAAAAACiQCbwAQCbgAAAA";

    /**
     * Gives null for a key that was never written or was removed, which the tests use to show a
     * value was withheld.
     */
    private String stored(String key) {
        return MFXStorage.sharedInstance(app).getPrefString(key, null);
    }

    private void load() {
        BravotraSDK.loadInterstitial(BravotraSDK.createInterstitial(app, INTER_INVH, null));
        // Fails the test if init(); is not the last evaluated script within 5 s.
        assertTrue(ScriptPlayer.idleUntil(() -> "init();".equals(ScriptPlayer.lastScript()), 5000));
    }

    @Test
    public void appValuesAreStoredBeforeALoadAndReadByTheScript() {
        startReady();
        BravotraSDK.setGDPR(true);
        BravotraSDK.setGDPRConsentString(CONSENT);
        BravotraSDK.setDemoAge("33");
        BravotraSDK.setDemoGender("f");
        BravotraSDK.setDemoKeywords("cars,news");
        BravotraSDK.setLatitude(48.5);
        BravotraSDK.setLongitude(2.25);
        load();

        assertEquals("1", stored("gdpr"));
        assertEquals(CONSENT, stored("gdpr_consent"));
        assertEquals("33", stored("demo_age"));
        assertEquals("f", stored("demo_gender"));
        assertEquals("cars,news", stored("demo_keywords"));
        // Coordinates are stored with six decimals: 48.5 becomes 48.500000 and 2.25 becomes
        // 2.250000.
        assertEquals("48.500000", stored("latitude"));
        assertEquals("2.250000", stored("longitude"));
        assertEquals("no advertising id without Play services", "1", stored("dev_dnt"));
        assertEquals(app.getPackageName(), stored("sub_bundle_id"));
        assertEquals("4.0.5_core", stored("v"));
        assertEquals("android_app", stored("rt"));
        // Only checks that u is present and non-empty; an absent u would fail here with a
        // NullPointerException.
        assertFalse(stored("u").isEmpty());

        // The script's view of the same preferences; the "" default makes a missing key fail the
        // equality check.
        FuncsForJS.StorageAPI storage = ScriptPlayer.bridge("MFXStorage");
        assertEquals("1", storage.getPrefString("gdpr", ""));
        assertEquals("33", storage.getPrefString("demo_age", ""));

        // a malformed consent string counts as no consent: the personal values are not sent
        BravotraSDK.setGDPRConsentString("not-a-consent-string");
        // The earlier load stored latitude, longitude and u, so the nulls below show that this
        // load removes them rather than leaving the old values in place.
        load();
        assertEquals("1", stored("gdpr"));
        assertEquals("not-a-consent-string", stored("gdpr_consent"));
        assertNull(stored("latitude"));
        assertNull(stored("longitude"));
        assertNull(stored("u"));

        BravotraSDK.setGDPR(false);
        load();
        // Turning GDPR off stores "0" rather than removing the key.
        assertEquals("0", stored("gdpr"));
    }

    @Test
    public void coordinatesKeepADecimalPointInAnyLocale() {
        Locale before = Locale.getDefault();
        // The German locale formats decimals with a comma, so default-locale formatting would give
        // 48,500000; the expected value keeps the point.
        Locale.setDefault(Locale.GERMANY);
        try {
            startReady();
            BravotraSDK.setLatitude(48.5);
            BravotraSDK.setLongitude(2.25);
            load();
            assertEquals("48.500000", stored("latitude"));
            assertEquals("2.250000", stored("longitude"));
        } finally {
            // The default locale is JVM-wide, so it is restored in finally to keep it from leaking
            // into later tests.
            Locale.setDefault(before);
        }
    }

    @Test
    public void deviceLocationIsUsedWhenTheAppSetsNone() {
        startReady();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.25);
        fix.setLongitude(13.5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The shadow LocationManager now reports this fix as the GPS provider's last known
        // location, with the provider on.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        load();
        assertNull("no permission, no location", stored("latitude"));
        assertNull("no GDPR flag set, nothing written", stored("gdpr"));

        // Only the permission changes, so the next load now stores the fix with six decimals:
        // 52.25 becomes 52.250000.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        load();
        assertEquals("52.250000", stored("latitude"));
        assertEquals("13.500000", stored("longitude"));
    }
}
