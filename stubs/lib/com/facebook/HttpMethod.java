/*
 * Stand-in for the sign-in service: the Facebook SDK 3 HttpMethod, written for this app from its
 * calls only.
 */
package com.facebook;

/**
 * Method of a stand-in Request.
 */
public enum HttpMethod {
    GET, POST
}
