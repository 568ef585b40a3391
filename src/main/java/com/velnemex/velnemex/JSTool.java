/*
 * Downloads a score-phrase script, evaluates it with Rhino into a scope kept on the instance, and
 * later uses that scope to turn a game's cached data into phrase texts. loadJavascript starts the
 * download, and DownloadCallback evaluates the script, checks that its global test function
 * returns 1, records the version on success and notifies the API. getScoreTexts can only find
 * generateScoreText after that scope exists. getScoreTextsFromGameId joins the game, its teams,
 * squad and current segment from the API's collection manager into one map, which is serialized to
 * JSON and passed to the script as a JavaScript object.
 */
package com.velnemex.velnemex;

import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

public class JSTool implements DownloadCallback {
    private String TAG = this.getClass().getSimpleName();
    SSAPI mAPI = null;
    /**
     * Global scope built by DownloadCallback; getScoreTexts evaluates into it so the script's
     * functions are visible there.
     */
    Scriptable scope = null;
    /**
     * True only after the script evaluated and its test function returned 1.0; it is not reset
     * between downloads.
     */
    Boolean success = false;
    /**
     * Version requested by the last loadJavascript call; it is copied to the API only when the
     * script passes its test.
     */
    Integer attemptedVersion = -1;

    JSTool(SSAPI api){
        this.mAPI = api;
    }

    /**
     * The version is recorded before the download starts, so DownloadCallback can attribute the
     * result to it.
     */
    public void loadJavascript(Integer version) {
        attemptedVersion = version;
        DownloadJSFileFromURL task = new DownloadJSFileFromURL();
        // The downloaded script text is passed to DownloadCallback on this instance.
        task.setCallback(this);
        task.execute(new String[]{"https://static-assets.example/cdn/js/scorePhraseGenerator_v1.js"});
    }

    @Override
    public void DownloadCallback(String result){
        Context cx = Context.enter();
        // Level -1 runs Rhino in interpreted mode instead of compiling scripts to JVM bytecode.
        cx.setOptimizationLevel(-1);
        scope = cx.initStandardObjects();
        try {
            // An empty exports object is defined first, so scripts that assign to exports do not
            // fail on an undefined name.
            cx.evaluateString(scope, "var exports = {}", "<cmd>", 1, null);
            cx.evaluateString(scope, result, "<cmd>", 1, null);
            success = true;
        } catch (Exception ex) {
            // On a script error the scope is dropped, so getScoreTexts has nothing stale to call
            // into.
            scope = null;
        }
        if(success) {
            // success keeps its value from any earlier call, so a failed evaluation can reach here
            // with success true and scope null; this exits before notifying the API.
            if(scope == null) {
                success = false;
                Context.exit();
                return;
            }
            // The script must define a global function named test as a self-check.
            Object f = scope.get("test", scope);
            if(!(f instanceof Function)){
                System.out.println("no test function. Failed.");
                success = false;
            } else {
                Object[] vals = new Object[]{};
                Object result2;
                try {
                    result2 = ((Function) f).call(cx, scope, scope, vals);
                } catch (RuntimeException e) {
                    // The context is exited before rethrowing so Rhino's per-thread enter count
                    // stays balanced.
                    Context.exit();
                    throw e;
                }
                // Rhino numbers are doubles, so a test function that returns 1 yields the string
                // "1.0" here.
                if (result2.toString().compareTo("1.0") == 0) {
                    this.success = true;
                    mAPI.loadedScorePhraseVersion = attemptedVersion;
                } else {
                    this.success = false;
                }
            }
        }
        // The API is told the javascript resource arrived whether or not the test passed.
        this.mAPI.requiredDataReceived("javascript");
        // Both this branch and the fall-through exit the context; they differ only in the log
        // line.
        if(attemptedVersion != null && attemptedVersion > -1 && VelneMexApplication.getAppContext() == null) {
            Log.i(TAG, "null context in JSTool");
            Context.exit();
            return;
        }
        Context.exit();
    }

    // Wrapper function that first generates the JavaScript Map and then generates score texts
    public ArrayList getScoreTextsFromGameId(Integer gameId) {
        Log.i(TAG, "JSTool.getScoreTextsFromGameId gameId: " + gameId);
        // A null map means some required record or id was missing, so no texts can be produced.
        Map jsMap = generateJSMapFromGameId(gameId);
        if(jsMap == null) {
            Log.i(TAG, "JSTool.getScoreTextsFromGameId map is null");
            return null;
        }
        return getScoreTexts(jsMap);
    }

