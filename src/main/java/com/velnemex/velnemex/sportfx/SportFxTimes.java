/*
 * Holds one moment as media time, project time and media index.
 */
package com.velnemex.velnemex.sportfx;

public class SportFxTimes {
    public float mediaTime;
    public float projectTime;
    public int mediaIndex;
}
