package com.mm.vod.ota.model;

/**
 * The newer version that the ota server offers.
 */
public class UpdateInfo {
    private int updateVersion;
    private String url;
    private String md5;

    public int getUpdateVersion() {
        return updateVersion;
    }

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }
}
