package com.ixberen.hud.http;

/** A failed request: the backend's non-zero code and msg, or -1 and the cause's text. */
public class ApiException extends RuntimeException {
    private final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
