/*
 * Runs the whole flow by hand, with no assertions. It installs the module through its provider,
 * points the config at the ota.host property and starts an auto-downloading apk check as version
 * ota.version. A loop pumps the main looper and drains the listener's events. It starts
 * FileDownloader's service when a new version is reported. When the download completes, it shows
 * the download dialog and prints the version that the dialog displays. It returns on no update, on
 * a failure event, or when the loop runs out.
 */
package com.mm.vod.ota;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.mm.vod.ota.provider.OtaFileProvider;
import com.mm.vod.ota.ui.OtaDownloadDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the app under Robolectric against the OTA server at -Dota.host, as the app of version
 * -Dota.version: see the README's Run section.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaExample {

    @Test
    public void run() throws Exception {
        // Must come before getConfig(), which stays null until the provider has installed the
        // module.
        Robolectric.buildContentProvider(OtaFileProvider.class).create(); // Android's part
        FragmentManager fm = Robolectric.buildActivity(FragmentActivity.class).setup().get()
                .getSupportFragmentManager();
        // An unset ota.host gives null here, and setHost then throws on split.
        OtaManager.getConfig().setHost(System.getProperty("ota.host"));
        final BlockingQueue<OtaEvent> events = new LinkedBlockingQueue<>();
        OtaTask task = new OtaTask.Builder().setUpdateType("apk").setAutoDownloading(true)
                .setCurrentVersion(Integer.getInteger("ota.version")).setListener(new OtaTask.OtaTaskListener() {
                    @Override
                    public void onEvent(OtaTask otaTask, OtaEvent otaEvent) {
                        System.out.println(otaEvent);
                        events.add(otaEvent);
                    }

                    @Override
                    public void onError(OtaTask otaTask, Throwable throwable) {
                        System.out.println("error: " + throwable);
                    }
                }).build();
        task.start();
        // The polls bound the real wait: 1200 rounds of up to 50 ms each is about a minute.
        for (int i = 0; i < 1200; i++) {
            // Runs callbacks that were posted to the main looper, which FileDownloader reports
            // through, so events can reach the queue.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            OtaEvent event = events.poll(50, TimeUnit.MILLISECONDS);
            if (null == event) {
                continue;
            }
            switch (event.event) {
                case OTA_EVENT_CHECK_NEW_VERSION_HAVE:
                    // Robolectric only records service starts, so this helper creates the download
                    // service from the recorded intent.
                    OtaTaskTest.startDownloadService(); // Android's part
                    break;
                case OTA_EVENT_DOWNLOAD_NEW_VERSION_COMPLETE:
                    Bundle bundle = new Bundle();
                    bundle.putString(OtaDownloadDialogFragment.KEY_TARGET_VERSION,
                            task.getUpdateInfo().getUpdateVersion() + "");
                    OtaDownloadDialogFragment.show(fm, bundle);
                    // Executes the pending fragment transaction so that the dialog exists before
                    // it is looked up.
                    shadowOf(getMainLooper()).idle();
                    // get(0) relies on the dialog being the only fragment of this fresh activity.
                    TextView version = ((DialogFragment) fm.getFragments().get(0)).requireDialog()
                            .findViewById(R.id.target_version);
                    System.out.println("dialog target_version: " + version.getText());
                    return;
                case OTA_EVENT_CHECK_NEW_VERSION_NULL:
                case OTA_EVENT_CHECK_NEW_VERSION_FAILED:
                case OTA_EVENT_DOWNLOAD_NEW_VERSION_FAILED:
                    return;
                default:
            }
        }
    }
}
