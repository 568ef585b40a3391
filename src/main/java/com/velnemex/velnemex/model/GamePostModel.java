/*
 * Turns game-post records into flat GamePostModel objects, resolving related data through
 * api.collectionMan lookups keyed by small parameter maps. Three list builders read the result's
 * "list" entry: getFromPlaylist takes the first playlist and looks up each member post by ID,
 * getList converts only the first record, and getFullList converts every record. All three go
 * through the private getGamePostModel, which fills composite media, creator, tracking, game, team
 * and reply data. Missing IDs become -1 and missing counts become 0, and team, date and reply data
 * exist only when the record has a gameId.
 */
package com.velnemex.velnemex.model;

import android.text.TextUtils;
import android.util.Log;

import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSMap;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GamePostModel implements Serializable {
    public int userId;
    /**
     * Set to -1 when the record has no composite or the composite lookup gives no Integer.
     */
    public long compositeId;
    public String photoUrl;
    public String videoUrl;
    public String postText;
    public String username;
    public String trackingAdUnit;
    /**
     * Set to -1 when the creator has no rank.
     */
    public int userRankId;
    public Integer gamePostId;
    /**
     * Filled only when the record has both a gameId and a gamePostId, and otherwise left empty.
     */
    public ArrayList<GamePostReplyModel> replies;
    public Integer gameId;
    public String adTagUrl;
    /**
     * Month abbreviation and day, with the year added when the game's year differs from the
     * current year. It is "" when a gameId exists but no date parses, and null when there is no
     * gameId.
     */
    public String gameDate;
    /**
     * Always month and day, with no year in either case.
     */
    public String gameDateNoYear;
    public String awayTeamName;
    public String awayTeamMascot;
    public String awayVarsityLetter;
    public String homeTeamName;
    public String homeTeamMascot;
    public String homeVarsityLetter;
    public int awayColor1, awayColor2;
    public int homeColor1, homeColor2;
    /**
     * Stays 0 unless a video URL exists and the lookup yields a numeric ratio.
     */
    public float videoAspectRatio;
    public String awayMascotPictureUrl;
    public String homeMascotPictureUrl;
    public int cheers;
    /**
     * Never assigned by the builders here, so it starts at 0.
     */
    public int pendingCheers;
    /**
     * Set only by getFromPlaylist, from the playlist's name.
     */
    public String playlistTitle;

    public GamePostModel() {

        // Keeps replies non-null for a default-constructed model. The builder replaces it with its
        // own list.
        replies = new ArrayList<>();
    }

    /**
     * Uses only the first entry of list as the playlist. Each map member supplies a gamePostId
     * that is looked up in the gamePost collection, and an optional overrideCompositeId and
     * adTagUrl that take precedence over the post's own values.
     */
    public static ArrayList<GamePostModel> getFromPlaylist(SSAPI api, SSMap resultMap) {

        ArrayList<GamePostModel> gamePosts = new ArrayList<>();

        ArrayList<Object> resultArray = (ArrayList<Object>)resultMap.getObject("list");
        if (resultArray != null && resultArray.size() > 0) {

            Map playlistRecord = (HashMap<String,Object>)resultArray.get(0);
            if (playlistRecord != null) {

                String playlistTitle = (String) playlistRecord.get("name");
                ArrayList members = (ArrayList) playlistRecord.get("members");
                // A playlist with no members gives an empty list.
                if (members == null)
                    return gamePosts;

                for (Object member : members) {
                    // Members that aren't maps are skipped.
                    if (member instanceof Map) {
                        Map m = (Map) member;

                        Object gamePostId = m.get("gamePostId");

                        Map<String,Object> parameters = new HashMap<>();
                        parameters.put("gamePostId", gamePostId);

                        Object mv = api.collectionMan.getValue("gamePost", parameters);
                        SSMap sm = (SSMap)mv;
                        // When the gamePost lookup yields null, the member is skipped and no
                        // placeholder is added.
                        if (sm == null)
                            continue;
                        
                        // A null override makes the builder fall back to the post record's own
                        // compositeId.
                        Object compositeId = m.get("overrideCompositeId");

                        // FIXME: would be nice if I didn't have to use the hashmap...
                        GamePostModel item = GamePostModel.getGamePostModel(api, sm.map, compositeId);

                        String tagUrl = (String) m.get("adTagUrl");
                        // The member's adTagUrl replaces the post's value, even when the member
                        // has none.
                        item.adTagUrl = tagUrl;

                        item.playlistTitle = playlistTitle;

                        gamePosts.add(item);
                    }
                }
            }
        }

        return gamePosts;
    }

    /**
     * Returns at most one model, built from the first record; an empty or missing list gives an
     * empty result.
     */
    public static ArrayList<GamePostModel> getList(SSAPI api, SSMap resultMap) {

        ArrayList<GamePostModel> gamePosts = new ArrayList<>();

        ArrayList<Object> resultArray = (ArrayList<Object>)resultMap.getObject("list");
        if (resultArray != null && resultArray.size() > 0) {
            Map m = (Map)resultArray.get(0);

            // FIXME: would be nice if I didn't have to use the hashmap...
            gamePosts.add(GamePostModel.getGamePostModel(api, m));
        }

        return gamePosts;
    }

    /**
     * Converts every record in list, in order. Each element must be a Map.
     */
    public static ArrayList<GamePostModel> getFullList(SSAPI api, SSMap resultMap) {

        ArrayList<GamePostModel> gamePosts = new ArrayList<>();

        ArrayList<Object> resultArray = (ArrayList<Object>)resultMap.getObject("list");
        if (resultArray != null) {
            for (int i = 0; i < resultArray.size(); i++) {
                Map m = (Map)resultArray.get(i);

                // FIXME: would be nice if I didn't have to use the hashmap...
                gamePosts.add(GamePostModel.getGamePostModel(api, m));
            }
        }

        return gamePosts;
    }

    public static GamePostModel getGamePostModel(SSAPI api, Map gamePostRecord) {

        return getGamePostModel(api, gamePostRecord, null);
    }

    /**
     * A non-null compositeIdOverride must be an Integer, because it is cast directly.
     */
    private static GamePostModel getGamePostModel(SSAPI api, Map gamePostRecord, Object compositeIdOverride) {

        GamePostModel gamePostModel = new GamePostModel();

        Integer compositeId = null;
        if (compositeIdOverride != null) {
            compositeId = (Integer) compositeIdOverride;
        }
        else {
            compositeId = (Integer) gamePostRecord.get("compositeId");
        }

        // Without a composite ID the media lookups are skipped, and compositeId becomes -1 with
        // null URLs.
        if (compositeId == null) {

            gamePostModel.compositeId = -1;
            gamePostModel.photoUrl = null;
            gamePostModel.videoUrl = null;
        } else {

            Map<String, Object> parameters = new HashMap<>();
            parameters.put("compositeId", compositeId);

            // compositeId is read back from the composite collection rather than copied, so an
            // unresolved composite still yields -1.
            Object v = api.collectionMan.getValue("composite/compositeId", parameters);
            if (v != null && v instanceof Integer) {
                gamePostModel.compositeId = (int) v;
            } else {
                gamePostModel.compositeId = -1;
            }

            gamePostModel.photoUrl = api.collectionMan.getValueAsString("composite/compositePictureUrl", parameters);

            gamePostModel.videoUrl = api.collectionMan.getValueAsString("composite/videoCompositeUrl", parameters);
            if (!TextUtils.isEmpty(gamePostModel.videoUrl)) {

                // Accepts Float, Double, Long or Integer. For example, a Double 1.5 becomes 1.5f,
                // and any other type leaves the ratio at 0.
                Object v2 = api.collectionMan.getValue("composite/videoCompositeAspectRatio", parameters);
                if (v2 != null && v2 instanceof Float)
                    gamePostModel.videoAspectRatio = (float)v2;
                else if (v2 != null && v2 instanceof Double)
                    gamePostModel.videoAspectRatio = (float) (double) v2;
                else if (v2 != null && v2 instanceof Long)
                    gamePostModel.videoAspectRatio = (float) (long) v2;
                else if (v2 != null && v2 instanceof Integer)
                    gamePostModel.videoAspectRatio = (float) (int) v2;
            }
        }

        // The post record itself serves as the parameter map here, so its fields supply the keys
        // for the creatorUser path. A missing name becomes "".
        gamePostModel.username = api.collectionMan.getValueAsString("creatorUser/displayName", gamePostRecord);
        if (gamePostModel.username == null)
            gamePostModel.username = "";

        Integer userId = (Integer) gamePostRecord.get("creatorUserId");

        if (userId == null) {
            gamePostModel.userId = -1;
        } else {
            gamePostModel.userId = userId;
        }

        Integer cheers = (Integer) gamePostRecord.get("cheers");
        if (cheers == null)
            gamePostModel.cheers = 0;
        else
            gamePostModel.cheers = cheers;

        // The ad unit comes from tracking.android.unit, and any missing level leaves
        // trackingAdUnit null.
        Map config = (Map)gamePostRecord.get("tracking");
        if (config != null) {

            Map trackingAndroid = (Map) config.get("android");
            if (trackingAndroid != null) {

                gamePostModel.trackingAdUnit = (String) trackingAndroid.get("unit");
            }
        }

        gamePostModel.postText = (String)gamePostRecord.get("userText");

        Integer userRankId = (Integer) api.collectionMan.getValue("creatorUser/userRankId", gamePostRecord);
        if (userRankId == null) {
            gamePostModel.userRankId = -1;
        } else {
            gamePostModel.userRankId = userRankId;
        }

        gamePostModel.replies = new ArrayList<>();

        gamePostModel.gameId = (Integer)gamePostRecord.get("gameId");
        gamePostModel.adTagUrl = (String)gamePostRecord.get("adTagUrl");
        gamePostModel.gamePostId = (Integer)gamePostRecord.get("gamePostId");

        // All game, team, date and reply data depend on gameId. Without it those fields keep their
        // defaults, and gameDate stays null.
        if (gamePostModel.gameId != null) {

            Map<String, Object> parameters = new HashMap<>();
            parameters.put("gameId", gamePostModel.gameId);

            gamePostModel.awayTeamName = api.collectionMan.getValueAsString("game/awayTeam/minTeamName", parameters);
            gamePostModel.awayTeamMascot = api.collectionMan.getValueAsString("game/awayTeam/mascot1", parameters);
            gamePostModel.homeTeamName = api.collectionMan.getValueAsString("game/homeTeam/minTeamName", parameters);
            gamePostModel.homeTeamMascot = api.collectionMan.getValueAsString("game/homeTeam/mascot1", parameters);

            ArrayList homePictureIds = (ArrayList)api.collectionMan.getValue("game/homeTeam/mascotTeamPictureIds", parameters);
            ArrayList awayPictureIds = (ArrayList)api.collectionMan.getValue("game/awayTeam/mascotTeamPictureIds", parameters);

            gamePostModel.homeMascotPictureUrl = null;
            gamePostModel.awayMascotPictureUrl = null;

            // Only the first mascot picture ID is used, and only when it is an Integer. Its
            // max90Url becomes the picture URL.
            if (homePictureIds != null && homePictureIds.size() > 0 && homePictureIds.get(0) instanceof Integer) {

                Integer id = (Integer) homePictureIds.get(0);
                if (id != null) {
                    Map<String, Object> parameters2 = new HashMap<>();
                    parameters2.put("teamPictureId", id);

                    gamePostModel.homeMascotPictureUrl = api.collectionMan.getValueAsString("teamPicture/max90Url", parameters2);
                }
            }
            if (awayPictureIds != null && awayPictureIds.size() > 0 && awayPictureIds.get(0) instanceof Integer) {

                Integer id = (Integer) awayPictureIds.get(0);
                if (id != null) {
                    Map<String, Object> parameters2 = new HashMap<>();
                    parameters2.put("teamPictureId", id);

                    gamePostModel.awayMascotPictureUrl = api.collectionMan.getValueAsString("teamPicture/max90Url", parameters2);
                }
            }

            gamePostModel.awayVarsityLetter = api.collectionMan.getValueAsString("game/awayTeam/varsityLetter", parameters);
            gamePostModel.homeVarsityLetter = api.collectionMan.getValueAsString("game/homeTeam/varsityLetter", parameters);

            gamePostModel.awayColor1 = api.collectionMan.getValueAsColor("game/awayTeam/color1", parameters);
            gamePostModel.awayColor2 = api.collectionMan.getValueAsColor("game/awayTeam/color2", parameters);

            gamePostModel.homeColor1 = api.collectionMan.getValueAsColor("game/homeTeam/color1", parameters);
            gamePostModel.homeColor2 = api.collectionMan.getValueAsColor("game/homeTeam/color2", parameters);

            String gameDateTime = api.collectionMan.getValueAsString("game/startDateTime", parameters);

            // Starts as "" so a missing or unparsable date still gives a non-null string.
            gamePostModel.gameDate = "";

            if (!TextUtils.isEmpty(gameDateTime)) {

                // Parses in Locale.US with the default time zone.
                SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                Date gameDateDate = null;
                try {
                    gameDateDate = dateParser.parse(gameDateTime);
                } catch (ParseException e) {
                    // A parse failure is logged, and the date fields stay "" and null.
                    Log.e("GamePostModel", "Unable to parse game/startDateTime: " + e);
                }
                if (gameDateDate != null) {

                    int currentYear = Calendar.getInstance().get(Calendar.YEAR);

                    DateFormat dateFormat;
                    // After parse, the parser's calendar holds the parsed date, so this reads the
                    // game's year. A game in the current year gets "MMM d", and any other year
                    // gets "MMM d, yyyy".
                    if (dateParser.getCalendar().get(Calendar.YEAR) == currentYear) {
                        dateFormat = new SimpleDateFormat("MMM d");
                    } else {
                        dateFormat = new SimpleDateFormat("MMM d, yyyy");
                    }
                    gamePostModel.gameDate = dateFormat.format(gameDateDate);

                    // Both branches choose "MMM d", so gameDateNoYear never carries a year.
                    if (dateParser.getCalendar().get(Calendar.YEAR) == currentYear) {
                        dateFormat = new SimpleDateFormat("MMM d");
                    } else {
                        dateFormat = new SimpleDateFormat("MMM d");
                    }
                    gamePostModel.gameDateNoYear = dateFormat.format(gameDateDate);
                }
            }

            Integer gamePostId = (Integer) gamePostRecord.get("gamePostId");
            if (gamePostId != null) {

                Map<String, Object> parameters2 = new HashMap<>();
                parameters2.put("gamePostId", gamePostId);

                // Each non-null child ID becomes one reply model. Null IDs are skipped.
                ArrayList<Object> repliesList = (ArrayList) api.collectionMan.getValue("gamePost/childrenGamePostIds", parameters2);
                if (repliesList != null) {

                    int count = repliesList.size();
                    for (int i = 0; i < count; i++) {

                        Map<String, Object> parameters3 = new HashMap<>();

                        Integer reply_gamePostId = (Integer) repliesList.get(i);
                        if (reply_gamePostId != null) {
                            parameters3.put("gamePostId", reply_gamePostId);

                            GamePostReplyModel gamePostReplyModel = new GamePostReplyModel();

                            gamePostReplyModel.gamePostId = reply_gamePostId;

                            // A reply's count is the number of its own direct children. The lookup
                            // goes one level down and doesn't recurse.
                            ArrayList repliesList2 = (ArrayList) api.collectionMan.getValue("gamePost/childrenGamePostIds", parameters3);
                            if (repliesList2 == null) {
                                gamePostReplyModel.replies = 0;
                            } else {
                                gamePostReplyModel.replies = repliesList2.size();
                            }

                            // This reuses the local cheers variable. The parent's count was
                            // already copied into the model, so the parent is unaffected.
                            cheers = (Integer) api.collectionMan.getValue("gamePost/cheers", parameters3);
                            if (cheers == null)
                                gamePostReplyModel.cheers = 0;
                            else
                                gamePostReplyModel.cheers = cheers;

                            gamePostReplyModel.profileImageUrl = api.collectionMan.getValueAsString("gamePost/creatorUser/imageThumbnailUrl", parameters3);
                            gamePostReplyModel.username = api.collectionMan.getValueAsString("gamePost/creatorUser/displayName", parameters3);

                            // Falls back to -1 when the creator ID is absent or not an Integer.
                            // rankId below follows the same rule.
                            Object id = api.collectionMan.getValue("gamePost/creatorUserId", parameters3);
                            if (id != null && id instanceof Integer)
                                gamePostReplyModel.userId = (int) id;
                            else
                                gamePostReplyModel.userId = -1;

                            Object id2 = api.collectionMan.getValue("gamePost/creatorUser/userRankId", parameters3);
                            if (id2 != null && id2 instanceof Integer)
                                gamePostReplyModel.rankId = (int) id2;
                            else
                                gamePostReplyModel.rankId = -1;

                            String userText = api.collectionMan.getValueAsString("gamePost/userText", parameters3);
                            if (userText == null)
                                userText = "";
                            // Null text becomes "" before trimming, so comment is never null.
                            gamePostReplyModel.comment = userText.trim();

                            gamePostModel.replies.add(gamePostReplyModel);
                        }
                    }
                }
            }
        }

        return gamePostModel;
    }
}
