/*
 * Checks that PersistInfoHelper's static state (boughtIds, ticketsCount, ticketsInfinity and
 * firstLaunch) is written by updatePersistInfo to .airpano/config under the app's files directory
 * and read back by loadPersistInfo. keepSomeState sets values that differ from the defaults and
 * saves them, and the restart test calls Host.prepare again before loading, as a restart. The
 * other test shows that a missing file and an empty one both leave the defaults, and that
 * updatePersistInfo writes nothing while external storage is unmounted.
 */
package com.calrotro.airpanopanorama.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.calrotro.airpanopanorama.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PersistInfoHelperTest {

    private Context app;
    private File config;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        app = RuntimeEnvironment.getApplication();
        config = new File(app.getFilesDir(), ".airpano/config");
    }

    private void keepSomeState() {
        PersistInfoHelper.boughtIds.addAll(Arrays.asList(1L, 3L));
        PersistInfoHelper.ticketsCount = 4L;
        PersistInfoHelper.ticketsInfinity = 1L;
        PersistInfoHelper.firstLaunch = false;
        PersistInfoHelper.updatePersistInfo(app);
    }

    private void assertDefaults() {
        assertEquals(Arrays.asList(), PersistInfoHelper.boughtIds);
        assertEquals(Long.valueOf(0), PersistInfoHelper.ticketsCount);
        assertEquals(Long.valueOf(0), PersistInfoHelper.ticketsInfinity);
        assertTrue(PersistInfoHelper.firstLaunch);
    }

    @Test
    public void keepsTheStateAcrossRestarts() throws Exception {
        keepSomeState();
        assertTrue(config.length() > 0);

        Host.prepare();
        PersistInfoHelper.loadPersistInfo(app);

        assertEquals(Arrays.asList(1L, 3L), PersistInfoHelper.boughtIds);
        assertEquals(Long.valueOf(4), PersistInfoHelper.ticketsCount);
        assertEquals(Long.valueOf(1), PersistInfoHelper.ticketsInfinity);
        assertFalse(PersistInfoHelper.firstLaunch);
    }

    @Test
    public void aMissingOrEmptyFileOrUnmountedStorageLeavesTheDefaults() throws Exception {
        assertFalse(config.exists());
        PersistInfoHelper.loadPersistInfo(app);
        assertDefaults();
        // File.length() is 0 for a missing file and for an empty one, so this holds whether or not
        // the load created the file; the second load covers whichever state is left.
        assertEquals(0, config.length());
        PersistInfoHelper.loadPersistInfo(app);
        assertDefaults();

        // Unmounted storage: the values are set and saved, yet the file stays empty.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        keepSomeState();
        assertEquals(0, config.length());
    }
}
