/*
 * Serializable record of one stoppage status: display texts, description and flags parsed from the
 * server.
 */
package com.velnemex.velnemex.util;

import java.io.Serializable;

public class Stoppage implements Serializable {
    public String  minDisplay;
    public String  longDisplay;
    public String  description;
    public boolean shouldHaveResumeDate;
    public boolean isFinalStatus;
    public boolean isNoContest;
    public boolean shouldRetainScore;
    public boolean shouldHaveWinner;
}
