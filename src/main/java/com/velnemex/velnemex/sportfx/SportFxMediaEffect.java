/*
 * Plain holder placing an effect on a media item by offset and duration.
 */
package com.velnemex.velnemex.sportfx;

public class SportFxMediaEffect {
    int editorId;
    String effectId;
    int mediaIndex;
    float offset;
    float duration;
}
