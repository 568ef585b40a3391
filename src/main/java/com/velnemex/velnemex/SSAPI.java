package com.velnemex.velnemex;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.velnemex.velnemex.adapters.FiltersAdapter;
import com.velnemex.velnemex.photo.OverlayRenderer;
import com.velnemex.velnemex.util.DeviceID;
import com.velnemex.velnemex.util.StoppageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import uk.me.hardill.volley.multipart.MultipartRequest;

/**
 * The app's API object: the WebSocket transport of GenWebSocketAPI plus the session (user id and
 * access token), subscriptions, per-game client state, posting and reference data.
 * <p/>
 * Requests from addRequestWhenConnected wait until this connection has a session. When the server
 * sends "connected", the stored token is checked (users.checkAccessToken); without one, an
 * anonymous users.login with the device id comes first. The session starts when a token check
 * answers with userIds; every users.login reply that gives a token is followed by such a check.
 */
public class SSAPI extends GenWebSocketAPI {
    private String TAG = "SSAPI";
    private static final String SETTINGS = "ssapi_settings";
    private static final int MAX_TWEET_LEN = 280;
    private static final int TWEET_LINK_LEN = 23;

    /** -1 while no user is logged in */
    static int userId = -1;
    String accessToken = "";
    String GcmRegId = null;
    public boolean phoneConfirmed = false;
    public int requiresVerificationLevelToPost = 0;
    boolean thirdPartyOnboardCheck = false;
    boolean showScoreCoach = true;

    VelneMexApplication app;
    SportAPI sportAPI;
    SocialAPI socialAPI;
    JSTool jsTool;
    SSLocationListener locationListener;
    Integer loadedScorePhraseVersion = -1;

    ArrayList<Integer> subscribedTeams = new ArrayList<Integer>();
    ArrayList<Integer> subscribedGames = new ArrayList<Integer>();
    ArrayList<Map> smsRecipients = new ArrayList<Map>();

    private volatile boolean sessionReady = false;
    private boolean hadSession = false;
    private volatile boolean connectAfterClose = false;
    private final ArrayList<Map> whenConnectedRequests = new ArrayList<Map>();
    private final Map<Integer, GameProgress> gameProgresses = new HashMap<Integer, GameProgress>();
    private final Map<Integer, Map> tempGames = new HashMap<Integer, Map>();
    private int nextTempId = 1000000000;
    private final Map globals = new HashMap();
    private Integer viewingGameId = null;
    private final Map<Integer, ArrayList<Integer>> gamePostIdsByGame = new HashMap<Integer, ArrayList<Integer>>();
    private final WeakHashMap<conversationCallback, Integer> conversationListeners = new WeakHashMap<conversationCallback, Integer>();
    private ArrayList<Integer> levelOfPlayIds = new ArrayList<Integer>();
    private Map lastPhoto = null;
    private Bitmap lastPhotoPreview = null;
    private Bitmap lastPhotoOverlay = null;

    public static Map<String, String> countries = new HashMap<String, String>();
    public static ArrayList<String> countryCodesInOrder = new ArrayList<String>();
    public static Map<String, String> states = new LinkedHashMap<String, String>();
    public static ArrayList<String> stateCodesInOrder = new ArrayList<String>();

    static {
        TreeMap<String, String> byTitle = new TreeMap<String, String>();
        for (String code : Locale.getISOCountries()) {
            String title = new Locale("", code).getDisplayCountry(Locale.US);
            countries.put(code, title);
            byTitle.put(title + "\u0000" + code, code);
        }
        countryCodesInOrder.addAll(byTitle.values());

        String[] usStates = {"AL", "Alabama", "AK", "Alaska", "AZ", "Arizona", "AR", "Arkansas",
                "CA", "California", "CO", "Colorado", "CT", "Connecticut", "DE", "Delaware",
                "DC", "District of Columbia", "FL", "Florida", "GA", "Georgia", "HI", "Hawaii",
                "ID", "Idaho", "IL", "Illinois", "IN", "Indiana", "IA", "Iowa", "KS", "Kansas",
                "KY", "Kentucky", "LA", "Louisiana", "ME", "Maine", "MD", "Maryland",
                "MA", "Massachusetts", "MI", "Michigan", "MN", "Minnesota", "MS", "Mississippi",
                "MO", "Missouri", "MT", "Montana", "NE", "Nebraska", "NV", "Nevada",
                "NH", "New Hampshire", "NJ", "New Jersey", "NM", "New Mexico", "NY", "New York",
                "NC", "North Carolina", "ND", "North Dakota", "OH", "Ohio", "OK", "Oklahoma",
                "OR", "Oregon", "PA", "Pennsylvania", "RI", "Rhode Island", "SC", "South Carolina",
                "SD", "South Dakota", "TN", "Tennessee", "TX", "Texas", "UT", "Utah",
                "VT", "Vermont", "VA", "Virginia", "WA", "Washington", "WV", "West Virginia",
                "WI", "Wisconsin", "WY", "Wyoming"};
        for (int i = 0; i < usStates.length; i += 2) {
            states.put(usStates[i], usStates[i + 1]);
            stateCodesInOrder.add(usStates[i]);
        }
    }

    SSAPI(VelneMexApplication app) {
        this.app = app;
        init();
        readSettings();
        sportAPI = new SportAPI(this);
        socialAPI = new SocialAPI(this);
        jsTool = new JSTool(this);
        jsTool.loadJavascript(1);
        locationListener = new SSLocationListener(this, app);
        connect();
    }

