/*
 * Checks the provider declared in the manifest, which Robolectric creates together with the app.
 * It must install OtaManager with the app and the default EventBus, and serve files under the
 * app's files/ota folder by content URI.
 */
package com.mm.vod.ota.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.net.Uri;

import com.mm.vod.ota.OtaManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
public class OtaFileProviderTest {

    @Test
    public void manifestProviderInstallsModuleAndServesOtaFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "ota/apk/5.apk");
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("new version");
        }

        // The URI path ota/apk/5.apk maps to the file written above under getFilesDir(); the
        // authority has to match the manifest's provider.
        Uri uri = Uri.parse("content://com.mm.vod.ota.provider/ota/apk/5.apk");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                app.getContentResolver().openInputStream(uri)))) {
            assertEquals("new version", reader.readLine());
        }
        // Passing shows that the provider ran install() without any call from the test.
        assertSame(app, OtaManager.getApplication());
        assertSame(EventBus.getDefault(), OtaManager.getConfig().getCallback().getEventBus());
    }
}
