package com.mm.vod.ota.model;

/**
 * Response of the ota server.
 */
public class OtaResponse<T> {
    private T result;

    public T getResult() {
        return result;
    }
}