    public VelneMexApplication getApp() {
        return app;
    }

    // ---- transport ----

    /**
     * Sends once this connection has a session; until then the request waits (and a connection is
     * started). Callbacks get the same {callback, method, params, response} map as addRequest.
     */
    public void addRequestWhenConnected(String method, Map params, apiCallback callback) {
        addRequestWhenConnected(method, params, 0, callback);
    }

    /**
     * As above; a request still waiting at deadlineMillis (System.currentTimeMillis() time) is
     * dropped and its callback gets {"error":{"message":"Request timed out"}}. 0 means no deadline.
     */
    public void addRequestWhenConnected(String method, Map params, long deadlineMillis, apiCallback callback) {
        if (params == null) {
            params = new HashMap();
        }
        synchronized (whenConnectedRequests) {
            if (!(sessionReady && connected && ws != null)) {
                final Map request = new HashMap();
                request.put("method", method);
                request.put("params", params);
                request.put("callback", callback);
                whenConnectedRequests.add(request);
                if (deadlineMillis > 0) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            expireRequest(request);
                        }
                    }, Math.max(0, deadlineMillis - System.currentTimeMillis()));
                }
                if (!connected && !attemptingConnection) {
                    connect();
                }
                return;
            }
        }
        addRequest(method, params, callback);
    }

    private void expireRequest(Map request) {
        synchronized (whenConnectedRequests) {
            if (!whenConnectedRequests.remove(request)) {
                return;
            }
        }
        apiCallback callback = (apiCallback) request.get("callback");
        if (callback != null) {
            Map error = new HashMap();
            error.put("message", "Request timed out");
            Map response = new HashMap();
            response.put("error", error);
            SSMap obj = new SSMap();
            obj.map = new HashMap(request);
            obj.map.put("response", response);
            callback.apiCallback(obj);
        }
    }

    private void sendWaitingRequests() {
        ArrayList<Map> waiting;
        synchronized (whenConnectedRequests) {
            waiting = new ArrayList<Map>(whenConnectedRequests);
            whenConnectedRequests.clear();
        }
        for (Map request : waiting) {
            addRequest((String) request.get("method"), (Map) request.get("params"), (apiCallback) request.get("callback"));
        }
    }

    /**
     * HTTP requests carry the session's access token in their params, since they do not go
     * through the socket that the session is bound to.
     */
    @Override
    public void addBinaryRequest(String method, Map params, ArrayList<Bitmap> images, apiCallback callback) {
        if (accessToken.length() > 0) {
            params.put("accessToken", accessToken);
        }
        super.addBinaryRequest(method, params, images, callback);
    }

    /**
     * The form log-in, account creation and photo updates call; every caller passes 0 for
     * {@code n}, which changes nothing in the request.
     */
    public void addBinaryRequest(String method, Map params, ArrayList<Bitmap> images, int n, apiCallback callback) {
        addBinaryRequest(method, params, images, callback);
    }

    /**
     * "City, State, Country" as the team cells show it.
     */
    public String buildLocation(String city, String state, String country) {
        return TeamCellAdapter.buildLocation(city, state, country);
    }

    /**
     * Reports an app event to the server as "events.add" with the event name and its properties.
     */
    public static void addEventRequest(String eventName, HashMap<String, Object> params) {
        VelneMexApplication app = (VelneMexApplication) VelneMexApplication.getAppContext();
        if (app == null || app.getApi() == null) {
            return;
        }
        HashMap<String, Object> eventParams = new HashMap<String, Object>(params);
        eventParams.put("eventName", eventName);
        app.getApi().addRequestWhenConnected("events.add", eventParams, null);
    }

    public void addJpegResource(int gameId, Integer resourceTicketId, File file, apiCallback callback) {
        addResource(gameId, resourceTicketId, file, "image/jpeg", callback);
    }

    public void addPngResource(int gameId, Integer resourceTicketId, File file, apiCallback callback) {
        addResource(gameId, resourceTicketId, file, "image/png", callback);
    }

    public void addVideoResource(int gameId, Integer resourceTicketId, File file, apiCallback callback) {
        addResource(gameId, resourceTicketId, file, "video/mp4", callback);
    }

    /**
     * Uploads one file for a ticket from resources.tickets.create: a multipart POST to the /api
     * address, form part "request" = {method:"resources.upload", id, params:{gameId,
     * resourceTicketId, accessToken}} and file part "resource". The JSON reply goes through parseResponse.
     */
    private void addResource(int gameId, Integer resourceTicketId, File file, String mimeType, apiCallback callback) {
        byte[] bytes = readFile(file);
        if (bytes == null) {
            Log.e(TAG, "addResource: cannot read " + file);
            resourceFailed(callback, null, "Cannot read file");
            return;
        }
        final Map params = new HashMap();
        params.put("gameId", gameId);
        params.put("resourceTicketId", resourceTicketId);
        if (accessToken.length() > 0) {
            params.put("accessToken", accessToken);
        }
        final int id = randoms.nextInt() & Integer.MAX_VALUE;
        Map requestDataObj = new HashMap();
        requestDataObj.put("method", "resources.upload");
        requestDataObj.put("id", id);
        requestDataObj.put("params", params);
        String jString;
        try {
            jString = mapper.writeValueAsString(requestDataObj);
        } catch (JsonProcessingException jpe) {
            jpe.printStackTrace();
            return;
        }
        final Map pending = new HashMap();
        pending.put("callback", callback);
        pending.put("method", "resources.upload");
        pending.put("params", params);
        requestPool.put(id, pending);

        HashMap headers = new HashMap();
        headers.put("Accept", "application/json");
        MultipartRequest request = new MultipartRequest("https://" + SERVER_HOST + ":" + SERVER_SSL_HTTP_PORT + "/api", headers,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        parseResponse(collectionMan.parseAPIData(response.data));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "resource upload failed: " + error);
                        if (requestPool.get(id) == pending) {
                            requestPool.remove(id);
                            resourceFailed((apiCallback) pending.get("callback"), params, "Resource upload failed");
                        }
                    }
                });
        request.addPart(new MultipartRequest.FormPart("request", jString));
        request.addPart(new MultipartRequest.FilePart("resource", mimeType, file.getName(), bytes));
        volleyRequestQueue.add(request);
    }

    private void resourceFailed(apiCallback callback, Map params, String message) {
        if (callback == null) {
            return;
        }
        Map error = new HashMap();
        error.put("message", message);
        Map response = new HashMap();
        response.put("error", error);
        SSMap obj = new SSMap();
        obj.map = new HashMap();
        obj.map.put("callback", callback);
        obj.map.put("method", "resources.upload");
        obj.map.put("params", params);
        obj.map.put("response", response);
        callback.apiCallback(obj);
    }

    private static byte[] readFile(File file) {
        if (file == null) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] bytes = new byte[(int) file.length()];
            int off = 0;
            while (off < bytes.length) {
                int n = in.read(bytes, off, bytes.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
            return bytes;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {
            }
        }
    }

    public boolean getUsingDevSystem() {
        return usingDevSystem;
    }

    public void setUsingDevSystem(boolean usingDevSystem) {
        this.usingDevSystem = usingDevSystem;
    }

    // ---- connection and session ----

    @Override
    protected void connectionIsSetUp() {
        super.connectionIsSetUp();
        startSession();
    }

    private void startSession() {
        if (userId != -1 && accessToken.length() > 0) {
            checkAccessToken();
        } else {
            Map params = new HashMap();
            params.put("deviceId", DeviceID.getId(app));
            addRequest("users.login", params, null);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        sessionReady = false;
        super.onClose(code, reason, remote);
        if (connectAfterClose) {
            // the old socket is gone now; connecting before its close would have the close drop the new one
            connectAfterClose = false;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    connect();
                }
            });
        }
    }

    @Override
    public void disconnect() {
        sessionReady = false;
        super.disconnect();
    }

    @Override
    protected void gotAllRequiredData() {
        super.gotAllRequiredData();
        app.allRequirementsMet();
    }

    /**
     * Sends {userId, accessToken, gcmRegId?}. The reply (re)binds the session like users.login.
     */
    void checkAccessToken() {
        Map params = new HashMap();
        params.put("userId", userId);
        params.put("accessToken", accessToken);
        if (GcmRegId != null && GcmRegId.length() > 0) {
            params.put("gcmRegId", GcmRegId);
        }
        addRequest("users.checkAccessToken", params, null);
    }

    public void clearAccessToken() {
        accessToken = "";
    }

    public Integer getUserId() {
        return userId;
    }

    /**
     * A registered user is one whose cached user row has a username; anonymous users have none.
     */
    public boolean isRegisteredUser() {
        if (userId == -1) {
            return false;
        }
        Map user = new HashMap();
        user.put("userId", userId);
        return collectionMan.getValueAsString("user/username", user).length() > 0;
    }

    public void setThirdPartyOnboardCheck(boolean check) {
        thirdPartyOnboardCheck = check;
        storeSettings();
    }

    private void readSettings() {
        SharedPreferences prefs = app.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        userId = prefs.getInt("userId", -1);
        accessToken = prefs.getString("accessToken", "");
        phoneConfirmed = prefs.getBoolean("phoneConfirmed", false);
        requiresVerificationLevelToPost = prefs.getInt("requiresVerificationLevelToPost", 0);
        thirdPartyOnboardCheck = prefs.getBoolean("thirdPartyOnboardCheck", false);
        showScoreCoach = prefs.getBoolean("showScoreCoach", true);
    }

    public void storeSettings() {
        app.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit()
                .putInt("userId", userId)
                .putString("accessToken", accessToken)
                .putBoolean("phoneConfirmed", phoneConfirmed)
                .putInt("requiresVerificationLevelToPost", requiresVerificationLevelToPost)
                .putBoolean("thirdPartyOnboardCheck", thirdPartyOnboardCheck)
                .putBoolean("showScoreCoach", showScoreCoach)
                .apply();
    }

    /**
     * Forgets the user: session, social accounts, per-user game data and local choices; then
     * connects again, so a new anonymous session starts (on the server initUri last chose).
     */
    public void clearUserSettings() {
        userId = -1;
        accessToken = "";
        phoneConfirmed = false;
        requiresVerificationLevelToPost = 0;
        thirdPartyOnboardCheck = false;
        subscribedTeams = new ArrayList<Integer>();
        subscribedGames = new ArrayList<Integer>();
        smsRecipients.clear();
        tempGames.clear();
        clearPhoto();
        collectionMan.clearUserDataFromCollection();
        socialAPI.clearUserSettings();
        storeSettings();
        if (ws != null) {
            connectAfterClose = true;
            disconnect();
        } else {
            disconnect();
            connect();
        }
    }

    /**
     * Takes the session from a users.login / users.checkAccessToken result: userIds[0], and
     * accessToken, phoneConfirmed, requiresVerificationLevelToPost when present.
     */
    private void storeSession(SSMap result) {
        Integer newUserId = (Integer) ((ArrayList) result.getObject("userIds")).get(0);
        if (userId != -1 && newUserId != userId) {
            collectionMan.clearUserDataFromCollection();
            subscribedTeams = new ArrayList<Integer>();
            subscribedGames = new ArrayList<Integer>();
        }
        userId = newUserId;
        String token = result.getString("accessToken");
        if (token != null) {
            accessToken = token;
        }
        Object confirmed = result.getObject("phoneConfirmed");
        if (confirmed instanceof Boolean) {
            phoneConfirmed = (Boolean) confirmed;
        }
        Integer level = result.getInteger("requiresVerificationLevelToPost");
        if (level != null) {
            requiresVerificationLevelToPost = level;
        }
        storeSettings();
    }

    /**
     * A users.checkAccessToken reply with userIds: this connection now has its session, so the
     * waiting requests go out, with the reference data still missing and the subscriptions.
     */
    private void sessionStarted() {
        boolean reconnected = hadSession && !sessionReady;
        sessionReady = true;
        hadSession = true;
        requiredDataReceived("userLogin");

        for (String method : new String[]{"colors.list", "levelsOfPlay.list", "gameSegments.list", "stoppageStatuses.search"}) {
            if (Integer.valueOf(0).equals(requiredData.get(method))) {
                addRequest(method, new HashMap(), null);
            }
        }
        addRequest("users.teams.subscriptions.search", new HashMap(), null);
        addRequest("users.games.subscriptions.search", new HashMap(), null);
        if (viewingGameId != null) {
            addRequest("games.watch", gameIdsParams(viewingGameId), null);
        }
        sendWaitingRequests();

        if (reconnected && app.getCurrentActivity() != null) {
            final SSActivity activity = app.getCurrentActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.onReconnect();
                }
            });
        }
    }

    /**
     * Runs for every reply before the caller's callback (GenWebSocketAPI.parseResponse).
     */
    @Override
    public void methodCallback(SSMap data) {
        String method = data.getString("method");
        if (method == null) {
            return;
        }
        SSMap params = data.getMap("params");
        SSMap response = data.getMap("response");
        SSMap result = response != null ? response.getMap("result") : null;
        if (result != null) {
            recordGamePosts(result.getMap("collections"));
        }

        switch (method) {
            case "users.login":
                // the anonymous log-in goes out only while there is no token: a token there now came
                // from a log-in since (the Sign In form's), which its late reply must not replace
                if (params != null && params.map.containsKey("deviceId") && accessToken.length() > 0) {
                    break;
                }
                // any log-in (over the socket or by HTTP): the socket's session is then bound
                // to that user by checking its token; without a token the log-in itself is it
                if (result != null && result.getObject("userIds") instanceof ArrayList
                        && ((ArrayList) result.getObject("userIds")).size() > 0) {
                    storeSession(result);
                    if (accessToken.length() > 0) {
                        checkAccessToken();
                    } else {
                        sessionStarted();
                    }
                }
                break;
            case "users.checkAccessToken":
                if (result != null && result.getObject("userIds") instanceof ArrayList
                        && ((ArrayList) result.getObject("userIds")).size() > 0) {
                    storeSession(result);
                    sessionStarted();
                } else {
                    // the stored token is no longer valid: start again as an anonymous user
                    accessToken = "";
                    userId = -1;
                    storeSettings();
                    startSession();
                }
                break;
            case "users.update":
                if (result != null && result.getString("accessToken") != null) {
                    accessToken = result.getString("accessToken");
                    storeSettings();
                }
                break;
            case "users.teams.subscribe":
            case "users.teams.unsubscribe":
                if (result != null && params != null && params.getInteger("teamId") != null) {
                    Integer teamId = params.getInteger("teamId");
                    ArrayList<Integer> teams = new ArrayList<Integer>(subscribedTeams);
                    teams.remove(teamId);
                    if ("users.teams.subscribe".equals(method)) {
                        teams.add(teamId);
                    }
                    subscribedTeams = teams;
                    addRequest("users.teams.subscriptions.search", new HashMap(), null);
                }
                break;
            case "users.games.unsubscribe":
                if (result != null && params != null && params.getInteger("gameId") != null) {
                    ArrayList<Integer> games = new ArrayList<Integer>(subscribedGames);
                    games.remove(params.getInteger("gameId"));
                    subscribedGames = games;
                    addRequest("users.games.subscriptions.search", new HashMap(), null);
                }
                break;
            case "games.add":
                if (result != null && result.getInteger("gameId") != null) {
                    addRequest("users.games.subscriptions.search", new HashMap(), null);
                }
                break;
            case "users.games.options.update":
                // choosing whom to root for subscribes the user to the game
                if (result != null) {
                    addRequest("users.games.subscriptions.search", new HashMap(), null);
                }
                break;
            case "users.teams.subscriptions.search":
                if (result != null && isOwnSearch(params)) {
                    subscribedTeams = idsOfOwnRows(result, "userTeamSubscriptionCollection", "teamId");
                    tellActivity(true);
                }
                break;
            case "users.games.subscriptions.search":
                if (result != null && isOwnSearch(params)) {
                    subscribedGames = idsOfOwnRows(result, "userGameSubscriptionCollection", "gameId");
                    tellActivity(false);
                }
                break;
            case "levelsOfPlay.list":
                if (result != null) {
                    levelOfPlayIds = idsOfRows(result, "levelOfPlayCollection", "levelOfPlayId");
                    requiredDataReceived(method);
                }
                break;
            case "stoppageStatuses.search":
                if (result != null) {
                    Integer version = result.getInteger("version");
                    StoppageManager.getInstance(app).initFromServer(app, version != null ? version : 0, result);
                    requiredDataReceived(method);
                }
                break;
            case "colors.list":
            case "gameSegments.list":
                if (result != null) {
                    requiredDataReceived(method);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Pushes: posts carried in params.collections join their game's conversation.
     */
    @Override
    protected void incomingEventListener(SSMap eventData) {
        SSMap params = eventData.getMap("params");
        if (params != null) {
            recordGamePosts(params.getMap("collections"));
        }
    }

    private boolean isOwnSearch(SSMap params) {
        Integer forUser = params != null ? params.getInteger("userId") : null;
        return forUser == null || forUser == -1 || forUser == userId;
    }

    private ArrayList<Integer> idsOfOwnRows(SSMap result, String collection, String idKey) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        SSMap list = listOf(result.getMap("collections"), collection);
        for (int i = 0; list != null && i < list.size(); i++) {
            SSMap row = list.getMapAtIndex(i);
            Integer rowUser = row != null ? row.getInteger("userId") : null;
            Integer id = row != null ? row.getInteger(idKey) : null;
            if (id != null && (rowUser == null || rowUser == userId) && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    private ArrayList<Integer> idsOfRows(SSMap result, String collection, String idKey) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        SSMap list = listOf(result.getMap("collections"), collection);
        for (int i = 0; list != null && i < list.size(); i++) {
            SSMap row = list.getMapAtIndex(i);
            if (row != null && row.getInteger(idKey) != null) {
                ids.add(row.getInteger(idKey));
            }
        }
        return ids;
    }

    private static SSMap listOf(SSMap collections, String collection) {
        if (collections == null || collections.getMap(collection) == null) {
            return null;
        }
        return collections.getMap(collection).getMap("list");
    }

    private void tellActivity(final boolean teams) {
        final SSActivity activity = app.getCurrentActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (teams) {
                    activity.teamSubscriptionsUpdated();
                } else {
                    activity.gameSubscriptionsUpdated();
                }
            }
        });
    }

    // ---- subscriptions ----

    public ArrayList<Integer> getSubscribedTeams() {
        return subscribedTeams;
    }

    public ArrayList<Integer> getSubscribedGames() {
        return subscribedGames;
    }

    public boolean isTeamSubscribed(Integer teamId) {
        return subscribedTeams.contains(teamId);
    }

    // ---- helpers made here ----

    public SportAPI getSportAPI() {
        return sportAPI;
    }

    public SocialAPI getSocialAPI() {
        return socialAPI;
    }

    public JSTool getJsTool() {
        return jsTool;
    }

    public Location getLocation() {
        return locationListener.getLocation();
    }

    /**
     * One GameProgress per game, made on demand. It is made on the main thread (its Handler needs
     * a Looper), also when asked from a worker thread such as an overlay render.
     */
    public GameProgress getGameProgress(final Integer gameId) {
        synchronized (gameProgresses) {
            GameProgress progress = gameProgresses.get(gameId);
            if (progress != null) {
                return progress;
            }
            if (Looper.myLooper() != null) {
                progress = new GameProgress(this, gameId);
                gameProgresses.put(gameId, progress);
                return progress;
            }
        }
        // not holding the lock while the main thread makes it
        FutureTask<GameProgress> make = new FutureTask<GameProgress>(new Callable<GameProgress>() {
            @Override
            public GameProgress call() {
                return getGameProgress(gameId);
            }
        });
        new Handler(Looper.getMainLooper()).post(make);
        try {
            return make.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ---- client-side game state ----

    /**
     * The form state kept under an id: a real game id, or a temp game/team id. -1 makes a new
     * one with a fresh id. Each holds "tempGameId" and "tempTeamId" (its id) and a "hints" map.
     */
    public Map getTempGame(Integer id) {
        synchronized (tempGames) {
            if (id == null || id <= 0) {
                while (tempGames.containsKey(nextTempId)) {
                    nextTempId++;
                }
                id = nextTempId++;
            }
            Map tempGame = tempGames.get(id);
            if (tempGame == null) {
                tempGame = new HashMap();
                tempGame.put("tempGameId", id);
                tempGame.put("tempTeamId", id);
                tempGame.put("hints", new HashMap());
                tempGames.put(id, tempGame);
            }
            return tempGame;
        }
    }

    public Map getGlobals() {
        return globals;
    }

    /**
     * The game whose events this connection wants: games.watch for it, games.unwatch for the one
     * before. Watched again whenever a session starts.
     */
    public void setViewingGame(Integer gameId) {
        if (gameId == null || gameId.equals(viewingGameId)) {
            return;
        }
        if (viewingGameId != null) {
            addRequestWhenConnected("games.unwatch", gameIdsParams(viewingGameId), null);
        }
        viewingGameId = gameId;
        addRequestWhenConnected("games.watch", gameIdsParams(gameId), null);
    }

    private static Map gameIdsParams(Integer gameId) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        ids.add(gameId);
        Map params = new HashMap();
        params.put("gameIds", ids);
        return params;
    }

    public boolean getShouldShowScoreCoach() {
        return showScoreCoach;
    }

    public void disableScoreCoach() {
        showScoreCoach = false;
        storeSettings();
    }

    // ---- conversations ----

    public void notifyForConversations(Integer gameId, conversationCallback callback) {
        synchronized (conversationListeners) {
            conversationListeners.put(callback, gameId);
        }
    }

    /**
     * A new list of {type:0, gamePostId} for every post of the game seen so far, oldest first
     * (by postedDateTime, then id).
     */
    public ArrayList getConversation(int gameId) {
        ArrayList<Integer> ids;
        synchronized (gamePostIdsByGame) {
            ids = gamePostIdsByGame.get(gameId);
            ids = ids == null ? new ArrayList<Integer>() : new ArrayList<Integer>(ids);
        }
        final Map<Integer, String> times = new HashMap<Integer, String>();
        for (Integer id : ids) {
            Map post = new HashMap();
            post.put("gamePostId", id);
            times.put(id, collectionMan.getValueAsString("gamePost/postedDateTime", post));
        }
        Collections.sort(ids, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                int c = times.get(a).compareTo(times.get(b));
                return c != 0 ? c : a.compareTo(b);
            }
        });
        ArrayList conversation = new ArrayList();
        for (Integer id : ids) {
            Map entry = new HashMap();
            entry.put("type", 0);
            entry.put("gamePostId", id);
            conversation.add(entry);
        }
        return conversation;
    }

    private void recordGamePosts(SSMap collections) {
        SSMap list = listOf(collections, "gamePostCollection");
        if (list == null) {
            return;
        }
        ArrayList<Integer> changedGames = new ArrayList<Integer>();
        for (int i = 0; i < list.size(); i++) {
            SSMap row = list.getMapAtIndex(i);
            Integer postId = row != null ? row.getInteger("gamePostId") : null;
            if (postId == null) {
                continue;
            }
            Map post = new HashMap();
            post.put("gamePostId", postId);
            Object gameIdObj = collectionMan.getValue("gamePost/gameId", post);
            if (!(gameIdObj instanceof Integer)) {
                continue;
            }
            Integer gameId = (Integer) gameIdObj;
            synchronized (gamePostIdsByGame) {
                ArrayList<Integer> ids = gamePostIdsByGame.get(gameId);
                if (ids == null) {
                    ids = new ArrayList<Integer>();
                    gamePostIdsByGame.put(gameId, ids);
                }
                if (!ids.contains(postId)) {
                    ids.add(postId);
                }
            }
            if (!changedGames.contains(gameId)) {
                changedGames.add(gameId);
            }
        }
        for (Integer gameId : changedGames) {
            conversationChanged(gameId);
        }
    }

    private void conversationChanged(Integer gameId) {
        ArrayList<conversationCallback> toTell = new ArrayList<conversationCallback>();
        synchronized (conversationListeners) {
            for (Map.Entry<conversationCallback, Integer> entry : conversationListeners.entrySet()) {
                if (gameId.equals(entry.getValue())) {
                    toTell.add(entry.getKey());
                }
            }
        }
        for (conversationCallback callback : toTell) {
            callback.conversationCallback(gameId);
        }
    }

    // ---- posting ----

    /**
     * Sets game "_scoreText" from scoreTexts by game "_scorePhraseChoice": -1 none, 0.. that
     * phrase, null or -2 the longest phrase that still fits a tweet with the user text (and the
     * game link unless "_includeUrl" is "0"). Returns whether "_scoreText" changed.
     */
    public boolean setScoreText(Map game, ArrayList scoreTexts, String userText, String photoFilename) {
        if (game == null) {
            return false;
        }
        Integer choice = (Integer) game.get("_scorePhraseChoice");
        String scoreText = "";
        if (scoreTexts != null) {
            if (choice != null && choice >= 0) {
                if (choice < scoreTexts.size() && scoreTexts.get(choice) instanceof Map) {
                    String text = (String) ((Map) scoreTexts.get(choice)).get("text");
                    scoreText = text != null ? text : "";
                }
            } else if (choice == null || choice == -2) {
                int room = MAX_TWEET_LEN - tweetLength(userText, "", (ArrayList) game.get("_tags"), includesUrl(game, true)) - 1;
                for (Object phrase : scoreTexts) {
                    String text = phrase instanceof Map ? (String) ((Map) phrase).get("text") : null;
                    if (text != null && text.length() <= room && text.length() > scoreText.length()) {
                        scoreText = text;
                    }
                }
            }
        }
        Object old = game.get("_scoreText");
        game.put("_scoreText", scoreText);
        return !scoreText.equals(old);
    }

    private static boolean includesUrl(Map game, boolean includeUrl) {
        return includeUrl && !"0".equals(game.get("_includeUrl"));
    }

    /** Tweet length of the parts SocialAPI.makeTwitterPostText joins; the link counts as 23. */
    private static int tweetLength(String userText, String scoreText, ArrayList tags, boolean withUrl) {
        int len = 0;
        int parts = 0;
        if (userText != null && userText.length() > 0) { len += userText.length(); parts++; }
        if (scoreText != null && scoreText.length() > 0) { len += scoreText.length(); parts++; }
        if (withUrl) { len += TWEET_LINK_LEN; parts++; }
        if (tags != null && tags.size() > 0) {
            for (Object tag : tags) {
                len += String.valueOf(tag).length();
            }
            len += tags.size() - 1;
            parts++;
        }
        return len + Math.max(0, parts - 1);
    }

    /**
     * Posts the game copy made by the compose or score screen as games.posts.add (multipart, with
     * its photo, or its video's thumbnail and overlay). Returns false, sending nothing, when it is
     * to be shared on Twitter and the tweet would be too long. When the post is made, it is shared
     * on Twitter ("_shareOnTW" = account token) and by SMS ("_shareOnSMS" set, to the SMS
     * recipients), each share's state kept on the post.
     */
    public boolean postWithObject(Map game, ArrayList scoreTexts, boolean includeUrl) {
        final Integer gameId = (Integer) game.get("gameId");
        final String userText = (String) game.get("_userText");
        final Map photoMap = (Map) game.get("photoMap");
        final Map videoMap = (Map) game.get("videoMap");
        final String photoFilename = photoMap != null ? (String) photoMap.get("filename") : null;
        setScoreText(game, scoreTexts, userText, photoFilename);
        final String scoreText = (String) game.get("_scoreText");
        final ArrayList tags = (ArrayList) game.get("_tags");
        final boolean withUrl = includesUrl(game, includeUrl);
        final String shareOnTW = (String) game.get("_shareOnTW");
        final String shareOnSMS = (String) game.get("_shareOnSMS");
        final boolean toTwitter = shareOnTW != null && shareOnTW.length() > 0;
        final boolean toSMS = shareOnSMS != null && shareOnSMS.length() > 0 && smsRecipients.size() > 0;

        if (toTwitter && tweetLength(userText, scoreText, tags, withUrl) > MAX_TWEET_LEN) {
            return false;
        }

        Map params = new HashMap();
        params.put("gameId", gameId);
        String teamSelection = (String) game.get("_teamSelection");
        if (teamSelection == null) {
            teamSelection = (String) game.get("teamSelection");
        }
        params.put("teamSelection", teamSelection != null ? teamSelection : "none");
        params.put("userText", userText != null ? userText : "");
        if (scoreText != null && scoreText.length() > 0) {
            params.put("scoreText", scoreText);
        }
        if (tags != null && tags.size() > 0) {
            params.put("hashTags", tags);
        }
        if (game.get("_atTheGame") != null) {
            params.put("atTheGame", game.get("_atTheGame"));
        }

        ArrayList<Bitmap> images = new ArrayList<Bitmap>();
        if (videoMap != null) {
            String path = (String) videoMap.get("path");
            Bitmap overlay = (Bitmap) videoMap.get("videoOverlay");
            params.put("video", path);
            if (overlay != null) {
                params.put("videoOverlay", overlay);
            }
            if (videoMap.get("videoOverlayId") != null) {
                params.put("overlayId", videoMap.get("videoOverlayId"));
            }
            images.add(path != null ? ThumbnailUtils.createVideoThumbnail(path, 2) : null);
            if (overlay != null) {
                images.add(overlay);
            }
        } else if (photoMap != null) {
            Object source = photoMap.get("sourceCompositeId");
            if (source == null && photoMap.get("compositeId") instanceof Integer && (Integer) photoMap.get("compositeId") > 0) {
                source = photoMap.get("compositeId");
            }
            if (source != null) {
                params.put("sourceCompositeId", source);
            }
            Integer overlayId = (Integer) photoMap.get("overlayId");
            if (overlayId != null && overlayId >= 0) {
                params.put("overlayId", overlayId);
                Map overlaySettings = new HashMap();
                overlaySettings.put("overlayCenterXPerc", photoMap.get("overlayCenterXPerc"));
                overlaySettings.put("overlayCenterYPerc", photoMap.get("overlayCenterYPerc"));
                params.put("overlaySettings", overlaySettings);
            }
            images.add(BitmapFactory.decodeFile(photoFilename));
            if (photoMap == lastPhoto && lastPhotoOverlay != null) {
                images.add(lastPhotoOverlay);
            }
        }

        final Map descr = new HashMap();
        descr.put("gameId", gameId);
        descr.put("userText", userText);
        descr.put("scoreText", scoreText);
        descr.put("hashTags", tags);
        descr.put("includeGameUrl", withUrl);
        descr.put("shareOnTW", shareOnTW);
        descr.put("twitterPhotoFilename", photoFilename);
        final ArrayList recipients = new ArrayList(smsRecipients);

        addBinaryRequest("games.posts.add", params, images, new apiCallback() {
            @Override
            public void apiCallback(SSMap data) {
                SSMap response = data.getMap("response");
                SSMap result = response != null ? response.getMap("result") : null;
                ArrayList postIds = result != null ? (ArrayList) result.getObject("gamePostIds") : null;
                if (postIds == null || postIds.size() == 0) {
                    return;
                }
                descr.put("gamePostId", postIds.get(0));
                updatePostStatus(descr, "_SSPostState", SocialPostStatus.STAT_SUCCESS);
                if (toTwitter) {
                    updatePostStatus(descr, "_TWPostState", SocialPostStatus.STAT_QUEUED);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            socialAPI.postToTwitter(descr);
                        }
                    }).start();
                }
                final SSActivity activity = app.getCurrentActivity();
                if (toSMS && activity != null) {
                    updatePostStatus(descr, "_SMSPostState", SocialPostStatus.STAT_QUEUED);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            socialAPI.postToSMS(activity, descr, recipients);
                        }
                    });
                }
            }

            @Override
            public void methodCallback(SSMap data) {
            }

            @Override
            public void collectionCallback(String name, SSMap data) {
            }
        });
        return true;
    }

    /**
     * Keeps a share's state (key "_SSPostState", "_TWPostState", "_FBPostState" or
     * "_SMSPostState") on the cached post descr.gamePostId, and redraws its game's conversation.
     */
    void updatePostStatus(Map descr, String stateKey, SocialPostStatus status) {
        Object postId = descr.get("gamePostId");
        if (postId == null) {
            return;
        }
        Map post = new HashMap();
        post.put("gamePostId", postId);
        Object row = collectionMan.getValue("gamePost", post);
        if (row instanceof SSMap && ((SSMap) row).map != null) {
            ((SSMap) row).map.put(stateKey, status);
        }
        if (descr.get("gameId") instanceof Integer) {
            conversationChanged((Integer) descr.get("gameId"));
        }
    }

    // ---- photos ----

    /**
     * Keeps an already made picture (a composite) as the photo of the next post.
     */
    public void storePhoto(String path, int width, int height, Integer compositeId, int gameId) {
        Map photo = new HashMap();
        photo.put("filename", path);
        photo.put("width", width);
        photo.put("height", height);
        photo.put("compositeId", compositeId);
        photo.put("gameId", gameId);
        lastPhotoOverlay = null;
        lastPhotoPreview = scaledPreview(BitmapFactory.decodeFile(path));
        lastPhoto = photo;
    }

    /**
     * Makes the edited photo: the picture at path cropped to zoomedRect and filtered, saved as a
     * JPEG; the overlay drawn on a clear layer of the same size; the preview shows both. A profile
     * or background picture is uploaded as users.update at once; any other becomes the photo of the
     * next post.
     */
    public void storePhoto(String path, int width, int height, int compositeId, int gameId, Rect zoomedRect,
                           SSActivity activity, int filter, int overlayId, float percX, float percY,
                           boolean profilePic, boolean backgroundPic) {
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null) {
            return;
        }
        if (zoomedRect != null && source.getWidth() > 0 && width > 0) {
            // zoomedRect is in the width x height pixels given; the decoded file may differ in size
            float scale = (float) source.getWidth() / (float) width;
            Rect crop = new Rect((int) (zoomedRect.left * scale), (int) (zoomedRect.top * scale),
                    (int) (zoomedRect.right * scale), (int) (zoomedRect.bottom * scale));
            if (crop.intersect(0, 0, source.getWidth(), source.getHeight()) && crop.width() > 0 && crop.height() > 0) {
                source = Bitmap.createBitmap(source, crop.left, crop.top, crop.width(), crop.height());
            }
        }
        Bitmap picture = FiltersAdapter.filterBitmap(activity, source, FiltersAdapter.Filter.values()[filter]);

        Bitmap overlay = null;
        if (overlayId >= 0) {
            overlay = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
            OverlayRenderer.renderOverlay(activity, overlayId, gameId, overlay, percX, percY);
        }

        if (profilePic || backgroundPic) {
            Bitmap merged = picture.copy(Bitmap.Config.ARGB_8888, true);
            if (overlay != null) {
                new Canvas(merged).drawBitmap(overlay, 0, 0, null);
            }
            Map params = new HashMap();
            if (profilePic) {
                params.put("is_profile_pic", "true");
                if (backgroundPic) {
                    params.put("is_both_pic", "true");
                }
            } else {
                params.put("is_background_pic", "true");
            }
            ArrayList<Bitmap> images = new ArrayList<Bitmap>();
            images.add(merged);
            addBinaryRequest("users.update", params, images, null);
            return;
        }

        File file = new File(activity.getCacheDir(), "postPhoto.jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            Log.e(TAG, "storePhoto: cannot write " + file, e);
            return;
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception e) {
            }
        }

        Bitmap preview = scaledPreview(picture).copy(Bitmap.Config.ARGB_8888, true);
        if (overlay != null) {
            Canvas canvas = new Canvas(preview);
            canvas.drawBitmap(overlay, null, new Rect(0, 0, preview.getWidth(), preview.getHeight()), null);
        }

        Map photo = new HashMap();
        photo.put("filename", file.getAbsolutePath());
        photo.put("width", picture.getWidth());
        photo.put("height", picture.getHeight());
        photo.put("compositeId", compositeId);
        photo.put("gameId", gameId);
        photo.put("overlayId", overlayId);
        photo.put("overlayCenterXPerc", percX);
        photo.put("overlayCenterYPerc", percY);
        lastPhotoOverlay = overlay;
        lastPhotoPreview = preview;
        lastPhoto = photo;
    }

    private static Bitmap scaledPreview(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest <= 1024) {
            return bitmap;
        }
        float scale = 1024f / longest;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                Math.max(1, (int) (bitmap.getHeight() * scale)), true);
    }

    public Map getLastPhoto() {
        return lastPhoto;
    }

    public Bitmap getLastPhotoPreview() {
        return lastPhotoPreview;
    }

    public void clearPhoto() {
        lastPhoto = null;
        lastPhotoPreview = null;
        lastPhotoOverlay = null;
    }

    // ---- SMS recipients ----

    public ArrayList<Map> getSmsRecipients() {
        return smsRecipients;
    }

    public void addSMSRecipient(String name, String number) {
        Map recipient = new HashMap();
        recipient.put("name", name);
        recipient.put("number", number);
        smsRecipients.add(recipient);
    }

    public void removeSMSRecipient(int position) {
        if (position >= 0 && position < smsRecipients.size()) {
            smsRecipients.remove(position);
        }
    }

    // ---- formatting and reference data ----

    /**
     * "Now", "5m", "3h", "2d"... for a server time (yyyy-MM-dd HH:mm:ss, UTC); "" if unreadable.
     */
    public String displayAgo(String dateTime) {
        if (dateTime == null) {
            return "";
        }
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = utcFormat.parse(dateTime);
            return UIManager.getTimeString(date);
        } catch (Exception e) {
            return "";
        }
    }

    /** Level-of-play ids in the order levelsOfPlay.list gave them. */
    public ArrayList getLevelOfPlayIds() {
        return levelOfPlayIds;
    }
}
