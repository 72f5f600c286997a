/*
 * Stand-in for the sign-in service: the Facebook SDK 3 SessionState, written for this app from
 * its calls only.
 */
package com.facebook;

/**
 * States of a stand-in Session.
 */
public enum SessionState {
    CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED;
    }
}
