package me.fennoto.aifriend.ai;

import java.io.IOException;

/**
 * A reply with an HTTP status other than success; the status tells callers why.
 */
public final class ApiException extends IOException {

    private final int status;

    public ApiException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int status() {
        return status;
    }
}
