/*
 * Unchecked error that OTA tasks throw or report, built from either a message or a cause.
 */
package com.mm.vod.ota;

public class OtaException extends RuntimeException {
    public OtaException(String message) {
        super(message);
    }

    public OtaException(Throwable cause) {
        super(cause);
    }
}
