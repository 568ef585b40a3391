/*
 * Shows one game post as a fragment: a header with the post image, cheer and share controls, a
 * list of replies from GamePostAdapter, and a reply box. onCreateView wires the listeners,
 * subscribes to "events.gamePostUpdate" and queues "games.posts.get". When that request, or a
 * "games.posts.add" reply, comes back, apiCallback runs refreshScreen, which reads cached values
 * keyed by gamePostId from collectionMan and fills the header and adapter. Cheer taps build up in
 * cheerBuffer and are sent as one "games.posts.cheers.add" request after a 2 second pause, or at
 * once in onPause. The displayed count is always the cached count plus cheerBuffer.
 */
package com.velnemex.velnemex.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.VelneMexApplication;
import com.velnemex.velnemex.TeamFinger;
import com.velnemex.velnemex.UIManager;
import com.velnemex.velnemex.adapters.GamePostAdapter;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.share.GamePostShare;
import com.velnemex.velnemex.util.Analytics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * GamePostScreen lets users view a game post, reply to it, share it, or cheer it.
 */
public class GamePostScreen extends SSFragment implements apiCallback {

    /**
     * Key for every collectionMan lookup and API request on this screen; it is -1 when the
     * arguments lack "gamePostId".
     */
    private int gamePostId;
    /**
     * Starts at -1 so that the first refreshCheers with a non-negative total sees a change and
     * plays the cheer animation.
     */
    private int lastCheerCount;
    private RelativeLayout imageArea;
    private GamePostAdapter gamePostAdapter;
    private EditText replyEditText;
    private ImageView videoIcon;
    private ImageView gamePostImageView;
    private ListView gamePostList;
    private TeamFinger cheerFinger;
    private TextView cheerText;
    /**
     * Lets the first adapter change after onResume pass, so transcript mode is only switched on
     * for later changes.
     */
    private boolean initialScrollDone;
    /**
     * Set in onResume; onConfigurationChanged refreshes only once this is true.
     */
    private boolean active = false;
    /**
     * Read once in onCreateView; the share action needs it non-null to build a share.
     */
    private String userText;
    /**
     * Passed to the adapter, and makes a tap on list position 1 open the game's ScoreScreen.
     */
    private boolean showGameLink;
    /**
     * Text to prefill the reply box; it is cleared after use.
     */
    private String postMsg = null;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        this.loadArgs(args);
    }

    private void loadArgs(Bundle args) {
        this.gamePostId = args.getInt("gamePostId", -1);
        this.lastCheerCount = -1;
        this.showGameLink = args.getBoolean("showGameLink", false);
        this.postMsg = args.getString("postMsg", null);
    }

    @Override
    public void onSaveInstanceState (Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // The post id and game link flag are written. onCreateView feeds this bundle back through
        // loadArgs, which falls back to defaults for the other keys.
        savedState.putInt("gamePostId", this.gamePostId);
        savedState.putBoolean("showGameLink", this.showGameLink);
    }

    @Override
    public void onResume () {
        super.onResume();
        this.initialScrollDone = false;
        this.active = true;

    }

    /**
     * When the device configuration changes, the sizes of some views on this screen are adjusted.
     *
     * @param newConfig info on the new device config
     */
    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // imageArea is only set in onCreateView, so this skips refreshes before the views exist or
        // before the fragment has resumed.
        if (this.imageArea != null && this.active) {
            this.refreshScreen();
        }
    }

    /**
     * Cheer taps not yet sent to the server; refreshCheers adds it to the cached count so taps
     * show at once.
     */
    private int cheerBuffer;
    /**
     * Created in onCreateView on the calling thread, so the delayed cheer flush runs on that
     * thread's looper.
     */
    private Handler timerHandler;
    /**
     * The pending cheer flush, or null when none is scheduled; onPause uses it to send leftover
     * cheers.
     */
    private Runnable timerRunnable;

    /**
     * Looks up the cached game id for this post; returns null when the application instance or the
     * cached value is missing.
     */
    private Integer getGameId () {
        Integer gameId = null;

        VelneMexApplication application = VelneMexApplication.getInstance(this.getActivity());
        if (application != null) {
            SSAPI api = application.getApi();
            Map<String, Object> params = new HashMap<>();
            params.put("gamePostId", this.gamePostId);
            gameId = (Integer) api.collectionMan.getValue("gamePost/gameId", params);
        }

        return gameId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (savedInstanceState != null) {
            // A restored bundle replaces the arguments. Because only the post id and link flag
            // were saved, postMsg comes back as null and no text is refilled.
            this.loadArgs(savedInstanceState);
        }

        cheerBuffer = 0;
        this.timerHandler = new Handler();

        final View view = inflater.inflate(R.layout.game_post_screen, container, false);

        this.gamePostList = (ListView) view.findViewById(R.id.game_post_list);

        // The photo area is added as a header view, so list position 0 is this header and adapter
        // rows start at position 1.
        this.imageArea = (RelativeLayout) inflater.inflate(R.layout.game_post_photo, this.gamePostList, false);
        this.gamePostList.addHeaderView(this.imageArea);

        this.gamePostAdapter = new GamePostAdapter(this.getActivity());
        this.gamePostList.setAdapter(this.gamePostAdapter);

        this.videoIcon = (ImageView) this.imageArea.findViewById(R.id.video_icon);
        this.gamePostImageView = (ImageView) this.imageArea.findViewById(R.id.game_post_image);

        this.gamePostAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // The first change after a resume only sets the flag. Later changes use
                // TRANSCRIPT_MODE_NORMAL, so the list follows new rows to the bottom when its last
                // row is already visible.
                if (!initialScrollDone) {
                    initialScrollDone = true;
                }
                else {
                    gamePostList.setTranscriptMode(
                            ListView.TRANSCRIPT_MODE_NORMAL);
                }
            }
        });

        this.gamePostList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /**
             * If the game link is shown, load the score screen for that game.
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 is the first row after the header view.
                if (showGameLink && position == 1) {
                    Integer gameId = getGameId();
                    if (gameId != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("gameId", gameId);
                        ScreenManager.activateScreen(getSSActivity(), new ScoreScreen(), bundle);
                    }
                }
            }
        });

        this.cheerFinger = (TeamFinger) this.imageArea.findViewById(R.id.cheer_finger);
        this.cheerText = (TextView) this.imageArea.findViewById(R.id.cheer_text);
        this.replyEditText = (EditText) view.findViewById(R.id.reply_edit);

        LinearLayout cheerArea = (LinearLayout) this.imageArea.findViewById(R.id.cheer_area);
        cheerArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count shown goes up before any request is sent: with 5 cheers cached and
                // three taps, the text reads 8.
                cheerBuffer++;
                refreshCheers();
                final Integer gameId = getGameId();
                if (gameId != null) {
                    Analytics.logEvent(mAPI, new HashMap<String, Object>() {{
                        put("name", "Basic Game User Interaction");
                        put("gameId", gameId);
                        put("gameUrl", "https://sports-app.example/games/?gameId=" + String.valueOf(gameId));
                    }});
                }

                // Each tap cancels the pending flush and schedules a new one, so the request goes
                // out 2000 ms after the last tap. Taps at 0 s, 1 s and 2.5 s give one request at
                // 4.5 s carrying cheers = 3.
                if (timerRunnable != null) {
                    timerHandler.removeCallbacks(timerRunnable);
                }

                // cheers are collected for a short while and then sent in one request
                timerRunnable = new Runnable() {
                    public void run() {
                        VelneMexApplication application =
                                VelneMexApplication.getInstance(getActivity());
                        if (application != null) {
                            application.getApi().addRequestWhenConnected(
                                    "games.posts.cheers.add",
                                    new HashMap() {{
                                        put("gamePostId", gamePostId);
                                        put("cheers", cheerBuffer);
                                    }},
                                    GamePostScreen.this);

                        }
                        // The buffer is cleared after queuing, so later refreshes count only the
                        // cached server value plus any new taps.
                        cheerBuffer = 0;
                        timerRunnable = null;
                    }
                };
                timerHandler.postDelayed(timerRunnable, 2000);
            }
        });

        // When the API is null, the share listener, the update subscription and the initial post
        // request are all skipped.
        final SSAPI api = VelneMexApplication.getInstance(this.getActivity()).getApi();
        if (api != null) {
            // prepare a string to share this post when the share button is pressed
            final Map<String, Object> postParams = new HashMap<>();
            postParams.put("gamePostId", this.gamePostId);
            // Read from the cache at view creation; if the post is not cached yet, this stays null
            // and sharing does nothing.
            this.userText = api.collectionMan.getValueAsString("gamePost/userText", postParams);

            LinearLayout shareArea = (LinearLayout) this.imageArea.findViewById(R.id.share_area);
            shareArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Integer gameId = getGameId();
                    if (gameId != null) {
                        Analytics.logEvent(mAPI, new HashMap<String, Object>() {{
                            put("name", "Basic Game User Interaction");
                            put("gameId", gameId);
                            put("gameUrl", "https://sports-app.example/games/?gameId=" + String.valueOf(gameId));
                        }});
                    }

                    String shareTitle = api.collectionMan.getValueAsString("gamePost/creatorUser/displayName", postParams);
                    String shareUrl = api.collectionMan.getValueAsString("gamePost/url", postParams);

                    // All three values must be cached; otherwise a tap only logs the analytics
                    // event.
                    if (userText != null && shareTitle != null && shareUrl != null) {
                        String subject = getActivity().getResources().getString(R.string.velnemex_game_post_subject);

                        GamePostShare gamePostShare = new GamePostShare(shareTitle, subject, userText, shareUrl);
                        gamePostShare.share(getActivity());
                    }
                }
            });
        }

        final ImageButton postReplyButton = (ImageButton) view.findViewById(R.id.post_reply);
        postReplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // The keyboard is hidden first, so it closes even when the reply is not sent, for
                // example when the sign-in dialog appears.
                hideKeyboard();
                submitReply();
            }
        });

        // Request for this single post, asking the server to include its game and cheers; it is
        // queued further down once the API is known.
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("gamePostIds",
                new ArrayList<>(Arrays.asList((Integer)this.gamePostId)));
        requestParams.put("includeGames", true);
        requestParams.put("includeCheers", true);

        this.replyEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The Send action submits the reply. Returning false lets the system also run its
                // default handling for the action.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitReply();
                    handled = false;
                }
                return (handled);
            }
        });

        this.replyEditText.addTextChangedListener(new TextWatcher () {
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The post button is enabled only while the box holds text; setText for postMsg
                // below fires this watcher too.
                postReplyButton.setEnabled(s.length() > 0);
            }
        });

        if (this.postMsg != null) {
            // Prefilled once; clearing postMsg stops a later onCreateView from filling the box
            // again.
            this.replyEditText.setText(this.postMsg);
            this.postMsg = null;
        }

        if (api != null) {
            // The subscription leads to methodCallback, and the queued request leads to
            // apiCallback with method "games.posts.get".
            api.notifyMeOfMethodResult(this, "events.gamePostUpdate",
                                       new HashMap());
            api.addRequestWhenConnected("games.posts.get", requestParams, this);
        }

        // Called with a null configuration only to reuse its guard: refreshScreen runs now only if
        // the fragment was already active.
        this.onConfigurationChanged(null);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The pending runnable is cancelled and run at once, so buffered cheers are queued before
        // the screen goes away.
        if (timerRunnable != null) {
            // The user is leaving this screen. If we have "unposted" cheers, report them now.
            this.timerHandler.removeCallbacks(timerRunnable);
            timerRunnable.run();
            timerRunnable = null;
        }
    }

    /**
     * Reply asks that the user be signed in to reply. If the user is not signed in a dialog is
     * displayed asking if the user wants to sign in now.
     *
     * @return true if the user is a registered user, otherwise false
     */
    private boolean checkSigninStatus () {
        // Returns at once and does not wait for the dialog; a "yes" opens SigninScreen as a
        // subtask, and "no" matches no case in the switch, so nothing happens.
        boolean signedIn = mAPI.isRegisteredUser();

        if (!signedIn) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            final SSActivity ssActivity = getSSActivity();
                            ScreenManager.startSubTask(ssActivity);
                            ScreenManager.activateScreen(ssActivity, new SigninScreen());
                            break;

                    }
                }
            };
            Resources resources = this.getActivity().getResources();
            AlertDialog dialog = new AlertDialog.Builder(this.getActivity()).
                    setMessage(resources.getString(R.string.signin_reply_question)).
                    setPositiveButton(resources.getString(R.string.yes_action), listener).
                    setNegativeButton(resources.getString(R.string.no_action), listener).
                    show();
        }

        return (signedIn);
    }

    private void hideKeyboard () {
        // Hides the soft keyboard attached to the host activity's window, using the application
        // context to get the input service.
        Context context = VelneMexApplication.getAppContext();
        if (context != null) {
            InputMethodManager inputManager =
                    (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(
                    getActivity().getWindow().getDecorView().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    @Override
    /**
     * If we get response to showing a game post, or a reply being added, refresh the screen to
     * make sure all our data is current.
     */
    public void apiCallback (final SSMap map) {
        final String method = map.getString("method");
        // Results may arrive off the UI thread, so the view work is moved onto it; a null activity
        // means the fragment is detached and the result is dropped.
        if ("games.posts.get".equals(method) || "games.posts.add".equals(method)) {
            final FragmentActivity hostActivity = getActivity();
            if (hostActivity == null) {
                return;
            }
            hostActivity.runOnUiThread(new Runnable() {
                public void run () {
                    refreshScreen();

                    if ("games.posts.add".equals(method)) {
                        // after 200ms scroll the view so that the new post is in view.
                        if (gamePostList != null && gamePostAdapter != null) {
                            // The 200 ms delay lets the list take in the adapter's new data before
                            // selecting the row at adapter count minus one.
                            gamePostList.postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            gamePostList.setSelection(
                                                    gamePostAdapter.getCount() - 1);
                                        }
                                    }, 200);
                        }
                    }
                }
            });
        }
        else if (("games.posts.cheers.add".equals(method))) {
            // A cheer request finished; refreshCheers reloads the cached count and adds whatever
            // is still buffered.
            this.refreshCheers();
        }
    }

    @Override
    public void methodCallback (final SSMap map) {
        if (map != null) {
            String method = map.getString("method");
            // Only game post update events are acted on here; other methods and null maps are
            // ignored.
            if ("events.gamePostUpdate".equals(method)) {
                // API has notified us that this game post is updated. Lets refresh our cheers.
                this.refreshCheers();
            }
        }
    }

    private void refreshCheers () {
        // Runs on the UI thread because it may be called from API callbacks; it quietly stops if
        // the fragment is detached.
        final FragmentActivity hostActivity = getActivity();
        if (hostActivity == null) {
            return;
        }
        hostActivity.runOnUiThread(new Runnable() {
            public void run () {
                final Map<String, Object> params = new HashMap<>();
                params.put("gamePostId", gamePostId);

                final FragmentActivity activity = GamePostScreen.this.getActivity();
                if (activity != null) {
                    VelneMexApplication application =
                            VelneMexApplication.getInstance(activity);
                    if (application != null) {
                        SSAPI api = application.getApi();

                        if (api != null) {
                            Integer cheers = (Integer) api.collectionMan.getValue("gamePost/cheers", params);
                            // A post with no cached cheers counts as 0.
                            if (cheers == null) {
                                cheers = 0;
                            }
                            cheers += cheerBuffer;
                            // The animation plays only when the total changes. With 5 cached and 2
                            // buffered the total is 7; if 7 was last shown, only the text is set
                            // again.
                            if (cheers != lastCheerCount) {
                                lastCheerCount = cheers;
                                cheerFinger.cheerAnimation();
                            }
                            cheerText.setText(
                                    getActivity().getResources().getQuantityString(
                                            R.plurals.cheer_count, lastCheerCount, lastCheerCount));
                        }
                    }
                }
            }
        });
    }

    private void refreshScreen () {
        // Rebuilds the header and list from cached data. Nothing happens without an application or
        // API, and it leaves to RecommendedGamesScreen when the post's game is not cached.
        VelneMexApplication application =
                VelneMexApplication.getInstance(this.getActivity());
        if (application != null) {
            SSAPI api = application.getApi();
            if (api != null) {
                final Map<String, Object> params = new HashMap<>();
                params.put("gamePostId", this.gamePostId);
                final Integer compositeId =
                        (Integer)api.collectionMan.getValue("gamePost/compositeId", params);
                final Integer gameId = (Integer)api.collectionMan.getValue("gamePost/gameId", params);

                if (gameId == null) {
                    // With no game id the post cannot be shown, so RecommendedGamesScreen is
                    // opened as a new top screen and the method returns.
                    ScreenManager.activateScreen(getSSActivity(), new RecommendedGamesScreen(), ScreenManager.ActivateFlags.NEW_TOP);
                    return;
                }

                final Map<String, Object> compositeParams = new HashMap<>();
                compositeParams.put("compositeId", compositeId);

                Display display = this.getActivity().getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                // without a composite the image area is kept small; with one it takes half the
                // screen height
                AbsListView.LayoutParams params2 = (AbsListView.LayoutParams)
                        this.imageArea.getLayoutParams();
                params2.width = size.x;
                // On a 1080×1920 display with a composite, the header becomes 1080×960; without
                // one it is 1080 wide and 62 dp high.
                if (compositeId == null) {
                    params2.height = (int)UIManager.dipToPixels(this.getActivity(), 62);
                }
                else {
                    params2.height = size.y / 2;
                }
                this.imageArea.setLayoutParams(params2);

                final String videoUrl = (api.collectionMan.getValueAsString("gamePost/composite/videoCompositeUrl", params));
                // The image only opens ViewImageScreen when a composite exists; the bundle carries
                // the composite id and, when present, the video URL.
                if (compositeId != null) {
                    this.gamePostImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("compositeId", compositeId);
                            if (!TextUtils.isEmpty(videoUrl)){
                                bundle.putString("videoUrl", videoUrl);
                            }
                            if (!TextUtils.isEmpty(videoUrl) || compositeId != null) {
                                ScreenManager.activateScreen(getSSActivity(), new ViewImageScreen(), bundle);
                            }
                        }
                    });
                }

                String imageUrl = api.collectionMan.getValueAsString("composite/compositePictureUrl", compositeParams);

                // if the composite has no image, we might have a video. If we have a video,
                // use its video composite as the image
                if (TextUtils.isEmpty(imageUrl)) {
                    imageUrl = api.collectionMan.getValueAsString("gamePost/composite/videoCompositeThumbnailUrl", params);
                }

                if (!TextUtils.isEmpty(imageUrl)) {
                    // Picasso shows the spinner drawable while the image loads into the header
                    // image view.
                    Picasso.with(this.getActivity()).
                            load(imageUrl).
                            placeholder(R.drawable.spin_indicator_composite).
                            into(this.gamePostImageView);
                }

                if (!TextUtils.isEmpty(videoUrl)) {
                    this.videoIcon.setVisibility(View.VISIBLE);
                }
                else {
                    this.videoIcon.setVisibility(View.GONE);
                }

                // "away" picks the away team's colors; any other value, including null, picks the
                // home team's.
                String teamSelection = api.collectionMan.getValueAsString("gamePost/teamSelection", params);
                Map<String, Object> gameParams = new HashMap<>();
                gameParams.put("gameId", gameId);
                int backgroundColor;
                int textColor;
                if ("away".equals(teamSelection)) {
                    backgroundColor =
                            api.collectionMan.getValueAsColor("game/awayTeam/color1", gameParams);
                    textColor =
                            mAPI.collectionMan.getValueAsColor("game/awayTeam/color1/foregroundColor",
                                    gameParams);
                }
                else {
                    backgroundColor =
                            mAPI.collectionMan.getValueAsColor("game/homeTeam/color1", gameParams);
                    textColor =
                            mAPI.collectionMan.getValueAsColor("game/homeTeam/color1/foregroundColor",
                                    gameParams);
                }
                this.cheerFinger.setColors(textColor, backgroundColor);
                this.cheerFinger.invalidate();

                // Hands the adapter the ids it needs to build the reply rows and, if showGameLink
                // is set, the game link.
                this.gamePostAdapter.setData(gameId, this.gamePostId, this.showGameLink);

                // The header is made visible only after its contents are set; then the cheer count
                // is brought up to date.
                this.imageArea.setVisibility(View.VISIBLE);
                this.refreshCheers();
            }
        }
    }

    private void submitReply () {
        // Nothing happens unless the user is registered; an unregistered user keeps the typed text
        // while the sign-in dialog is shown.
        if (this.checkSigninStatus()) {
            final Integer gameId = this.getGameId();
            if (gameId != null) {
                Analytics.logEvent(mAPI, new HashMap<String, Object>() {{
                    put("name", "Basic Game User Interaction");
                    put("gameId", gameId);
                    put("gameUrl", "https://sports-app.example/games/?gameId=" + String.valueOf(gameId));
                }});
            }

            String replyText = this.replyEditText.getText().toString();
            // The box is cleared before the request is built, so the text is gone even if the
            // request later fails.
            this.replyEditText.setText("");

            if (replyText != null && replyText.length() > 0) {
                SSAPI api = VelneMexApplication.getInstance(this.getActivity()).getApi();

                Map<String, Object> params = new HashMap<>();
                params.put("gamePostId", this.gamePostId);
                Integer rootGamePostId = (Integer) api.collectionMan.getValue("gamePost/rootGamePostId", params);
                // A post without a cached root is treated as the root, so replying to a top-level
                // post sends its own id as both parent and root.
                if (rootGamePostId == null) {
                    rootGamePostId = this.gamePostId;
                }

                Integer replyGameId = (Integer)api.collectionMan.getValue("gamePost/gameId", params);
                Map<String, Object> gameParams = new HashMap<>();
                gameParams.put("gameId", replyGameId);
                String teamSelection = api.collectionMan.getValueAsString("game/_teamSelection", gameParams);

                // an empty or neutral selection is sent as "none"
                if (TextUtils.isEmpty(teamSelection) || "neutral".equalsIgnoreCase(teamSelection)) {
                    teamSelection = "none";
                }

                Map<String, Object> replyParams = new HashMap<>();
                replyParams.put("gameId", replyGameId);
                replyParams.put("parentGamePostId", this.gamePostId);
                replyParams.put("rootGamePostId", rootGamePostId);
                replyParams.put("teamSelection", teamSelection);
                replyParams.put("userText", replyText);

                // The reply comes back through apiCallback as "games.posts.add", which refreshes
                // the screen and scrolls toward the newest row.
                api.addRequestWhenConnected("games.posts.add", replyParams, this);
            }
        }
    }
}
