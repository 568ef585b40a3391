/*
 * Plain holder for one game segment's id and its home and away scores.
 */
package com.velnemex.velnemex.sportfx;

public class SportFxScore {

    public String gameSegmentId;
    public String homeTeamScore;
    public String awayTeamScore;

}
