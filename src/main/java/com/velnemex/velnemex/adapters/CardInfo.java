/*
 * Turns a loosely typed card map into a card kind and a numeric id. isKnownType checks whether the
 * map's "cardType" string is one of four recognised values. The map constructor reads that same
 * key to pick the Type, then reads an optional Android tracking unit, then reads the id under a
 * key chosen by the resolved Type. The other constructor sets kind and id directly.
 */
package com.velnemex.velnemex.adapters;

import java.io.Serializable;
import java.util.Map;

public class CardInfo implements Serializable {

    /**
     * Defaults to GAME, so a map with a missing or unrecognised cardType is treated as a game and
     * its id is read from "gameId".
     */
    public Type type = Type.GAME;
    public long typeId;
    public String trackingAdUnit;

    /**
     * Returns true only for a Map whose "cardType" is exactly one of the four strings, compared
     * case-sensitively. A non-Map argument, a missing key or a non-string value all give false.
     */
    public static boolean isKnownType(Object obj) {
        Map map = null;
        if (obj instanceof Map) {
            map = (Map) obj;
            if (map != null) {
                Object objTemp = map.get("cardType");
                if (objTemp instanceof String) {
                    String cardType = (String) objTemp;
                    if ("game".equals(cardType) ||
                        "gamePost".equals(cardType) ||
                        "playlist".equals(cardType) ||
                        "gamePostWithPromo".equals(cardType))
                        return true;
                }
            }
        }
        return false;
    }

    public CardInfo(Type type, long typeId) {
        this.type = type;
        this.typeId = typeId;
    }

    public CardInfo(Object obj) {
        Map map = null;
        if (obj instanceof Map) {
            map = (Map) obj;
            if (map != null) {
                Object cardType = map.get("cardType");
                if (cardType != null) {
                    if (cardType instanceof String) {
                        if ("game".equals((String)cardType)) {
                            type = Type.GAME;
                        } else if ("gamePost".equals((String)cardType)) {
                            type = Type.GAME_POST;
                        } else if ("playlist".equals((String)cardType)) {
                            type = Type.PLAYLIST;
                        } else if ("gamePostWithPromo".equals((String)cardType)) {
                            type = Type.GAME_POST_WITH_PROMO;
                        }
                    }
                }
                /* ---------- Android - Tracking ad unit ----------- */
                Map trackingMap = (Map)map.get("tracking");
                if (trackingMap != null) {
                    Map androidTracking = (Map)trackingMap.get("android");
                    if (androidTracking != null) {
                        // trackingAdUnit stays null unless the whole tracking → android → unit
                        // path is present.
                        trackingAdUnit = (String) androidTracking.get("unit");
                    }
                }
                // The id key follows the resolved type, and any type not listed falls through to
                // "playlistId". For example, cardType "gamePost" with "gamePostId" 42 gives
                // GAME_POST and typeId 42.
                String typeKey;
                if (type == Type.GAME) typeKey = "gameId";
                else if (type == Type.GAME_POST) typeKey = "gamePostId";
                else if (type == Type.GAME_POST_WITH_PROMO) typeKey = "gamePostWithPromoId";
                else typeKey = "playlistId";
                Object objTemp = map.get(typeKey);
                if (objTemp != null) {
                    // Only Long and Integer values are accepted. Any other number type, or a
                    // missing key, leaves typeId at 0.
                    if (objTemp instanceof Long) typeId = (Long)objTemp;
                    else if (objTemp instanceof Integer) typeId = ((Integer)objTemp).longValue();
                }
            }
        }
    }

    public enum Type {
        GAME, GAME_POST, PLAYLIST, GAME_POST_WITH_PROMO
    }
}
