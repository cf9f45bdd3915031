/*
 * Unchecked error carrying the HTTP status the hub answered with, besides the message.
 */
package com.brivivel.android.app.rest;

/**
 * The hub refused the request's access code.
 */
public class SecurityRestException extends RuntimeException {
    public final int status;

    public SecurityRestException(String message, int status) {
        super(message);
        this.status = status;
    }
}
