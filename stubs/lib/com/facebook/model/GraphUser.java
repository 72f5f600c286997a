/*
 * Stand-in for the sign-in service: the Facebook SDK 3 GraphUser, written for this app from its
 * calls only.
 */
package com.facebook.model;

import java.util.Map;

/**
 * A user's graph fields.
 */
public interface GraphUser {

    Map<String, Object> asMap();
}
