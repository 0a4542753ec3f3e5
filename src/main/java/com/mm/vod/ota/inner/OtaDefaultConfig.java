package com.mm.vod.ota.inner;

/**
 * Default config of this ota module
 */
public class OtaDefaultConfig {

    /**
     * Connect timeout which network request interruption request.
     */
    public static final int DEFAULT_CONNECT_TIMEOUT = 30;

    /**
     * Read timeout which network request can't read data from server result data.
     */
    public static final int DEFAULT_READ_TIMEOUT = 30;

    /**
     * Default host of ota. using English comma split
     */
    public static final String DEFAULT_HOST =
            "https://ota.sample-one.example:2082,https://ota.sample-two.example:2082";
}
