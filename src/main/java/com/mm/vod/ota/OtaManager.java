/*
 * Holds the module's process-wide state. install() stores the application, builds the single
 * OtaConfig and sets FileDownloader up; the config's callback hands out FileDownloader's shared
 * instance and EventBus's default bus, and logs task errors. Both getters return null until
 * install() has run, and RetrofitFactory reads the config, so install() must come first.
 */
package com.mm.vod.ota;

import android.app.Application;
import android.content.Context;

import com.liulishuo.filedownloader.FileDownloader;
import com.mm.vod.ota.inner.OtaLogger;

import org.greenrobot.eventbus.EventBus;

/**
 * Entry of the ota module, installed by {@link com.mm.vod.ota.provider.OtaFileProvider}.
 */
public final class OtaManager {

    private static Application application;
    private static OtaConfig config;

    private OtaManager() {
    }

    public static void install(Context context) {
        application = (Application) context.getApplicationContext();
        // Each install() call builds a new config with the default hosts, so a host list set
        // earlier through setHost is dropped.
        config = new OtaConfig(new OtaCallback() {
            @Override
            public FileDownloader getFileDownloader() {
                return FileDownloader.getImpl();
            }

            @Override
            public EventBus getEventBus() {
                return EventBus.getDefault();
            }

            @Override
            public void onError(OtaTask task, Throwable throwable) {
                // Logged under the OTA tag with the task's uuid; OtaTaskTest finds this log entry
                // by that tag and uuid.
                OtaLogger.e(throwable, "uuid:%s error", task.getUuid());
            }
        });
        FileDownloader.setup(application);
    }

    public static Application getApplication() {
        return application;
    }

    public static OtaConfig getConfig() {
        return config;
    }
}