    // Function that generates the JavaScript map from a gameId
    //
    // After this functions finishes we have a fully formed map that can be passed to javascript
    public Map generateJSMapFromGameId(Integer gameId) {

        Map jsMap = new HashMap();
        jsMap.put("gameId", gameId);
        // Looks up the cached game record whose gameId matches.
        SSMap thisGame = (SSMap) mAPI.collectionMan.getValue("game", jsMap);
        SSMap thisHomeTeam,thisAwayTeam,thisSquad, thisCurrentGameSegment;
        if(thisGame == null || thisGame.map == null) {
            // no game data
            return null;
        }
        // The game map is copied so the teams and squad added below do not change the cached game.
        jsMap = new HashMap(thisGame.map);
        Map lastScore = (Map) jsMap.get("lastScore");
        if(lastScore== null) {
            // we can't do anything without score data
            return null;
        }
        // lastScore is copied too, because the segment record is put into it below.
        lastScore = new HashMap(lastScore);
        jsMap.put("lastScore", lastScore);

        final Integer homeTeamId = (Integer) jsMap.get("homeTeamId");
        final Integer awayTeamId = (Integer) jsMap.get("awayTeamId");
        final Integer homeSquadId = (Integer) jsMap.get("homeSquadId");
        final Integer postAboutGameSegmentId = (Integer) jsMap.get("_postAboutGameSegmentId");
        final Integer currentGameSegmentId = (Integer) lastScore.get("gameSegmentId");
        // Every id must be present and positive; otherwise no map is produced.
        if( homeTeamId != null && homeTeamId > 0 &&
            awayTeamId != null && awayTeamId > 0 &&
            homeSquadId != null && homeSquadId > 0 &&
            currentGameSegmentId != null && currentGameSegmentId > 0){
            Map homeTeamMap = new HashMap() {{ put("teamId", homeTeamId); }};
            Map awayTeamMap = new HashMap() {{ put("teamId", awayTeamId); }};
            Map squadMap = new HashMap() {{ put("squadId", homeSquadId); }};
            Map currentGameSegmentMap;
            // A positive _postAboutGameSegmentId overrides the score's segment; for example, with
            // lastScore.gameSegmentId 3 and _postAboutGameSegmentId 2, segment 2 is looked up.
            if(postAboutGameSegmentId != null && postAboutGameSegmentId > 0) {
                currentGameSegmentMap = new HashMap() {{ put("gameSegmentId", postAboutGameSegmentId); }};
            } else {
                currentGameSegmentMap = new HashMap() {{ put("gameSegmentId", currentGameSegmentId); }};
            }

            // get home team
            thisHomeTeam = (SSMap) mAPI.collectionMan.getValue("team", homeTeamMap);
            // get away team
            thisAwayTeam = (SSMap) mAPI.collectionMan.getValue("team", awayTeamMap);
            // get squad
            thisSquad = (SSMap) mAPI.collectionMan.getValue("squad", squadMap);
            // get current game segment
            thisCurrentGameSegment = (SSMap) mAPI.collectionMan.getValue("gameSegment", currentGameSegmentMap);

            // if we also have those values, license to continue
            if(thisHomeTeam == null || thisHomeTeam.map == null) { return null; }
            else { jsMap.put("homeTeam", thisHomeTeam.map); }

            // If any lookup is missing, the whole result is null rather than a partial map.
            if(thisAwayTeam == null || thisAwayTeam.map == null) { return null; }
            else { jsMap.put("awayTeam", thisAwayTeam.map); }

            if(thisSquad == null || thisSquad.map == null) { return null; }
            else { jsMap.put("squad", thisSquad.map); }

            // The segment record is nested under lastScore.gameSegment, while teams and squad go
            // at the top level.
            if(thisCurrentGameSegment == null || thisCurrentGameSegment.map == null) { return null; }
            else { lastScore.put("gameSegment", thisCurrentGameSegment.map); }
        } else {
            return null;
        }
        return jsMap;
    }

    public ArrayList getScoreTexts(Map jsMap) {
        Context cx = Context.enter();
        // The finally block pairs Context.exit with the enter above on every return path,
        // including the early return of phrases.
        try {
        cx.setOptimizationLevel(-1);
        // convert the java map to json so it can be evaluated as a javascript object
        ObjectMapper objectMapper = new ObjectMapper();
        // Uses the scope left by DownloadCallback, where generateScoreText was defined.
        Scriptable scope = this.scope;
        NativeObject thisScriptableMap = null;
        String json = null;
        try {
            json = objectMapper.writeValueAsString(jsMap);
            Log.i(TAG, "JSTool.getScoreTexts json: " + json);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        if(json != null && json.length() > 0) {
            // The parentheses make Rhino parse the braces as an object literal expression instead
            // of a block statement.
            String jsonWithFuctionParams = "(" + json + ")";
            try {
                thisScriptableMap = (NativeObject) cx.evaluateString(scope, jsonWithFuctionParams, "<inline>", 1, null);
            } catch(Exception ex) {
                // A parse failure or a result that is not a plain object leaves the map null, and
                // the method returns null.
                thisScriptableMap = null;
            }
            if(thisScriptableMap != null) {
                Object f = scope.get("generateScoreText", scope);
                if(f instanceof Function) {

                    // Call the function
                    Object[] vals = new Object[] {thisScriptableMap};
                    // The script is expected to return an object whose phrases array holds objects
                    // with text and name strings.
                    Object info = ((Function) f).call(cx, scope, scope, vals);
                    NativeObject fReturnMap = (NativeObject) info;
                    NativeArray phrases = (NativeArray) fReturnMap.get("phrases");
                    ArrayList phrasesList = new ArrayList();
                    for (int i = 0; i < phrases.size(); i++) {
                        NativeObject phraseObject = (NativeObject) phrases.get(i);
                        // Null entries in the phrases array are skipped, so the list can be
                        // shorter than the array.
                        if (phraseObject != null) {
                            final String text = (String) phraseObject.get("text");
                            final String name = (String) phraseObject.get("name");
                            HashMap tempHashMap = new HashMap() {{ put("text", text); put("name", name); }};
                            phrasesList.add(tempHashMap);
                        }
                    }
                    return phrasesList;
                } else {
                    System.out.println("f is undefined or not a function.");
                }
            }
        }
        // Reached when serialization fails, the JSON is empty, parsing fails or generateScoreText
        // is not a function.
        return null;
        } finally {
            Context.exit();
        }
    }
}
