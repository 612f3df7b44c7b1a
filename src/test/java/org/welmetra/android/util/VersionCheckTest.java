/*
 * Starts the update server and MainActivity, then waits for the version check to store the newest
 * release it names. It polls for the checksum key and then compares each stored field with the
 * expected version, URLs, and the size and SHA-1 of the APK file it reads from disk.
 */
package org.welmetra.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welmetra.android.activity.MainActivity;

import phone.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    @Test
    public void startStoresTheNewestReleaseTheUpdateServerNames() throws Exception {
        StoreServer.start();
        Robolectric.buildActivity(MainActivity.class).setup();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Polls every 10 ms for at most 20000 ms and stops once the checksum is stored; on timeout
        // the assertions below fail.
        for (long end = System.currentTimeMillis() + 20000; !preferences.contains("preferences_version_checksum")
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // Size and checksum come from the file's bytes, so they match whatever file is served.
        byte[] apk = Files.readAllBytes(Path.of("stubs/host/data/updates/download/launcher.apk"));
        assertEquals(2, preferences.getInt("preferences_version_code", 0));
        assertEquals("1.1.0", preferences.getString("preferences_version_name", null));
        assertEquals("https://www.updates.example/download/launcher.apk", preferences.getString("preferences_version_url", null));
        assertEquals("https://www.updates.example/download/", preferences.getString("preferences_version_base", null));
        assertEquals(apk.length, preferences.getInt("preferences_version_size", 0));
        // The expected checksum is the SHA-1 of the APK bytes as a hex string.
        assertEquals(Hex.encode(MessageDigest.getInstance("SHA-1").digest(apk), true),
                preferences.getString("preferences_version_checksum", null));
    }
}
