/*
 * Carries one task notification: the task's uuid, which lifecycle, version-check or download event
 * happened, and either two numeric arguments or a text extra. toString renders the whole object as
 * JSON through Gson.
 */
package com.mm.vod.ota;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

public class OtaEvent {

    public enum Event {
        OTA_EVENT_TASK_CREATED,
        OTA_EVENT_TASK_START,
        OTA_EVENT_TASK_STOP,
        OTA_EVENT_TASK_FINALIZE,

        OTA_EVENT_CHECK_NEW_VERSION_START,
        OTA_EVENT_CHECK_NEW_VERSION_HAVE,
        OTA_EVENT_CHECK_NEW_VERSION_NULL,
        OTA_EVENT_CHECK_NEW_VERSION_FAILED,

        OTA_EVENT_DOWNLOAD_NEW_VERSION_START,
        OTA_EVENT_DOWNLOAD_NEW_VERSION_PROGRESS,
        OTA_EVENT_DOWNLOAD_NEW_VERSION_COMPLETE,
        OTA_EVENT_DOWNLOAD_NEW_VERSION_FAILED,

    }

    private OtaEvent() {
    }

    /**
     * Download progress uses this form, with argv1 as bytes so far and argv2 as total bytes; extra
     * stays null.
     */
    public OtaEvent(OtaTask task, Event event, long argv1, long argv2) {
        this.taskUuid = task.getUuid();
        this.event = event;
        this.argv1 = argv1;
        this.argv2 = argv2;
    }

    /**
     * The numeric arguments stay zero here. The task must not be null, because its uuid is read.
     */
    public OtaEvent(OtaTask task, Event event, String extra) {
        this.taskUuid = task.getUuid();
        this.event = event;
        this.extra = extra;
    }

    public String taskUuid;
    public Event event;
    public long argv1;
    public long argv2;
    public String extra;

    @NonNull
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
