/*
 * Stand-in for the sign-in service: the Facebook SDK 3 Response, written for this app from its
 * calls only.
 */
package com.facebook;

/**
 * Answer of a stand-in Request: null error on success, else a message.
 */
public class Response {

    private final String error;

    Response(String error) {
        this.error = error;
    }

    /**
     * The SDK gives a FacebookRequestError here, not a String.
     */
    public String getError() {
        return error;
    }
}
