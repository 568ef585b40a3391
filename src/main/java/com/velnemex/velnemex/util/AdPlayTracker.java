/*
 * Process-wide singleton that remembers the tag of the last ad played.
 */
package com.velnemex.velnemex.util;

public class AdPlayTracker {
    private static AdPlayTracker instance;

    private String lastPlayedTag;

    private AdPlayTracker() {}

    public static AdPlayTracker getInstance() {
        if (instance == null) instance = new AdPlayTracker();
        return instance;
    }

    public void setLastPlayedTag(String lastPlayedTag) {
        // Null is ignored, so once a tag is set it can be replaced but never cleared. Before the
        // first non-null call the getter returns null.
        if (lastPlayedTag != null)
            this.lastPlayedTag = lastPlayedTag;
    }

    public String getLastPlayedTag() {
        return lastPlayedTag;
    }
}
