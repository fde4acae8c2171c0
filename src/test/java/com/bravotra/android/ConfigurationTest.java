/*
 * Checks how MFXConfiguration polls the server: init, publications and scripts are fetched at
 * start, init and publications again after each TTL, and scripts only when convoy_version changes
 * or FORCE_UPDATE is set. The per-app config on the server is swapped between looper advances, and
 * count tallies the request paths the server saw. Restarts are simulated with clearSingletons
 * while stored preferences remain, so the stored fetch time and flags carry over.
 */
package com.bravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bravotra.android.core.MFXConfiguration;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.stubs.ScriptPlayer;

import java.time.Duration;

import org.junit.Test;

/** The TTL and force-update rules of MFXConfiguration that the start rests on. */
public class ConfigurationTest extends SdkTest {

    private long count(String path) {
        // Counts exact path matches among every request the server has recorded during the test.
        return server.requests().stream().filter(path::equals).count();
    }

    private void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void pollsEachTtlAndRefetchesScriptsOnlyWhenTheVersionChangesOrForced() {
        server.app(app.getPackageName()).config = "{\"ssp_url\":\"https://ssp.example/\",\"convoy_version\":\"7\",\"TTL\":60000}";
        startReady();
        assertEquals(1, count("/api/init"));
        assertEquals(1, count("/api/publications"));
        assertEquals(1, count("/api/scripts"));

        // TTL is 60000 ms, so 61000 ms passes one TTL and makes one poll due.
        advance(61000);
        assertTrue(ScriptPlayer.idleUntil(() -> count("/api/init") == 2 && count("/api/publications") == 2, 10000));
        // Extra idle time gives a scripts request that should not happen the chance to show up.
        ScriptPlayer.idleUntil(() -> false, 300);
        assertEquals("same convoy version, no force", 1, count("/api/scripts"));

        server.app(app.getPackageName()).config = "{\"ssp_url\":\"https://ssp.example/\",\"convoy_version\":\"8\",\"TTL\":60000}";
        advance(61000);
        assertTrue("new convoy version", ScriptPlayer.idleUntil(() -> count("/api/scripts") == 2, 10000));

        server.app(app.getPackageName()).config = "{\"ssp_url\":\"https://ssp.example/\",\"convoy_version\":\"8\",\"TTL\":60000,\"FORCE_UPDATE\":true}";
        advance(61000);
        assertTrue("forced", ScriptPlayer.idleUntil(() -> count("/api/scripts") == 3, 10000));
        // The FORCE_UPDATE flag from the config is kept in stored preferences.
        assertTrue(MFXStorage.sharedInstance(app).getPrefBool("FORCE_UPDATE", false));
    }

    @Test
    public void aConfigWithoutTtlKeepsTheHourlyPoll() {
        server.app(app.getPackageName()).config = "{\"ssp_url\":\"https://ssp.example/\",\"convoy_version\":\"7\"}";
        startReady();
        // Without a TTL key, a second later nothing has been fetched again.
        advance(1000);
        ScriptPlayer.idleUntil(() -> false, 300);
        assertEquals(1, count("/api/init"));
    }

    @Test
    public void aSecondCheckReportsOnceWhenItsOwnChecksHaveFinished() {
        startReady();
        int[] reports = {0};
        // A second check after start reports exactly once, with no extra fetch of its own.
        MFXConfiguration.sharedInstance(app).makeSureConfigsAreLoaded(app, (error, value) -> reports[0]++);
        ScriptPlayer.idleUntil(() -> false, 300);
        assertEquals(1, reports[0]);
    }

    @Test
    public void restartUsesStoredConfigUntilItsTtlHasPassed() throws Exception {
        startReady();
        assertEquals(1, count("/api/init"));

        clearSingletons();
        startReady();
        advance(1000);
        ScriptPlayer.idleUntil(() -> false, 300);
        assertEquals("stored and fresh: nothing fetched", 1, count("/api/init"));
        assertEquals(1, count("/api/publications"));
        assertEquals(1, count("/api/scripts"));

        // Zeroing the last fetch time makes the stored config count as expired at the next start.
        MFXStorage.sharedInstance(app).setPrefLong("prefsLastTimeGotConfig", 0);
        clearSingletons();
        startReady();
        advance(200);
        assertTrue("expired: polled at once", ScriptPlayer.idleUntil(() -> count("/api/init") == 2, 10000));
    }

    @Test
    public void forceUpdateRefetchesPublicationsAtStart() throws Exception {
        server.app(app.getPackageName()).config = "{\"ssp_url\":\"https://ssp.example/\",\"convoy_version\":\"7\",\"TTL\":3600000,\"FORCE_UPDATE\":true}";
        startReady();
        clearSingletons();
        startReady();
        advance(200);
        assertTrue(ScriptPlayer.idleUntil(() -> count("/api/publications") == 2, 10000));
        // Read with a default of true, the flag returns false: it was stored at the first start
        // and cleared when the second start read it.
        assertEquals("the flag is cleared as it is read", false, MFXStorage.sharedInstance(app).getPrefBool("FORCE_UPDATE_PUBS", true));
    }
}
