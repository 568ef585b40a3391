/*
 * Plain holder of an effect id with string offset and duration.
 */
package com.velnemex.velnemex.sportfx;

public class SportFxMediaPlaybackEffect {
    public String effectId;
    public String offset;
    public String duration;
}
