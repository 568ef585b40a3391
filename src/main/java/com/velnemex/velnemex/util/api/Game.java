/*
 * Fills a MascotLogoView for one game from values read through the collection manager: two colors,
 * the first character of the varsity letter string, and the teamPicture/max90Url value of the
 * game's first mascot picture. mssColPath picks the subpath, so "home" reads "game/home/color1",
 * and gameId is passed as the path parameter map.
 */
package com.velnemex.velnemex.util.api;

import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.widgets.MascotLogoView;

import java.util.ArrayList;
import java.util.HashMap;

public class Game {
    public static void setMascotView(SSAPI api, MascotLogoView view, String mssColPath, int gameId) {
        HashMap<String, Object> gamePath = new HashMap<>();
        gamePath.put("gameId", gameId);

        int color1 = api.collectionMan.getValueAsColor(String.format("game/%s/color1", mssColPath), gamePath);
        int color2 = api.collectionMan.getValueAsColor(String.format("game/%s/color2", mssColPath), gamePath);
        String vlg = api.collectionMan.getValueAsString(String.format("game/%s/varsityLetter", mssColPath), gamePath);
        String picUrl = null;
        ArrayList picIds =
                (ArrayList) api.collectionMan.getValue(String.format("game/%s/mascotTeamPictureIds", mssColPath), gamePath);
        // Only the first id is used, and only when it is an Integer; with no ids, an empty list or
        // another type, picUrl stays null.
        if (picIds != null && picIds.size() > 0 && picIds.get(0) instanceof Integer) {
            Integer picId = (Integer)picIds.get(0);
            if (picId != null) {
                HashMap<String, Object> picPath = new HashMap<>();
                picPath.put("teamPictureId", picId);
                picUrl = api.collectionMan.getValueAsString("teamPicture/max90Url", picPath);
            }
        }

        // A null or empty letter string becomes a space.
        view.setData(color1, color2, vlg != null && vlg.length() > 0 ? vlg.charAt(0) : ' ', picUrl);
    }
}
