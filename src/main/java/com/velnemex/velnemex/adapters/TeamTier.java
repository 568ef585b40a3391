package com.velnemex.velnemex.adapters;

import java.util.ArrayList;

/**
 * One entry of teamTierCollection: a level in the tier tree (id 1 is the root, "All").
 */
public class TeamTier {

    public int id;

    public String display;

    /**
     * Ids of the tiers directly below this one.
     */
    public ArrayList<Integer> childTiers;
}
