/*
 * Decoration choices that SocialLayout forwards to its SocialButton.
 */
package com.velnemex.velnemex;

public enum SocialDecoration{
    DECOR_NONE,
    DECOR_LOCK,
    DECOR_REDX,
}
