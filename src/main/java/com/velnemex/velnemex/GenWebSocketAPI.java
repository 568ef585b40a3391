/*
 * Connects the app to a JSON request/response server over a secure WebSocket and routes every
 * incoming frame either as a server-initiated request or as a reply to one of its own requests.
 * Outgoing calls get a random integer id and are stored in requestPool; parseResponse later takes
 * the entry out by that id and hands it to CollectionManager, then the caller's callback, then any
 * method listeners. Image uploads go by multipart HTTPS through Volley instead, but they use the
 * same pool and the same parseResponse path. A readiness gate tracks named pieces of required data
 * and tells ready listeners once they have all arrived. init must run before any request, because
 * it builds the CollectionManager, the Volley queue and the URI.
 */
package com.velnemex.velnemex;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.velnemex.velnemex.sportfx.SportFxCache;
import com.velnemex.velnemex.util.ConnectionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.handshake.ServerHandshake;

import uk.me.hardill.volley.multipart.MultipartRequest;

public class GenWebSocketAPI implements apiCallback
{
    /**
     * One shared Jackson mapper turns each request envelope of method, id and params into the JSON
     * text that is sent.
     */
    final static ObjectMapper mapper = new ObjectMapper();
    static String SERVER_HOST ="androidapiv2.example";
    static int SERVER_WS_PORT =8888;
    static int SERVER_HTTP_PORT =80;
    static int SERVER_SSL_HTTP_PORT =443;

    private String TAG = this.getClass().getSimpleName();

    /**
     * Set once every requiredData entry reaches 1, so ready listeners are told only once;
     * disconnect clears it so readiness is announced again after the next login.
     */
    boolean requirementsMetAndSent = false;
    /**
     * Weak keys let a listener that is otherwise unreachable drop out on its own; each value maps
     * a method name to that listener's filter map.
     */
    WeakHashMap methodListeners = new WeakHashMap();
    /**
     * Weak keys as above; the "1" value is only a marker.
     */
    WeakHashMap<readyCallback, String> readyToRunListeners = new WeakHashMap<readyCallback, String>();

    
    /**
     * Set by onOpen and cleared on close, error or a failed send; addRequest uses it to choose
     * between sending now and queueing.
     */
    boolean connected = false;
    URI uri = null;
    CustomWebSocketClient ws = null;
    public CollectionManager collectionMan = null;
    Random randoms = new Random();
    /**
     * Maps each required data name to 0 or 1.
     */
    HashMap requiredData = new HashMap();
    /**
     * Keyed by Integer request id; each entry holds callback, method and params, and parseResponse
     * adds "response" before dispatching it.
     */
    HashMap requestPool = new HashMap();
    
    /**
     * True only when disconnect closed the socket on purpose, which keeps onClose from
     * reconnecting.
     */
    Boolean initiatedClose = false;
    Boolean attemptingConnection = false;
    /**
     * Time of the last real connection attempt, used by connect to space attempts at least 2000 ms
     * apart.
     */
    long lastConnectMillis = 0;
    /**
     * At most one delayed retry is pending at a time; reconnect cancels and clears these before
     * trying again.
     */
    TimerTask mReconnectTask = null;
    Timer mReconnectTimer = null;
    /**
     * While true, connect returns at once and no network trouble dialog is shown.
     */
    boolean activityIsPaused = false;
    
    boolean usingDevSystem = false;

    RequestQueue volleyRequestQueue = null;

    GenWebSocketAPI() {
    }

