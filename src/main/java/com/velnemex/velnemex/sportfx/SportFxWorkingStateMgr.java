/*
 * Keeps a saved state string and a project duration in static fields shared across the whole
 * process. Every accessor is static, so the lazily created instance carries no data of its own.
 * reset() returns both fields to an empty string and 0.
 */
package com.velnemex.velnemex.sportfx;

public class SportFxWorkingStateMgr {
    private static SportFxWorkingStateMgr instance;
    private static String saveState = "";
    private static float duration;

    private SportFxWorkingStateMgr() {
    }

    public static SportFxWorkingStateMgr getInstance() {
        if (instance == null) {
            instance = new SportFxWorkingStateMgr();
        }

        return instance;
    }

    public static String getSaveState() {
        return saveState;
    }

    public static void setState(String state) {
        saveState = state;
    }

    public static float getDuration() {
        return duration;
    }

    public static void setDuration(float duration) {
        SportFxWorkingStateMgr.duration = duration;
    }

    public static void reset() {
        saveState = "";
        duration = 0.0f;
    }

}
