package com.mm.vod.ota;

import com.mm.vod.ota.inner.HostProvider;
import com.mm.vod.ota.inner.OtaDefaultConfig;

/**
 * Config of the ota module: its callback and the ota hosts.
 */
public class OtaConfig implements HostProvider {

    private final OtaCallback callback;
    private volatile String[] hosts = OtaDefaultConfig.DEFAULT_HOST.split(",");
    private volatile int index;

    OtaConfig(OtaCallback callback) {
        this.callback = callback;
    }

    public OtaCallback getCallback() {
        return callback;
    }

    /**
     * @param host ota host urls, using English comma split
     */
    public void setHost(String host) {
        hosts = host.split(",");
        index = 0;
    }

    @Override
    public String host() {
        return hosts[index % hosts.length].trim();
    }

    @Override
    public String next() {
        index = (index + 1) % hosts.length;
        return host();
    }
}
