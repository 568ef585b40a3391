/*
 * Holds one editing session's media and effect layers with timing and loading flags, and answers
 * lookups over effectsList. The static check and isReady let callers confirm that layers exist and
 * are drawn before using them, and each lookup scans effectsList in list order, returning the
 * first match or null.
 */
package com.velnemex.velnemex.sportfx;

import java.util.ArrayList;

public class SportFxState {

    String mediaMode;
    boolean isLoading;
    float duration;
    float currentTime;
    SportFxEffect editingEffect;
    ArrayList<SportFxEffect> effectsList;
    ArrayList<SportFxMedia> mediaList;
    SportFxArtboard artboard;

    /**
     * True only when the state exists and has at least one effect, so a caller can then read
     * getEffect(0) without an index error.
     */
    public static boolean hasStateAndEffects(SportFxState sportFxState) {
        return (sportFxState != null && sportFxState.effectsList != null && sportFxState.effectsList.size() >= 1);
    }

    //not sure this is the most efficient?
    public SportFxEffect getEffectById(String effectId) {
        // A null id returns null before the loop runs; otherwise this is a linear scan that
        // expects effectsList to be set.
        if (effectId == null) return null;
        for (SportFxEffect effect : effectsList) {
            if (effectId.equals(effect.effectId)) {
                return effect;
            }
        }
        return null;
    }

    public boolean isReady() {
        // An empty list passes the loop and returns true, while a null list returns false.
        if (effectsList == null) return false;
        for (SportFxEffect effect : effectsList) {
            if (!effect.isDrawn || effect.isLoading) return false;
        }
        return true;
    }

    public SportFxEffect findPauseEffect() {
        // Returns the owning layer of the first child playback effect whose id is exactly "pause",
        // searched in list order.
        for (SportFxEffect effect : effectsList) {
            if (effect.childMediaPlaybackEffects != null && effect.childMediaPlaybackEffects.size() > 0) {
                for (SportFxMediaPlaybackEffect mediaPlaybackEffect : effect.childMediaPlaybackEffects) {
                    if ("pause".equals(mediaPlaybackEffect.effectId)) { // TODO: does this need to be fixed to find an end-time of a range effect?
                        return effect;
                    }
                }
            }
        }
        return null;
    }

    public SportFxEffect getEffect(int layerNum) {
        // layerNum is a direct index into effectsList, so an out-of-range value throws
        // IndexOutOfBoundsException.
        return effectsList.get(layerNum);
    }
}
