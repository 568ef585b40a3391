/*
 * Names the states a social post can be in, from hidden to queued.
 */
package com.velnemex.velnemex;

public enum SocialPostStatus{
    STAT_HIDDEN,
    STAT_SUCCESS ,
    STAT_FAILED ,
    STAT_INPROGRESS,
    STAT_QUEUED
}
