package com.mm.vod.ota.provider;

import androidx.core.content.FileProvider;

import com.mm.vod.ota.OtaManager;

/**
 * by using this provider ,developer don't need to customize their application
 * to init OTA module.
 */
public class OtaFileProvider extends FileProvider {

    @Override
    public boolean onCreate() {
        // Content providers start before Application.onCreate, so OTA installs without any
        // application code.
        OtaManager.install(getContext());
        return super.onCreate();
    }
}
