package com.mm.vod.ota.inner;

/**
 * Callers get the current OTA host from host() and another host from next().
 */
public interface HostProvider {
    /**
     * @return ota host url
     */
    String host();

    /**
     * @return next ota query host url
     */
    String next();
}
