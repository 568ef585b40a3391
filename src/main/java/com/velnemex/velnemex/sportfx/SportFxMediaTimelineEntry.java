/*
 * Plain holder of one timeline segment: its media, player and media time ranges, playback rate,
 * and attached effects.
 */
package com.velnemex.velnemex.sportfx;

import java.util.ArrayList;

public class SportFxMediaTimelineEntry {
    String desc;
    int mediaIndex;
    float duration;
    float playerStart;
    float playerEnd;
    float rate;
    float mediaStart;
    float mediaEnd;
    ArrayList<Integer> mediaEffectEditorIds;
    ArrayList<SportFxMediaEffect> mediaEffects;
    int mediaEditorId;
}
