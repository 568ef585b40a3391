/*
 * Callback contract that delivers a selected team's identifier to an implementing listener.
 */
package com.velnemex.velnemex.adapters;

public interface OnTeamSelectedListener {
    void onTeamSelected(Integer teamId);
}