    /**
     * On a URISyntaxException the trace is printed and uri keeps its previous value.
     */
    public void initUri() {
        String uriString = "wss://" + SERVER_HOST + ":" + SERVER_WS_PORT;
        try {
            uri = new URI(uriString);

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

    }

    /**
     * collectionMan is built first because every parse path goes through it; the Volley queue is
     * bound to the application context so it is not tied to any single activity.
     */
    public void init() {
        collectionMan = new CollectionManager();
        collectionMan.setAPI(this);
        volleyRequestQueue = Volley.newRequestQueue((VelneMexApplication) (VelneMexApplication.getAppContext()));
        initUri();
        // Each entry flips to 1 once received; all must be set before listeners are told the app is ready
        requiredData.put("protocolConnection", new Integer(0));
        requiredData.put("defaultActivity", new Integer(0));
        requiredData.put("colors.list", new Integer(0));
        requiredData.put("levelsOfPlay.list", new Integer(0));
        requiredData.put("gameSegments.list", new Integer(0));
        requiredData.put("stoppageStatuses.search", new Integer(0));
        requiredData.put("userLogin", new Integer(0));
        requiredData.put("javascript", new Integer(0));
    }

    public void activityPaused() {
        activityIsPaused = true;
    }
    public void activityResumed() {
        activityIsPaused = false;
    }

    public boolean isAppActive() {
        return ! activityIsPaused;
    }

    /**
     * initiatedClose is set before close so the onClose that follows does not reconnect. Only
     * userLogin is reset in requiredData, so after the next connection the ready listeners fire
     * again as soon as a login result arrives.
     */
    public void disconnect() {
        attemptingConnection = false;
        initiatedClose = true;
        if (ws!=null) {
            ws.close();
        }
        requirementsMetAndSent = false;
        requiredData.put("userLogin", new Integer(0));
        ws = null;
    }

    /**
     * Runs from the retry timer's thread, from onClose and from onError; it connects only when no
     * socket is open and no attempt is in flight.
     */
    public void reconnect () {
        if (mReconnectTimer != null) {
            mReconnectTimer.cancel();
        }
        mReconnectTimer = null;
        mReconnectTask = null;
        if (! connected &&
            ! attemptingConnection) {
            connect();
        }
    }

    /**
     * Synchronized so the timer thread and UI callers cannot create two clients at once.
     */
    synchronized public void connect() {

        if (! isAppActive()) {
            return;
        }

        long nowMillis = System.currentTimeMillis();
        // Connecting again too soon: schedule a single delayed retry instead
        if (nowMillis - lastConnectMillis < 2000) {
            if (mReconnectTimer != null) {
                return;
            }
            mReconnectTimer = new Timer();
            mReconnectTask = new TimerTask() {
                @Override
                public void run() {
                    reconnect();
                }
            };
            if (mReconnectTimer != null) {
                try {
                    mReconnectTimer.schedule(mReconnectTask, 2000);
                } catch (IllegalStateException ise) {
                    mReconnectTimer.cancel();
                    mReconnectTimer = null;
                }
            }
            return;
        }
        // Any old client is closed and released before it is replaced, so only one socket is ever
        // held.
        if (ws != null) {
            ws.close();
            ws = null;
        }
        try {

            // The time is stamped before the client is built, so a failed attempt still counts
            // toward the 2000 ms spacing.
            lastConnectMillis = nowMillis;
            initiatedClose = false;
            ws = new CustomWebSocketClient(uri);
            ws.setOwner( this);
            // wss: the socket is the platform's TLS socket, so the session is encrypted
            ws.setSocket(SSLSocketFactory.getDefault().createSocket());
            // Set before connecting so that addRequest, while it waits, queues requests instead of
            // starting another connect; onOpen and onClose clear it.
            attemptingConnection = true;
            ws.connect();

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Handles binary frames that CollectionManager has already parsed. A frame with neither
     * "result" nor "error" is a request from the server; any other frame is a reply.
     */
    public void onDecompressedMessage (byte[] data) {

        SSMap resultObj = null;
        SSMap errorObj = null;
        SSMap decompressed = collectionMan.parseAPIData(data);
        resultObj = decompressed.getMap("result");
        errorObj = decompressed.getMap("error");
        if (resultObj == null &&
            errorObj == null) {
            parseRequest(decompressed);
        } else {
            parseResponse(decompressed);

            try {

                // After normal handling, a reply whose result has a gameIds list with exactly one
                // integer, such as [42], also has its result "collections" serialized by Gson and
                // stored in SportFxCache under 42. Any exception here is swallowed, so caching
                // never affects how the reply is handled.
                Object postIdsObj = resultObj.map.get("gameIds");
                if (postIdsObj != null &&
                    postIdsObj instanceof ArrayList) {
                    ArrayList postIds = (ArrayList) postIdsObj;
                    if (postIds.size() == 1) {
                        Integer post_id = (Integer) postIds.get(0);
                        if (post_id != null) {
                            Object objRequest =  decompressed.map.get("result");
                            if (objRequest instanceof HashMap) {
                                Object objRequest2 =  ((HashMap) objRequest).get("collections");
                                if (objRequest2 != null) {
                                    Gson gson = new Gson();
                                    String json_str = gson.toJson(objRequest2);
                                    SportFxCache.getInstance().add(post_id, json_str);
                                }
                            }
                        }
                    }
                }
            } catch (Exception exc) {
                // ignore
            }
        }

    }
    /**
     * Sends a request by multipart HTTPS instead of the socket, with the JSON envelope in a
     * "request" part and up to two images as file parts.
     */
    public void addBinaryRequest(final String method, final Map params, ArrayList<Bitmap> images, apiCallback callback) {
        if (method == "games.posts.add" ||
            method == "games.posts.sportfx.version2.add" ||
            method == "teams.gamePosts.add" ||
            method == "teams.gamePosts.sportfx.version2.add") {
            // This writes into the caller's params map, so the flag stays in it after the call.
            params.put("userNeedsVerificationLevelToPost",1);
        }
        // The id is made non-negative by negation, so -17 becomes 17, and the same value goes into
        // both the envelope and requestPool.
        final int nuRandom = randoms.nextInt();
        int postId = nuRandom;
        if (postId < 0) {
            postId = 0 - postId;
        }
        final int nuID = postId;

        // The videoOverlay and video keys are taken out of params before serialization, so neither
        // goes into the JSON part.
        Object overlay = params.get("videoOverlay");
        String videoPath = (String) params.get("video");
        if (overlay != null) {
            params.remove("videoOverlay");
        }
        params.remove("video");
        String jString = null;

        // The double-brace anonymous HashMap serializes like an ordinary map; if serialization
        // fails, jString stays null.
        final HashMap requestDataObj = new HashMap<String, Object>() {{
            put("method", method);
            put("id", nuID);
            put("params", params);
        }};
        try {
            jString = mapper.writeValueAsString(requestDataObj);
        } catch (JsonProcessingException jpe) {
            jpe.printStackTrace();
            jString = null;
        }

        final HashMap newlyRequestedData = new HashMap();
        newlyRequestedData.put("callback", callback);
        newlyRequestedData.put("method", method);
        newlyRequestedData.put("params", params);
        // Registering the id lets parseResponse match the HTTP reply exactly as it would a socket
        // reply.
        requestPool.put(postId, newlyRequestedData);
        String uriString;
        if (usingDevSystem) {

            uriString = "https://" + SERVER_HOST + ":" + SERVER_SSL_HTTP_PORT + "/api";
        } else {

            uriString = "https://" + SERVER_HOST + ":" + SERVER_SSL_HTTP_PORT + "/api";
        }
        HashMap headers = new HashMap();
        headers.put("Accept", "application/json");
        // On success, the response body is parsed and passed to parseResponse, which finds the
        // pool entry by the id in the body.
        MultipartRequest api = new MultipartRequest(uriString, headers, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                SSMap nuObj = collectionMan.parseAPIData(response.data);
                parseResponse(nuObj);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("dsf","dsg");
                // On failure, a synthetic reply of the form {id, error:{message}} is built, so the
                // caller's callback still runs and the pool entry is removed.
                SSMap errObj = new SSMap();
                errObj.map = new HashMap();
                errObj.map.put("id", nuID);
                HashMap errDetail = new HashMap();
                errDetail.put("message", String.valueOf(error));
                errObj.map.put("error", errDetail);
                parseResponse(errObj);
            }
        });

        api.addPart(new MultipartRequest.FormPart("request", jString));

        // The part is named profilePicture when is_profile_pic is "true", or when is_profile_pic
        // is present and is_both_pic is "true". So "false" with both "true" gives profilePicture,
        // while an absent is_profile_pic always gives backgroundPicture.
        String pictureName = (String) params.get("is_profile_pic");
        String isBoth = (String) params.get("is_both_pic");
        String name;
        if (pictureName != null) {
            if ("true".equals(pictureName) ||
                "true".equals(isBoth)) {
                name = "profilePicture";
            } else {
                name = "backgroundPicture";
            }
        } else {
            name = "backgroundPicture";
        }


        // The first bitmap is the main image and the second, if any, is the overlay; any further
        // bitmaps are ignored.
        if (images != null && images.size() > 0) {

            Bitmap image = images.get(0);
            Bitmap overlayImage = null;
            if (images.size() > 1) {
                overlayImage = images.get(1);
            }

            if (image != null) {

                File nuFile = null;

                try {
                    // A temporary file holds the JPEG, compressed at quality 60, so its bytes can
                    // be read back; if the file cannot be created or opened, the part is silently
                    // left out.
                    nuFile = File.createTempFile(name, ".jpg");
                } catch (Exception fileExc) {
                }
                if (nuFile != null) {
                    FileOutputStream fOut = null;
                    try {
                        fOut = new FileOutputStream(nuFile);
                    } catch (Exception fileExc2) {
                    }

                    if (fOut != null) {
                        image.compress(Bitmap.CompressFormat.JPEG, 60, fOut);
                        try {
                            fOut.close();
                        } catch (Exception e4x) {
                        }
                        int fileLen = (int) nuFile.length();

                        byte bytes[] = new byte[fileLen];
                        byte buffer[] = new byte[fileLen];

                        FileInputStream inFile = null;

                        try {
                            inFile = new FileInputStream(nuFile);

                            // A single read may return fewer bytes than asked. For example, with
                            // fileLen 1000 and a first read of 600, the loop reads the other 400
                            // and copies them in at offset 600.
                            int bytesRead = inFile.read(bytes, 0, fileLen);
                            if (bytesRead < fileLen) {
                                int bytesNeeded = fileLen - bytesRead;
                                while (bytesNeeded > 0) {
                                    int readNow = inFile.read(buffer, 0, bytesNeeded);
                                    System.arraycopy(buffer, 0, bytes, fileLen - bytesNeeded, readNow);
                                    bytesNeeded = bytesNeeded - readNow;
                                }


                            }

                        } catch (Exception e10x) {
                            Log.d("err", "oops");
                        } finally {
                            try {
                                inFile.close();
                            } catch (Exception e3x) {
                                Log.d("err", "oops");
                            }

                        }
                        api.addPart(new MultipartRequest.FilePart(name, "image/jpeg", name, bytes));

                    }
                    // The temp file is deleted once its bytes are in memory.
                    nuFile.delete();
                }
            }
            // The overlay is written as PNG, which is lossless, so the quality argument of 100 has
            // no effect.
            if (overlayImage != null) {

                File nuFile2 = null;

                try {
                    nuFile2 = File.createTempFile("overlayPicture", ".png");
                } catch (Exception fileExc) {
                }
                if (nuFile2 != null) {
                    FileOutputStream fOut2 = null;
                    try {
                        fOut2 = new FileOutputStream(nuFile2);
                    } catch (Exception fileExc2) {
                    }

                    if (fOut2 != null) {
                        overlayImage.compress(Bitmap.CompressFormat.PNG, 100, fOut2);
                        try {
                            fOut2.close();
                        } catch (Exception e4x) {
                        }
                        int fileLen = (int) nuFile2.length();

                        byte bytes[] = new byte[fileLen];
                        byte buffer[] = new byte[fileLen];

                        FileInputStream inFile2 = null;

                        try {
                            inFile2 = new FileInputStream(nuFile2);

                            int bytesRead = inFile2.read(bytes, 0, fileLen);
                            if (bytesRead < fileLen) {
                                int bytesNeeded = fileLen - bytesRead;
                                while (bytesNeeded > 0) {
                                    int readNow = inFile2.read(buffer, 0, bytesNeeded);
                                    System.arraycopy(buffer, 0, bytes, fileLen - bytesNeeded, readNow);
                                    bytesNeeded = bytesNeeded - readNow;
                                }


                            }

                        } catch (Exception e10x) {
                            Log.d("err", "oops");
                        } finally {
                            try {
                                inFile2.close();
                            } catch (Exception e3x) {
                                Log.d("err", "oops");
                            }

                        }
                        api.addPart(new MultipartRequest.FilePart("overlayPicture", "image/png", "overlayPicture", bytes));

                    }
                    nuFile2.delete();

                }


            }
        }
        // Volley sends the request on its own threads and delivers both listeners on the main
        // thread.
        volleyRequestQueue.add(api);
    }

    /**
     * When there is no open socket, the call is queued in onConnectRequests for onOpen to replay
     * in order, and a connection is started unless one is already under way.
     */
    public void addRequest(final String method, final Map params, apiCallback callback) {
        if (connected &&
                ws!=null) {

            executeRequest(method, params, callback);

        } else {
            Map TransactionMap = new HashMap();
            Log.d(TAG,"addRequest: "+ method);
            TransactionMap.put("method",method);
            TransactionMap.put("params",params);
            TransactionMap.put("callback",callback);
            onConnectRequests.add(TransactionMap);
            if (! attemptingConnection) {
                connect();
            }

        }
    }

    /**
     * The pool entry is stored before sending, so even a very fast reply finds its callback.
     */
    public void executeRequest (final String method, final Map params, apiCallback callback) {

        final int nuRandom = randoms.nextInt();
        final HashMap requestDataObj = new HashMap<String, Object>() {{
            put("method", method);
            put("id", nuRandom);
            put("params", params);
        }};
        String jString = null;
        try {
            jString = mapper.writeValueAsString(requestDataObj);
        } catch (JsonProcessingException jpe) {
            jpe.printStackTrace();
            jString = null;
        }

        {
            final HashMap newlyRequestedData = new HashMap();
            newlyRequestedData.put("callback", callback);
            newlyRequestedData.put("method", method);
            newlyRequestedData.put("params", params);

            requestPool.put(nuRandom, newlyRequestedData);
            try {

                ws.send(jString);

            } catch (Exception e) {
                // If send fails, the dialog is shown, the state is marked disconnected and the
                // socket is closed. The pool entry is kept, so resubmit can still replay the
                // request by its id.
                try {

                    showNetworkTroubleDialog();
                    connected = false;
                    ws.close();

                } catch (Exception e2) {
                }
            }
        }

    }

    public boolean isConnected  () {
        return this.connected;
    }

    /**
     * Rebuilds the envelope from the pool entry with the same id and sends it again on the current
     * socket; nothing happens if the id is not in the pool.
     */
    public void resubmit (final Integer jsonID) {
        if (requestPool != null) {
            final HashMap requestFile = (HashMap) requestPool.get(jsonID);
            if (requestFile != null) {
                Log.i(TAG,"resubmit: "+ requestFile);
                final HashMap requestDataObj = new HashMap<String, Object>() {{
                    put("method", requestFile.get("method"));
                    put("id", jsonID);
                    put("params", requestFile.get("params"));
                }};
                String jString = null;
                try {
                    jString = mapper.writeValueAsString(requestDataObj);
                } catch (JsonProcessingException jpe) {
                    jpe.printStackTrace();
                    jString = null;
                }

                try {

                    ws.send(jString);
                    Log.i(TAG,"resubmit: websocket sending ["+ jString + "]");
                } catch (Exception e) {
                    try {

                        showNetworkTroubleDialog();
                        connected = false;
                        ws.close();

                    } catch (Exception e2) {
                    }
                }

            }
        }

    }

    /**
     * Handles text frames. Only those that start with '{' are parsed, and every other text frame
     * is dropped.
     */
    public void onMessage(String data) {
        SSMap resultObj = null;
        SSMap errorObj = null;
        if (data.charAt(0) == '{') {
            SSMap decompressed = collectionMan.parseAPIData(data);
            resultObj = decompressed.getMap("result");
            errorObj = decompressed.getMap("error");
            if (resultObj == null &&
                    errorObj == null) {
                parseRequest(decompressed);
            } else {
                parseResponse(decompressed);
            }

        } else {
            return;
        }
    }

    /**
     * Here "result" is the whole envelope that notifyMethodListeners received, so filter keys are
     * compared with its top-level entries, and that same envelope is what the callback receives.
     */
    private void notifyListenerOfResult (apiCallback callmeback,Map theMethod, String methodCalled, SSMap params, SSMap result) {

        boolean satisfied = false;
        try {
            int count = theMethod.size();

            // An empty filter matches every call of the method.
            if (count == 0) {
                satisfied = true;
            }
            // a login or user update refreshes the onboarding team subscriptions
            if (result!=null) {
                String meth = result.getString("method");
                if( "users.login".equals(meth) || "users.update".equals(meth) ) {
                    MainActivity.subscribeOnboardTeams();
                }
            }
            // Any single matching key is enough, so the filter {teamId:5, status:"open"} accepts
            // an envelope with teamId 5 whatever its status is. If an exception occurs during
            // matching, the loop stops and whatever had been decided up to then stands.
            if (satisfied != true) {
                Iterator<Object> obj = theMethod.keySet().iterator();
                while (obj.hasNext()) {
                    Object key = obj.next();
                    Object value = theMethod.get(key);

                    if (value instanceof String) {
                        if (((String) value).compareTo(result.getString((String) key)) == 0) {
                            satisfied = true;
                        }
                    } else if (value instanceof Integer) {
                        if (value.equals(result.getInteger((String) key))) {
                            satisfied = true;
                        }
                    }
                }
            }
        } catch (Exception E) {
        }
        if (satisfied) {
            callmeback.methodCallback(result);
        }
    }
    /**
     * Each listener that registered for this method has its filter checked; an exception stops the
     * pass for any listeners not yet reached.
     */
    private void notifyOfMethodResult (String method, SSMap obj, SSMap params) {
        try {

            Iterator<Object> it = methodListeners.keySet().iterator();
            Object listener = null;
            while (it.hasNext()) {
                listener = it.next();
                
                if (listener instanceof apiCallback) {

                    Object mapObj = methodListeners.get(listener);

                    Map nuMap = (Map) mapObj;

                    Map anotherMap = null;

                    try {
                        anotherMap = (Map) nuMap.get(method);
                    } catch (Exception e){
                    }

                    if (anotherMap != null) {

                        notifyListenerOfResult( ((apiCallback) listener), anotherMap, method, params, obj);

                    }

                }
            }
        } catch (Exception f) {
        }
    }

    /**
     * A reply is passed on only when its response holds "result", and a server request only when
     * it holds "params". An error reply, whose response has only "error", therefore reaches no
     * method listener.
     */
    private void notifyMethodListeners (SSMap updatedObj ){
        String method = updatedObj.getString("method");

        SSMap nuResult = updatedObj.getMap("response");
        if (nuResult != null) {
            SSMap result = nuResult.getMap("result");
            if (result != null) {
                notifyOfMethodResult( method, updatedObj, result);

            }
        } else {
            SSMap jsonParams = updatedObj.getMap("params");
            if (jsonParams != null) {
                notifyOfMethodResult( method, updatedObj, jsonParams);

            }
        }


    }
    /**
     * Each callback holds one filter per method, so registering again replaces the old one; a null
     * filter becomes an empty map, which matches everything.
     */
    public void notifyMeOfMethodResult(apiCallback callback,String method, Map filter) {
        Map obj = null;
        try {
            obj = (Map) methodListeners.get( callback);
        } catch (Exception e) {

        }
        if (obj == null) {
            obj = new HashMap();
            methodListeners.put( callback, obj);
        }
        if (filter == null) {
            filter = new HashMap();
        }
        obj.put(method, filter);

    }
    /**
     * For a callback that never registered, the lookup yields null and the exception is swallowed,
     * so the call does nothing.
     */
    public void stopNotifyingOfMethodResult(apiCallback callback,String method) {
        try {
            Map obj = (Map) methodListeners.get(callback);
            obj.remove(method);
        } catch (Exception e) {
        }
    }

    /**
     * A listener that registers after readiness has been reached is called at once, and it stays
     * registered for later cycles.
     */
    public void notifyMeWhenReadyToRun(readyCallback toNotify) {
        Log.d(TAG,"notifyMeWhenReadyToRun: "+ System.currentTimeMillis() + " WSAPI notify readyToRun "+ toNotify.getClass());

        readyToRunListeners.put(toNotify,"1");
        if (requirementsMetAndSent &&
            toNotify instanceof readyCallback) {
            ((readyCallback)toNotify).readyCallback(true);
        }
    }
    public void stopNotifyingMeWhenReadyToRun(readyCallback toRemove) {
        readyToRunListeners.remove(toRemove);
    }

    /**
     * Called only from requiredDataReceived, once per readiness cycle.
     */
    protected void gotAllRequiredData() {

        Log.d(TAG,"gotAllRequiredData: "+ System.currentTimeMillis() + " WSAPI gotAllRequiredData " );

        for (Object readyBoy : readyToRunListeners.keySet()) {

            if (readyBoy instanceof readyCallback) {
                ((readyCallback)readyBoy).readyCallback( true);
            }
        }
    }

    /**
     * Marks methodName as received and reports whether everything has now arrived. For example, if
     * every entry but userLogin is 1, then requiredDataReceived("userLogin") sets it, returns true
     * and fires gotAllRequiredData once. An unknown name marks nothing.
     */
    protected boolean requiredDataReceived (String methodName) {
        boolean readyToGo = true;
        String prop = null;
        Integer val = null;

        Log.i(TAG,"requiredDataReceived: "+ System.currentTimeMillis() + " WSAPI requiredData " + methodName);

        for (Object propObj : requiredData.keySet()) {
            prop = (String) propObj;
            val = (Integer) requiredData.get(prop);

            // The entry being marked is skipped in the zero check, so its old value of 0 does not
            // hold back readiness.
            if (prop.compareTo(methodName) == 0) {
                requiredData.put( prop, 1);
            } else if (val.equals( 0)) {
                readyToGo = false;
            }

        }
        if (readyToGo == true) {
            if (!requirementsMetAndSent) {
                requirementsMetAndSent = true;
                gotAllRequiredData();
            }
        }
        return readyToGo;
        
    }
    
    /**
     * The server's "connected" request is what marks the protocolConnection requirement.
     */
    protected void connectionIsSetUp (){
    	requiredDataReceived( "protocolConnection");

    }
    /**
     * A hook for subclasses that receives every server request after CollectionManager has
     * processed it.
     */
    protected void incomingEventListener(SSMap eventData) {
    	// override me

    }
    /**
     * The order is readiness check, then collection update, then the hook, then method listeners,
     * so the hook and listeners see collections that are already updated.
     */
    protected void parseRequest(SSMap decompressed) {

        String method = null;
        method = decompressed.getString("method");
        if (method.compareTo("connected") == 0) {
        	connectionIsSetUp();
        }
        collectionMan.processRequestData(decompressed);
    	incomingEventListener(decompressed);
        notifyMethodListeners(decompressed);
    }

    /**
     * Replies carry the id of the request they answer; frames without an id are ignored.
     */
    protected void parseResponse(SSMap decompressed) {
            final Integer jsonID = decompressed.getInteger("id");
            if (jsonID != null) {
                Map requestFile = (Map) requestPool.get(jsonID);

                if (requestFile != null) {

                    apiCallback userCallback = (apiCallback) requestFile.get("callback");
                    requestFile.put("response", decompressed.map);
                    // The entry leaves the pool before dispatch, so a duplicate reply with the
                    // same id finds nothing here.
                    requestPool.remove(jsonID);
                    final SSMap obj2 = new SSMap();
                    obj2.map = requestFile;
                    collectionMan.processResponseData( obj2);

                    // The order is collections, then this object's own methodCallback, which
                    // subclasses may override, then the caller's callback, then method listeners.
                    methodCallback(obj2);

                    if (userCallback != null) {
                        userCallback.apiCallback(obj2);
                    }

                    notifyMethodListeners(obj2);
                } else {

                    // For an id that is not in the pool, resubmit runs 2000 ms later on the main
                    // looper; it sends only if an entry with that id exists by then.
                    final Handler handler = new Handler(Looper.getMainLooper());

                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            resubmit(jsonID);

                        }

                    }, 2000);


                }

            }
    }

    /**
     * The queue is swapped for a new list before replay, so it is empty afterwards; the queued
     * requests go out in the order they were added.
     */
    public void onOpen(ServerHandshake handshakedata) {

        Log.i(TAG, "onOpen websocket opened");
        attemptingConnection = false;
        connected = true;

        ArrayList requestListCopy = onConnectRequests;
        onConnectRequests = new ArrayList();
        for (Object requestObj : requestListCopy) {
            if (requestObj instanceof Map) {
                Map request = (Map)requestObj;
                executeRequest((String)request.get("method"),(Map)request.get("params"), (apiCallback)request.get("callback"));
            }
        }
    }

    /**
     * ws is cleared so that addRequest queues instead of sending, and the socket reconnects unless
     * the close came from disconnect; connect enforces the 2000 ms spacing.
     */
    public void onClose(int code, String reason, boolean remote) {
        Log.i(TAG, "onClose websocket closed");
        showNetworkTroubleDialog();
        attemptingConnection = false;
        connected = false;
        ws = null;
        if (! initiatedClose) {
            reconnect();
        }

    }

    /**
     * Acts only when the app is in the foreground and the current activity is MainActivity, which
     * also marks ConnectionManager as having been disconnected.
     */
    public void showNetworkTroubleDialog() {
        VelneMexApplication appContext = (VelneMexApplication) VelneMexApplication.getAppContext();
        if (appContext!=null &&
            isAppActive()) {
            SSActivity currentActivity = appContext.currentActivity;
            if (currentActivity != null &&
                    currentActivity instanceof MainActivity) {
                ConnectionManager.getInstance().setWasDisconnected(true);
                ((MainActivity) currentActivity).showNetworkProblem(true);
            }
        }
    }

    /**
     * If an attempt is already in flight, the reconnect call does nothing and that attempt
     * continues.
     */
    public void onError(Exception ex) {
        try {
            showNetworkTroubleDialog();
            connected = false;
            reconnect();
        } catch (Exception e) {
        }

    }

    public CollectionManager getCollectionManager () {
        return this.collectionMan;
    }

    /**
     * Requests waiting for the socket to open, each stored as a map of method, params and
     * callback.
     */
    ArrayList onConnectRequests = new ArrayList();

    /**
     * These implement apiCallback with empty bodies; parseResponse calls methodCallback on this
     * object for every reply, so a subclass can override it to see each one.
     */
    @Override
    public void apiCallback(SSMap decompressed) {

    }

    @Override
    public void methodCallback(SSMap decompressed) {

    }

    @Override
    public void collectionCallback(String collection_id, SSMap collection) {

    }
}
