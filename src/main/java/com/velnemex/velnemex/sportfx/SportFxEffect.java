/*
 * Mutable record of one effect's text fields, variation choices and placement. Two lookup methods
 * let callers read a field by its name string.
 */
package com.velnemex.velnemex.sportfx;

import java.util.ArrayList;

public class SportFxEffect {
    public String bigPlayVariation;
    public String headToHeadVariation;
    public String jumboScoreboardVariation;
    public String compactVariation;
    public String stripVariation;
    public String blockTextVariation;
    public String variation;

    public String text;

    // big play
    public String firstLine;
    public String secondLine;

    public String playText;
    public String playerNumber;
    public String playerName;
    public String playerPosition;
    public String playerDescription;
    public String playerStatsTitle;
    public ArrayList<String> playerStats;

    // head to head
    public String segmentSubText;

    // jumbo scoreboard
    public String callToActionText;

    // block text
    public String bigPhrase;
    public String bigPhraseText;

    // game day
    public  String gameDayText;
    public  String gameDaySubText;
    public ArrayList<String> gameDayMultiLine;
    public ArrayList<String> cornerText;


    public boolean isDrawn;
    public boolean isLoading;

    /**
     * offset and duration are strings here, while SportFxMediaEffect holds the same values as
     * floats.
     */
    public String offset;
    public int colorId;

    public int editorId;
    public float playAt;
    public float positionY;
    public String font;
    public SportFxScore lastScore;
    public int gameId;
    public String effectId;
    public int mediaEditorId;

    public String duration;

    /**
     * Playback effects attached to this effect, each with its own id, offset and duration strings.
     */
    ArrayList<SportFxMediaPlaybackEffect> childMediaPlaybackEffects;

    /**
     * Maps a property key to the matching text field. An unknown key gives an empty string, while
     * a known key whose field was never set gives null, so callers see two different results for a
     * missing value. List fields such as playerStats and gameDayMultiLine have no key here.
     */
    public String getStringValue(String propertyKey) {

        switch (propertyKey) {
            case "firstLine":
                return firstLine;
            case "secondLine":
                return secondLine;
            case "playText":
                return playText;
            case "playerNumber":
                return playerNumber;
            case "playerName":
                return playerName;
            case "playerPosition":
                return playerPosition;
            case "playerDescription":
                return playerDescription;
            case "playerStatsTitle":
                return playerStatsTitle;
            case "segmentSubText":
                return segmentSubText;
            case "callToActionText":
                return callToActionText;
            case "bigPhrase":
                return bigPhrase;
            case "bigPhraseText":
                return bigPhraseText;
            case "gameDayText":
                return gameDayText;
            case "gameDaySubText":
                return gameDaySubText;
            case "text":
                return text;


        }
        return "";
    }


    /**
     * Same kind of lookup for the six per-layout variation fields. The plain variation field
     * cannot be read by name, and an unknown name returns an empty string, not null.
     */
    public String getVariation(String variationField) {
        switch (variationField) {
            case "headToHeadVariation":
                return headToHeadVariation;
            case "bigPlayVariation":
                return bigPlayVariation;
            case "stripVariation":
                return stripVariation;
            case "blockTextVariation":
                return blockTextVariation;
            case "compactVariation":
                return compactVariation;
            case "jumboScoreboardVariation":
                return jumboScoreboardVariation;

        }
        return "";
    }


}
