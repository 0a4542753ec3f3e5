/*
 * Runs an update check against the OTA service, either once or repeated on an interval, and can
 * download the package the service offers. A task comes from Builder. start or startDelayed then
 * schedules mAction on the shared scheduler, which sends the device parameters through OtaApi and
 * passes the reply to processOtaResponse. processOtaResponse stores the UpdateInfo and may call
 * startDownloading. When the request completes or fails, nextRound runs, and it reschedules only a
 * PEROIDIC task while isRunning is true. Every event goes through post to both the callback's
 * EventBus and the listener, and errors go through postError to both. stop cancels the queued
 * check and the pending request, and pauses any download.
 */
package com.mm.vod.ota;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.mm.vod.ota.inner.OtaApi;
import com.mm.vod.ota.inner.OtaExecutors;
import com.mm.vod.ota.inner.OtaLogger;
import com.mm.vod.ota.inner.OtaUtils;
import com.mm.vod.ota.inner.RetrofitFactory;
import com.mm.vod.ota.model.OtaResponse;
import com.mm.vod.ota.model.UpdateInfo;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class OtaTask {

    /**
     * Read through getOtaState. mAction sets CHECKING; a reply or a request error sets
     * CHECKING_DONE. startDownloading sets DOWNLOADING, and DOWNLOADING_DONE is set only after the
     * md5 check passes. Nothing here sets IDLE again after the first run.
     */
    public enum OtaState {
        OTA_STATE_IDLE,
        OTA_STATE_CHECKING_NEW_VERSION,
        OTA_STATE_CHECKING_NEW_VERSION_DONE,
        OTA_STATE_DOWNLOADING_NEW_VERSION,
        OTA_STATE_DOWNLOADING_NEW_VERSION_DONE,
    }

    /**
     * SINGLE checks once per start. PEROIDIC repeats the check every interval milliseconds through
     * nextRound.
     */
    public enum OtaTaskMode {
        SINGLE,
        PEROIDIC
    }

    //all default fields
    private OtaTaskMode taskMode = OtaTaskMode.SINGLE;//default single
    /**
     * Delay in milliseconds between periodic checks. The constructor sets two hours (7,200,000
     * ms), and setTaskMode overrides it.
     */
    private long interval;//default value
    /**
     * When true, processOtaResponse starts the download as soon as a reply arrives.
     * startDownloading also sets it, so later periodic rounds keep downloading automatically.
     */
    private boolean isAutoDownloading;//default not
    private String did;
    /**
     * Sent with the request, and also names the subdirectory under files/ota where downloads go.
     * If it is left null, the path ends in the text null.
     */
    private String updateType;//default null
    /**
     * Defaults to OtaUtils.getVersion for the application context, and is sent under both
     * currentVersion and appVer.
     */
    private int currentVersion;//the same with appVer
    private String language;//default
    private String brand;//default
    private String model;//default
    private String os;//default
    private String appId = "";//default void
    private OtaTaskListener listener;
    /**
     * Taken from the OtaManager config at construction. The listener receives the same events and
     * errors.
     */
    private OtaCallback callback;//default callback by manager

    private OtaState otaState = OtaState.OTA_STATE_IDLE;
    private String uuid;
    /**
     * Volatile because start and stop may run on a different thread from mAction and the response
     * callbacks that read it.
     */
    private volatile boolean isRunning;
    /**
     * Handle of the queued check. Every reschedule cancels it first, so a task keeps at most one
     * check queued.
     */
    private ScheduledFuture<?> scheduledFuture;
    /**
     * Subscription for the in-flight update request. It is disposed on restart and on stop.
     */
    private Disposable disposable;
    /**
     * Holds the last UpdateInfo accepted from the service. startDownloading reads its url and md5,
     * so a successful check must come first.
     */
    private UpdateInfo currentUpdateInfo;

    private BaseDownloadTask baseDownloadTask;
    private OtaApi otaApi;

    private File downloadedFile;

    /**
     * Private, so tasks come only from Builder. It reads device defaults through OtaManager, which
     * therefore must be set up before a Builder is created.
     */
    private OtaTask() {
        Context context = OtaManager.getApplication();
        this.callback = OtaManager.getConfig().getCallback();
        this.currentVersion = OtaUtils.getVersion(context);
        this.language = OtaUtils.getLanguage(context);
        this.brand = Build.BRAND;
        this.model = Build.MODEL;
        this.os = Build.VERSION.RELEASE;
        this.interval = TimeUnit.HOURS.toMillis(2L);
    }

    /**
     * One check round, run on the shared scheduler. It marks the state, builds the request map,
     * posts CHECK_NEW_VERSION_START and subscribes to the update call.
     */
    private Runnable mAction = new Runnable() {
        @Override
        public void run() {
            OtaLogger.d("tid:%d tname:%s uuid:%s action is running.", Thread.currentThread().getId(), Thread.currentThread().getName(), uuid);
            otaState = OtaState.OTA_STATE_CHECKING_NEW_VERSION;
            FileDownloader.getImpl();
            // OtaApi is created once and reused by later rounds of the same task.
            if (null == otaApi) {
                otaApi = RetrofitFactory.getInstance().create(OtaApi.class);
                if (null != otaApi) {
                    OtaLogger.d("create OtaApi");
                }
            }
            // The map is rebuilt from the current fields on every round, so changes made through
            // newBuild apply from the next request.
            Map<String, Object> params = new HashMap<>();
            params.put("did", did);
            params.put("language", language);
            params.put("updateType", updateType);
            // The version is sent twice, as a string and as an int. For example, version 8 goes
            // out as "8" under currentVersion and as 8 under appVer.
            params.put("currentVersion", currentVersion + "");
            params.put("brand", brand);
            params.put("model", model);
            params.put("os", os);
            params.put("appId", appId);
            params.put("appVer", currentVersion);
            OtaLogger.i("params:%s ", new Gson().toJson(params));
            post(new OtaEvent(OtaTask.this, OtaEvent.Event.OTA_EVENT_CHECK_NEW_VERSION_START, uuid));
            disposable = otaApi.update(params)
                    .subscribe(new Consumer<OtaResponse<UpdateInfo>>() {
                        @Override
                        public void accept(OtaResponse<UpdateInfo> response) throws Exception {
                            OtaLogger.d("accept ok");
                            // A reply that arrives after stop is dropped here, and the state stays
                            // at CHECKING_NEW_VERSION.
                            if (isRunning) {
                                processOtaResponse(response);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // On a request failure the state still moves to CHECKING_DONE.
                            // Listeners then get FAILED with the message, and after that onError.
                            // A periodic task is rescheduled, so one failure does not end polling.
                            otaState = OtaState.OTA_STATE_CHECKING_NEW_VERSION_DONE;
                            OtaLogger.e(throwable, "accept throwable");
                            //try post error
                            post(new OtaEvent(OtaTask.this, OtaEvent.Event.OTA_EVENT_CHECK_NEW_VERSION_FAILED, throwable.getMessage()));
                            postError(throwable);
                            nextRound();
                        }
                    }, new Action() {
                        @Override
                        public void run() throws Exception {
                            OtaLogger.d("accept completed");
                            // Normal completion also reschedules. For a SINGLE task nothing more
                            // happens after this.
                            nextRound();
                        }
                    });
        }
    };

    private Runnable mAction1 = new Runnable() {
        @Override
        public void run() {
            OtaLogger.d("tid:%d tname:%s uuid:%s action is running.", Thread.currentThread().getId(), Thread.currentThread().getName(), uuid);
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
                OtaLogger.d("~~tid:%d tname:%s uuid:%s action is running.", Thread.currentThread().getId(), Thread.currentThread().getName(), uuid);
            }
        }
    };

    /**
     * Schedules a check with no delay.
     */
    public void start() {
        startDelayed(0);
    }

    /**
     * Restarts the task. It drops any in-flight request, sets isRunning before posting TASK_START,
     * and replaces any queued check with one that runs after delayMillis.
     */
    public void startDelayed(long delayMillis) {
        if (null != disposable && !disposable.isDisposed()) {
            disposable.dispose();
        }
        isRunning = true;
        post(new OtaEvent(OtaTask.this, OtaEvent.Event.OTA_EVENT_TASK_START, uuid));
        if (null != scheduledFuture) {
            // cancel(true) also interrupts a check that is currently running on the scheduler
            // thread.
            scheduledFuture.cancel(true);
        }
        scheduledFuture = OtaExecutors.getInstance().schedule().schedule(mAction, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Clears isRunning first, so late replies and nextRound do nothing. It then cancels the queued
     * check, posts TASK_STOP, disposes the request and pauses any download.
     */
    public void stop() {
        isRunning = false;
        if (null != scheduledFuture) {
            scheduledFuture.cancel(true);
        }
        post(new OtaEvent(OtaTask.this, OtaEvent.Event.OTA_EVENT_TASK_STOP, uuid));
        if (null != disposable && !disposable.isDisposed()) {
            disposable.dispose();
        }
        if (null != baseDownloadTask) {
            baseDownloadTask.pause();
        }
    }

    /**
     * Downloads the url of currentUpdateInfo into getTargetDir. It sets isAutoDownloading before
     * its checks, so even when it throws, later rounds still download automatically. It throws
     * OtaException while this task's download is running, or when the callback has no downloader.
     */
    public void startDownloading() throws OtaException {
        this.isAutoDownloading = true;
        if (null != baseDownloadTask && baseDownloadTask.isRunning()) {
            throw new OtaException("Download is running.");
        }
        if (null == callback || null == callback.getFileDownloader()) {
            throw new OtaException("no available downloader");
        }
        otaState = OtaState.OTA_STATE_DOWNLOADING_NEW_VERSION;
        String url = currentUpdateInfo.getUrl();
        final String expectedMd5 = currentUpdateInfo.getMd5();
        // With true, setPath treats the path as a directory, so the file name comes from the
        // download itself. Progress is reported at most every 500 ms, and a file that is already
        // complete is not fetched again.
        baseDownloadTask
                = callback.getFileDownloader()
                .create(url)
                .setPath(getTargetDir(), true)
                .setCallbackProgressMinInterval(500)
                .setForceReDownload(false)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        OtaLogger.d("pending task:%d fileName:%s soFarBytes:%d total:%d",
                                task.getId(), task.getFilename(), soFarBytes, totalBytes);
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        OtaLogger.d("progress task:%d fileName:%s soFarBytes:%d total:%d",
                                task.getId(), task.getFilename(), soFarBytes, totalBytes);
                        // The library gives the byte counts as ints; they are widened into argv1
                        // (so far) and argv2 (total).
                        post(new OtaEvent(OtaTask.this, OtaEvent.Event.OTA_EVENT_DOWNLOAD_NEW_VERSION_PROGRESS, soFarBytes, totalBytes));
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        OtaLogger.d("completed task:%d fileName:%s", task.getId(), task.getFilename());
                        // When the service gave an md5, the file is hashed and compared ignoring
                        // case. On a mismatch the file is deleted and reported as a failure, and
                        // the state stays at DOWNLOADING. An empty md5 skips the check.
                        if (!TextUtils.isEmpty(expectedMd5)) {
                            File file = new File(task.getTargetFilePath());
                            if (!expectedMd5.equalsIgnoreCase(OtaUtils.md5(file))) {
                                file.delete();
                                OtaException e = new OtaException("md5 mismatch of downloaded file");
                                post(new OtaEvent(OtaTask.this, OtaEvent.Event.OTA_EVENT_DOWNLOAD_NEW_VERSION_FAILED, e.getMessage()));
                                postError(e);
                                return;
                            }
                        }
                        otaState = OtaState.OTA_STATE_DOWNLOADING_NEW_VERSION_DONE;
                        // COMPLETE carries only the file name; getTargetFileName gives the full
                        // path.
                        post(new OtaEvent(OtaTask.this, OtaEvent.Event.OTA_EVENT_DOWNLOAD_NEW_VERSION_COMPLETE, task.getFilename()));
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        OtaLogger.d("paused task:%d", task.getId());
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        OtaLogger.d("error task:%d", task.getId());
                        post(new OtaEvent(OtaTask.this, OtaEvent.Event.OTA_EVENT_DOWNLOAD_NEW_VERSION_FAILED, e.getMessage()));
                        postError(e);
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                        // FileDownloader calls warn for a task that duplicates one already pending
                        // or running. It is only logged here.
                        OtaLogger.w("otatask:%d type:%s", task.getId(), updateType);
                    }
                });
        baseDownloadTask.start();
    }

    /**
     * Re-arms mAction after interval only for a PEROIDIC task that is still running. This keeps a
     * round that finishes after stop from scheduling another.
     */
    private void nextRound() {
        if (OtaTaskMode.PEROIDIC == taskMode && isRunning) {
            if (null != scheduledFuture) {
                scheduledFuture.cancel(true);
            }
            scheduledFuture = OtaExecutors.getInstance().schedule().schedule(mAction, interval, TimeUnit.MILLISECONDS);
        }
    }

    private String getTargetDir() {
        // Builds filesDir/ota/updateType; for example, updateType app gives .../files/ota/app.
        return OtaManager.getApplication().getFilesDir().getAbsolutePath() + File.separator
                + "ota" + File.separator + updateType;
    }

    /**
     * An empty reply or result posts CHECK_NEW_VERSION_NULL, and the state stays at
     * CHECKING_NEW_VERSION.
     */
    private void processOtaResponse(OtaResponse<UpdateInfo> response) {
        if (null == response || null == response.getResult()) {
            post(new OtaEvent(OtaTask.this, OtaEvent.Event.OTA_EVENT_CHECK_NEW_VERSION_NULL, ""));
            return;
        }
        UpdateInfo updateInfo = response.getResult();

        // If this task already downloaded to a file whose hash differs from the new md5, the
        // download is paused and the whole target directory is deleted before the new info
        // replaces the old. A partial file also fails this comparison.
        if (null != baseDownloadTask) {
            File file = new File(baseDownloadTask.getTargetFilePath());
            String md5 = OtaUtils.md5(file);
            if (null != updateInfo && !TextUtils.isEmpty(updateInfo.getMd5())
                    && !updateInfo.getMd5().equalsIgnoreCase(md5)) {
                baseDownloadTask.pause();
                File dir = new File(getTargetDir());
                if (null != dir && dir.exists()) {
                    OtaUtils.deleteDir(dir);
                }
            }
        }
        this.currentUpdateInfo = updateInfo;
        otaState = OtaState.OTA_STATE_CHECKING_NEW_VERSION_DONE;
        // HAVE is posted for any non-null result, with updateVersion as its text. No comparison
        // with currentVersion is made here.
        post(new OtaEvent(OtaTask.this, OtaEvent.Event.OTA_EVENT_CHECK_NEW_VERSION_HAVE, updateInfo.getUpdateVersion() + ""));
        if (isAutoDownloading) {
            // An OtaException thrown here leaves accept, and RxJava routes it to the error
            // consumer, so it is reported as CHECK_NEW_VERSION_FAILED.
            startDownloading();
        }
    }

    /**
     * Sends the event to the callback's EventBus when present, then to the listener, on whichever
     * thread produced it.
     */
    private void post(OtaEvent event) {
        if (null != callback && null != callback.getEventBus()) {
            callback.getEventBus().post(event);
        }
        if (null != listener) {
            listener.onEvent(OtaTask.this, event);
        }
    }

    /**
     * Sends the error to the callback and then to the listener; either may be null.
     */
    private void postError(Throwable throwable) {
        if (null != callback) {
            callback.onError(this, throwable);
        }
        if (null != listener) {
            listener.onError(this, throwable);
        }
    }

    /**
     * Wraps this same task, so the setters change the live task rather than a copy.
     */
    public Builder newBuild() {
        return new Builder(this);
    }

    public static final class Builder {
        private OtaTask otaTask;

        public Builder(@NonNull OtaTask task) {
            this.otaTask = task;
        }

        /**
         * A new task gets a random UUID that tags all its events.
         */
        public Builder() {
            this.otaTask = new OtaTask();
            this.otaTask.uuid = UUID.randomUUID().toString();
        }

        @NonNull
        public Builder setListener(@NonNull OtaTaskListener listener) {
            otaTask.listener = listener;
            return this;
        }

        @NonNull
        public Builder setAutoDownloading(@Nullable boolean isAutoDownloading) {
            otaTask.isAutoDownloading = isAutoDownloading;
            return this;
        }

        @NonNull
        public Builder setTaskMode(@NonNull OtaTaskMode taskMode, long intervalInMillis) {
            otaTask.taskMode = taskMode;
            otaTask.interval = intervalInMillis;
            return this;
        }

        @NonNull
        public Builder setDid(@Nullable String did) {
            otaTask.did = did;
            return this;
        }

        @NonNull
        public Builder setLanguage(String language) {
            otaTask.language = language;
            return this;
        }

        @NonNull
        public Builder setUpdateType(String updateType) {
            otaTask.updateType = updateType;
            return this;
        }

        @NonNull
        public Builder setCurrentVersion(int currentVersion) {
            otaTask.currentVersion = currentVersion;
            return this;
        }

        @NonNull
        public Builder setBrand(String brand) {
            otaTask.brand = brand;
            return this;
        }

        @NonNull
        public Builder setModel(String model) {
            otaTask.model = model;
            return this;
        }

        @NonNull
        public Builder setOs(String os) {
            otaTask.os = os;
            return this;
        }

        @NonNull
        public Builder setAppId(String appId) {
            otaTask.appId = appId;
            return this;
        }

        @NonNull
        public OtaTask build() {
            return otaTask;
        }
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Prefers downloadedFile when it is an existing regular file. Otherwise it returns the
     * download task's target path, even before that download is complete, and null when there is
     * no download task.
     */
    public String getTargetFileName() {
        if (null != downloadedFile && downloadedFile.exists() && downloadedFile.isFile()) {
            return downloadedFile.getAbsolutePath();
        }
        if (null != baseDownloadTask) {
            return baseDownloadTask.getTargetFilePath();
        }
        return null;
    }

    public String getUpdateType() {
        return updateType;
    }

    public UpdateInfo getUpdateInfo() {
        return this.currentUpdateInfo;
    }

    /**
     * Receives the same events and errors as the callback, for one task.
     */
    public interface OtaTaskListener {
        void onEvent(OtaTask otaTask, OtaEvent otaEvent);

        void onError(OtaTask otaTask, Throwable throwable);
    }

    public OtaState getOtaState() {
        return otaState;
    }
}
