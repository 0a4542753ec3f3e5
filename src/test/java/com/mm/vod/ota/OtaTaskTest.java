/*
 * Robolectric tests of OtaTask against a MockWebServer. setUp installs the module through its
 * provider and points the config at the server. The server returns a throttled apk body for paths
 * under /apk/ and the swappable update reply for everything else. Listener events and errors go
 * into blocking queues, and EventBus events into a list, so the tests can wait on them. await()
 * and startDownloadService() drive the main looper and FileDownloader's service, which Robolectric
 * does not run by itself. The tests cover the check request, no-update replies, failures and host
 * fallback, periodic checks, and downloads with their md5 check.
 */
package com.mm.vod.ota;

import static android.os.Looper.getMainLooper;
import static com.mm.vod.ota.OtaEvent.Event.OTA_EVENT_CHECK_NEW_VERSION_FAILED;
import static com.mm.vod.ota.OtaEvent.Event.OTA_EVENT_CHECK_NEW_VERSION_HAVE;
import static com.mm.vod.ota.OtaEvent.Event.OTA_EVENT_CHECK_NEW_VERSION_NULL;
import static com.mm.vod.ota.OtaEvent.Event.OTA_EVENT_CHECK_NEW_VERSION_START;
import static com.mm.vod.ota.OtaEvent.Event.OTA_EVENT_DOWNLOAD_NEW_VERSION_COMPLETE;
import static com.mm.vod.ota.OtaEvent.Event.OTA_EVENT_DOWNLOAD_NEW_VERSION_FAILED;
import static com.mm.vod.ota.OtaEvent.Event.OTA_EVENT_DOWNLOAD_NEW_VERSION_PROGRESS;
import static com.mm.vod.ota.OtaEvent.Event.OTA_EVENT_TASK_START;
import static com.mm.vod.ota.OtaEvent.Event.OTA_EVENT_TASK_STOP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.mm.vod.ota.provider.OtaFileProvider;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class OtaTaskTest {

    /**
     * As a JUnit rule, the server starts before each test and shuts down after it, so every test
     * gets a fresh port and request count.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();

    private static final String APK = "new version";
    /**
     * Used as the md5 in update replies whose download must pass the check, so it has to be
     * changed together with APK.
     */
    private static final String APK_MD5 = "3a705a4e4cd854dfe728f7cc410f851c";

    /**
     * Volatile because the dispatcher reads it on MockWebServer's thread while the test thread
     * swaps it between task starts.
     */
    private volatile MockResponse update;
    private final BlockingQueue<OtaEvent> events = new LinkedBlockingQueue<>();
    /**
     * Copy-on-write so that events posted from other threads can be added while the test reads the
     * list.
     */
    private final List<OtaEvent> busEvents = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Throwable> errors = new LinkedBlockingQueue<>();

    private final OtaTask.OtaTaskListener listener = new OtaTask.OtaTaskListener() {
        @Override
        public void onEvent(OtaTask otaTask, OtaEvent otaEvent) {
            events.add(otaEvent);
        }

        @Override
        public void onError(OtaTask otaTask, Throwable throwable) {
            errors.add(throwable);
        }
    };

    @Subscribe
    public void onBusEvent(OtaEvent event) {
        busEvents.add(event);
    }

    @Before
    public void setUp() {
        // Android creates the manifest's provider, which installs the module.
        Robolectric.buildContentProvider(OtaFileProvider.class).create();
        // setHost also resets the host index to 0, so every test starts at the mock server.
        OtaManager.getConfig().setHost(server.url("/").toString());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The APK's 11 bytes go out 4 at a time every 300 ms, in three chunks over about
                // 900 ms, which leaves room for progress events. Every other path, including the
                // ota/update POST, gets the current update reply.
                return request.getPath().startsWith("/apk/")
                        ? new MockResponse().setBody(APK).throttleBody(4, 300, TimeUnit.MILLISECONDS) : update;
            }
        });
        // By default the reply offers version 5 with an md5 that differs from APK_MD5, so a
        // download against it fails the check.
        update = result(5, "0123456789abcdef0123456789abcdef");
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private MockResponse result(int version, String md5) {
        return new MockResponse().setBody("{\"result\":{\"updateVersion\":" + version + ",\"url\":\""
                + server.url("/apk/" + version + ".apk") + "\",\"md5\":\"" + md5 + "\"}}");
    }

    /** Waits for the event, idling the main looper that FileDownloader reports through. */
    private OtaEvent await(OtaEvent.Event event) throws InterruptedException {
        // Waits up to 400 rounds of about 50 ms. Events of other types are polled and dropped, so
        // an event that one await has already passed over can't be awaited again.
        for (int i = 0; i < 400; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            OtaEvent e = events.poll(50, TimeUnit.MILLISECONDS);
            if (null != e && e.event == event) {
                return e;
            }
        }
        throw new AssertionError("no " + event);
    }

    /** Android's part: starts the service that FileDownloader asks for (once per process). */
    static void startDownloadService() throws InterruptedException {
        // Stops as soon as FileDownloader is connected, or after 100 tries; each recorded start
        // intent is turned into a created and started service.
        for (int i = 0; i < 100 && !FileDownloader.getImpl().isServiceConnected(); i++) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (null != intent) {
                Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, intent)
                        .create().startCommand(0, 1);
            }
            // Gives the service binding time to connect before the next check.
            Thread.sleep(50);
        }
    }

    /**
     * Binding port 0 picks a free port, and closing the socket leaves nothing listening there, so
     * connections to this host are refused.
     */
    private static String closedHost() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    @Test
    public void checkFindsNewVersion() throws Exception {
        OtaTask task = new OtaTask.Builder().setListener(listener).setDid("d1").setUpdateType("apk")
                .setCurrentVersion(4).setAppId("app").build();
        task.start();

        // Each poll waits at most 10 seconds; a null result would fail with a NullPointerException
        // instead of an assertion message.
        assertEquals(OTA_EVENT_TASK_START, events.poll(10, TimeUnit.SECONDS).event);
        assertEquals(OTA_EVENT_CHECK_NEW_VERSION_START, events.poll(10, TimeUnit.SECONDS).event);
        OtaEvent have = events.poll(10, TimeUnit.SECONDS);
        assertEquals(OTA_EVENT_CHECK_NEW_VERSION_HAVE, have.event);
        // The extra of the HAVE event is the offered updateVersion as text.
        assertEquals("5", have.extra);
        assertEquals(server.url("/apk/5.apk").toString(), task.getUpdateInfo().getUrl());
        assertEquals("0123456789abcdef0123456789abcdef", task.getUpdateInfo().getMd5());
        // Three bus events for three listener events: each event is also posted on the default
        // EventBus.
        assertEquals(3, busEvents.size());
        assertEquals(have.toString(), busEvents.get(2).toString());

        // takeRequest gives the first request the server recorded, which here is the check POST
        // with its JSON body.
        JsonObject params = JsonParser.parseString(server.takeRequest().getBody().readUtf8())
                .getAsJsonObject();
        assertEquals("d1", params.get("did").getAsString());
        assertEquals("apk", params.get("updateType").getAsString());
        // currentVersion is compared as the string "4", while appVer is read as an int.
        assertEquals("4", params.get("currentVersion").getAsString());
        assertEquals(4, params.get("appVer").getAsInt());
        assertEquals("app", params.get("appId").getAsString());
        // Only the presence of these keys is checked, because their values depend on the
        // Robolectric device.
        for (String key : new String[]{"language", "brand", "model", "os"}) {
            assertTrue(key, params.has(key));
        }
    }

    @Test
    public void checkReportsNoVersionFailuresAndMovesOnToNextHost() throws Exception {
        OtaTask task = new OtaTask.Builder().setListener(listener).build();
        // The task is started four times, with a different server reply or host list before each
        // start.
        update = new MockResponse().setBody("{\"result\":null}");
        task.start();
        await(OTA_EVENT_CHECK_NEW_VERSION_NULL);

        update = new MockResponse().setResponseCode(500);
        task.start();
        await(OTA_EVENT_CHECK_NEW_VERSION_FAILED);
        Throwable error = errors.poll(5, TimeUnit.SECONDS);
        boolean callbackLogged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OTA")) {
            // The same Throwable object must reach both the listener and OtaManager's callback,
            // which logs it under OTA with the task uuid.
            callbackLogged |= item.throwable == error && item.msg.contains(task.getUuid());
        }
        assertTrue(callbackLogged);

        update = result(6, "");
        // setHost resets the index, so the closed host is tried first and the interceptor then
        // moves on to the mock server.
        OtaManager.getConfig().setHost(closedHost() + "," + server.url("/"));
        task.start();
        assertEquals("6", await(OTA_EVENT_CHECK_NEW_VERSION_HAVE).extra);

        // With both hosts refused, the interceptor rethrows after trying each one, and the check
        // fails.
        OtaManager.getConfig().setHost(closedHost() + "," + closedHost());
        task.start();
        await(OTA_EVENT_CHECK_NEW_VERSION_FAILED);
        assertNotNull(errors.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void periodicCheckRepeatsUntilStop() throws Exception {
        final OtaTask task = new OtaTask.Builder().setListener(new OtaTask.OtaTaskListener() {
            @Override
            public void onEvent(OtaTask otaTask, OtaEvent otaEvent) {
                listener.onEvent(otaTask, otaEvent);
                // Stops on the second HAVE, when the server has answered two checks.
                if (otaEvent.event == OTA_EVENT_CHECK_NEW_VERSION_HAVE && server.getRequestCount() == 2) {
                    otaTask.stop();
                }
            }

            @Override
            public void onError(OtaTask otaTask, Throwable throwable) {
            }
        }).setTaskMode(OtaTask.OtaTaskMode.PEROIDIC, 100).build();
        task.start();

        await(OTA_EVENT_CHECK_NEW_VERSION_HAVE);
        await(OTA_EVENT_CHECK_NEW_VERSION_HAVE);
        await(OTA_EVENT_TASK_STOP);
        // Leaves time for more checks in case stop() had not cancelled the schedule; the count
        // must stay at 2.
        Thread.sleep(500);
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void downloadsNewVersion() throws Exception {
        update = result(5, APK_MD5);
        OtaTask task = new OtaTask.Builder().setListener(listener).setUpdateType("apk").build();
        task.start();
        await(OTA_EVENT_CHECK_NEW_VERSION_HAVE);
        task.startDownloading();
        try {
            // A second call while the first download is in progress must throw OtaException.
            task.startDownloading();
            fail();
        } catch (OtaException expected) {
        }
        // The service is started only after both calls, so it is not yet connected when the
        // download is requested.
        startDownloadService();

        await(OTA_EVENT_DOWNLOAD_NEW_VERSION_PROGRESS);
        // The COMPLETE extra is the file name taken from the url.
        assertEquals("5.apk", await(OTA_EVENT_DOWNLOAD_NEW_VERSION_COMPLETE).extra);
        assertEquals(APK, new String(Files.readAllBytes(Paths.get(task.getTargetFileName()))));
        assertEquals(OtaTask.OtaState.OTA_STATE_DOWNLOADING_NEW_VERSION_DONE, task.getOtaState());
    }

    @Test
    public void autoDownloadChecksMd5AndLaterCheckClearsOldFiles() throws Exception {
        update = result(5, APK_MD5);
        OtaTask task = new OtaTask.Builder().setListener(listener).setUpdateType("apk")
                .setAutoDownloading(true).build();
        task.start();
        await(OTA_EVENT_CHECK_NEW_VERSION_HAVE);
        startDownloadService();
        await(OTA_EVENT_DOWNLOAD_NEW_VERSION_COMPLETE);
        // old.apk is placed in the download's folder to show that a later check clears that
        // folder.
        File old = new File(new File(task.getTargetFileName()).getParentFile(), "old.apk");
        assertTrue(old.createNewFile());

        // The same version with an md5 that does not match the downloaded file.
        update = result(5, "0123456789abcdef0123456789abcdef");
        task.start();
        // The test expects the mismatch to fail the download, remove both files and report an
        // error to the listener.
        assertEquals("md5 mismatch of downloaded file", await(OTA_EVENT_DOWNLOAD_NEW_VERSION_FAILED).extra);
        assertFalse(old.exists());
        assertFalse(new File(task.getTargetFileName()).exists());
        assertNotNull(errors.poll(5, TimeUnit.SECONDS));
    }
}
