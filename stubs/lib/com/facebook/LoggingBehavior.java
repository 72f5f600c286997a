/*
 * Stand-in for the sign-in service: the Facebook SDK 3 LoggingBehavior, written for this app from
 * its calls only.
 */
package com.facebook;

/**
 * What the SDK may log.
 */
public enum LoggingBehavior {
    INCLUDE_ACCESS_TOKENS
}
