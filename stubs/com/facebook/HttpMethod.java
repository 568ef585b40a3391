/*
 * Stand-in for HttpMethod of the Facebook Android SDK (not served here).
 */
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
