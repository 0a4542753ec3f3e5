/*
 * Supplies the shared downloader and event bus that each OTA task uses, and receives that task's
 * errors.
 */
package com.mm.vod.ota;

import com.liulishuo.filedownloader.FileDownloader;

import org.greenrobot.eventbus.EventBus;

public interface OtaCallback {

    FileDownloader getFileDownloader();

    EventBus getEventBus();

    void onError(OtaTask task, Throwable throwable);
}
