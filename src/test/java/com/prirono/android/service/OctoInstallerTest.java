/*
 * Robolectric tests for OctoInstaller.installFromAssets, which fills files/prirono from the app's
 * assets. After an install the directory should hold a client binary under bin, a version marker
 * named for the ABI and an AllFilesCopied marker. Any earlier contents and the joined
 * octofiles.zip should be gone. The tests also check that a present version marker makes a repeat
 * call do nothing, and that an unknown ABI or missing assets end in a FileNotFoundException with a
 * specific message.
 */
package com.prirono.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OctoInstallerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final File dir = new File(context.getFilesDir(), "prirono");

    @Test
    public void joinsThePartsAndUnzipsThemInPlaceOfTheOldContents() throws Exception {
        // A stray file is placed first. It must be gone afterwards, which shows the old contents
        // are removed rather than overwritten around.
        File old = new File(dir, "old");
        dir.mkdirs();
        old.createNewFile();

        OctoInstaller.installFromAssets(context);
        File client = new File(dir, "bin/octoclient");
        assertEquals("Placeholder for the streaming client's files.\n",
                new String(Files.readAllBytes(client.toPath()), "UTF-8"));
        assertTrue(new File(dir, "armeabi-v7a_version_1.0").exists());
        assertTrue(new File(dir, "AllFilesCopied").exists());
        assertFalse(old.exists());
        assertFalse(new File(dir, "octofiles.zip").exists());
    }

    @Test
    public void installsNothingWhileThatVersionsMarkerIsThere() throws Exception {
        OctoInstaller.installFromAssets(context);
        File client = new File(dir, "bin/octoclient");
        // One installed file is deleted and the install is called again. The file staying absent
        // shows that the second call installed nothing while the version marker was still present.
        client.delete();
        OctoInstaller.installFromAssets(context);
        assertFalse(client.exists());
    }

    @Test
    public void failsForAnUnknownPlatformAndForMissingAssets() {
        // CPU_ABI is overwritten by reflection. mips is rejected as a platform, while x86 is
        // accepted but its assets are absent here, which gives the second message.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "mips");
        assertEquals("Unknown or unsupported platform mips!", assertThrows(FileNotFoundException.class,
                () -> OctoInstaller.installFromAssets(context)).getMessage());
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
        assertEquals("Required assets octofiles-android_x86 are missing", assertThrows(
                FileNotFoundException.class, () -> OctoInstaller.installFromAssets(context)).getMessage());
    }
}
