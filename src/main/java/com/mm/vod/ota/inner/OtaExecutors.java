/*
 * Keeps one eagerly created, process-wide scheduled executor with a single thread, so every job
 * given through schedule() runs on that thread, one at a time.
 */
package com.mm.vod.ota.inner;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Threads of the ota tasks.
 */
public final class OtaExecutors {

    private static final OtaExecutors INSTANCE = new OtaExecutors();

    private final ScheduledExecutorService schedule = Executors.newSingleThreadScheduledExecutor();

    private OtaExecutors() {
    }

    public static OtaExecutors getInstance() {
        return INSTANCE;
    }

    public ScheduledExecutorService schedule() {
        return schedule;
    }
}
