/*
 * Lets the user write a post for one game, attach a photo, video or saved composite, pick hashtags
 * and choose which services to share to, then submits it. Arguments or saved state supply the game
 * id, which is stored in gameObject. Every collection-manager lookup uses gameObject as its key,
 * and toolbar clicks write share flags into it before importing the collections wrapper that
 * contains it. refresh() then reads the game's state back to set button selection, score text and
 * URL labels. Picker results and composite taps send media through edit screens that return here,
 * and actionButtonClicked posts either a SportFx request or a copy of the game map on a worker
 * thread.
 */
package com.velnemex.velnemex.screens;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixteren.imagepickerandroid.image_picker.ImagePicker;
import com.ixteren.imagepickerandroid.image_picker.ImagePickerInterface;
import com.velnemex.velnemex.HashAdapter;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.ToolbarImageButton;
import com.velnemex.velnemex.UIManager;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.chooserCallback;
import com.velnemex.velnemex.fragments.ChatListFragment;
import com.velnemex.velnemex.photo.OverlayInfos;
import com.velnemex.velnemex.photo.OverlayRenderer;
import com.velnemex.velnemex.sportfx.SportFxWorkingStateMgr;
import com.velnemex.velnemex.util.Analytics;
import com.velnemex.velnemex.util.ContentHelper;
import com.velnemex.velnemex.util.FacebookHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the Twitter chooser's callback through chooserCallback and as the image picker's
 * callback through ImagePickerInterface. All view clicks arrive in the single onClick below, which
 * dispatches on the identity of the clicked view.
 */
public class ComposeScreen extends SSFragment implements
        chooserCallback,
        OnClickListener,
        OnFocusChangeListener,
        OnItemClickListener,
        ImagePickerInterface {

    /**
     * Number of recently added tags kept in the activity's preferences under the keys SAVE_TAG_0
     * to SAVE_TAG_4. addCommonTag drops the oldest entry once all five are used.
     */
    public static final int SAVE_TAG_COUNT = 5;

    /**
     * Log tag built from the runtime class name, so a subclass logs under its own name.
     */
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Zero means no game: refresh only acts when this is at least 1, and onStart and onResume only
     * act when it is above 0. It is set from arguments or from saved state.
     */
    private int currentGameId = 0;

    /**
     * refresh() sets the selection of these toolbar buttons from the game's _shareOnFB, _shareOnTW
     * and _shareOnSMS values, so selection reflects stored state rather than only the last tap.
     */
    private ToolbarImageButton postFacebookButton = null;
    private ToolbarImageButton postTwitterButton = null;
    private ToolbarImageButton postMessagesButton = null;
    private ToolbarImageButton postPhotoButton = null;
    private ToolbarImageButton postHashtagButton = null;
    /**
     * Panel holding the game's tag list and the add-tag button; activateHashtagScreen and
     * activatePhotoScreen toggle it against postPhotoScreen.
     */
    private ViewGroup postHashtagScreen = null;

    private ViewGroup postPhotoScreen = null;
    private ImageButton cameraButton = null;
    private ImageButton videoButton = null;
    /**
     * A video reaches the post in one of two forms: a file path, or a content URI that is
     * converted to a path at post time. The path is used first when both are set.
     */
    private String videoUri;
    private String videoPath;
    private ImageButton galleryButton = null;
    private Button addTagButton = null;
    private ListView tagListView = null;
    private RecyclerView horizontalListView = null;
    /**
     * Composite ids shown in the horizontal strip. It stays null until apiCallback replaces it on
     * the UI thread, and getItemCount reports 0 while it is null.
     */
    private ArrayList compositeArray = null;
    private ImageView postImageView = null;
    private EditText postPostText = null;
    private ViewGroup postScoreView = null;
    private TextView postScoreText = null;
    private ViewGroup postUrlView = null;
    private TextView postUrlText = null;
    private ListView postTagsListView = null;
    /**
     * Score phrase maps, each expected to carry a "text" entry, loaded in onResume. They are
     * passed to setScoreText and postWithObject, and each phrase's list index is its id in the
     * score-format chooser.
     */
    private ArrayList scorePhrases = null;
    private View postInputContent = null;
    /**
     * One-shot request flags from the arguments. onResume clears each one before acting on it, so
     * a later resume does not open the camera or the prompt again.
     */
    private boolean showCamera = false;
    private boolean showGallery = false;
    private boolean promptForImageOrCamera = false;
    /**
     * Key map holding the game id, plus the _shareOnTW, _shareOnFB and _shareOnSMS flags that the
     * click handlers write. The same instance sits inside collections, so importing collections
     * publishes whatever is currently in this map.
     */
    private Map gameObject;
    /**
     * Wrapper of the form gameCollection.list = [gameObject], built once in the constructor and
     * imported into the collection manager at the end of every onClick.
     */
    private SSMap collections;

    /**
     * Request code passed to requestPermissions when the Messages button needs READ_CONTACTS.
     * gotContactPermission performs the same steps as the branch where the permission is already
     * granted.
     */
    public static final int PERMISSIONS_REQUEST_READ_CONTACTS_LIST = 108;

    /**
     * Picasso target for a full composite image. When the image loads, it is written as a JPEG
     * into the cache directory and registered with storePhoto under the chosen composite id and
     * the current game id.
     */
    private class CompositeTarget implements Target {
        ImageView previewImageView = null;
        /**
         * Stays -1 until setCompositeId is called; the value is forwarded to storePhoto as given.
         */
        private Integer compositeId = -1;

        public CompositeTarget() {
        }

        public void setCompositeId(Integer inId) {
            compositeId = inId;
        }

        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            FileOutputStream fos = null;
            if (bitmap != null) {
                String photoPath = null;
                try {
                    photoPath = getActivity().getCacheDir().getAbsolutePath() + "/compositePhoto.jpg";
                    fos = new FileOutputStream(photoPath);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                if (fos != null && !TextUtils.isEmpty(photoPath)) {
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                        fos.close();
                        // The stream is closed before storePhoto, so the complete JPEG is on disk
                        // when its path and its pixel width and height are handed over.
                        mAPI.storePhoto(photoPath, bitmap.getWidth(), bitmap.getHeight(), compositeId, currentGameId);
                    } catch (Exception e) {
                    } finally {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }

                    refresh();
                }
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeholderDrawable) {
            if (previewImageView != null) {
                postImageView.setVisibility(View.VISIBLE);
                postImageView.setImageBitmap(null);
                Drawable spinner = ResourcesCompat.getDrawable(getResources(), R.drawable.spin_indicator_composite, null);
                previewImageView.setImageDrawable(spinner);
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }
    }

    /**
     * One shared target for the whole screen. Its preview view is set in onCreateView, and its
     * composite id is set on each composite tap.
     */
    private final CompositeTarget compositeTarget = new CompositeTarget();
    /**
     * Composite the current photo was made from, or -1. A non -1 value is attached to the photo
     * map as sourceCompositeId when the post is built.
     */
    private int sourceCompositeId = -1;
    /**
     * Preview bitmap passed in the arguments. refreshPreview uses it only when the API has no last
     * photo preview.
     */
    private Bitmap imageBitmap = null;
    /**
     * Overlay bitmap for a video post and its overlay id, where -1 means no id. The id is added to
     * the video map only when the bitmap is present.
     */
    private Bitmap videoOverlay = null;
    private int videoOverlayId = -1;

    /**
     * Window mode last applied by the layout listener. Starting at true means the first layout
     * with the keyboard closed switches the window into fullscreen. The flag also stops the window
     * flags from being reapplied on every layout pass.
     */
    private boolean fullscreen = true;

    private BroadcastReceiver twLoginReceiver = null;

    /**
     * When true, actionButtonClicked sends sportFxParams through postSportFxPost instead of the
     * normal post path, and refresh hides the Messages and Photo buttons.
     */
    private boolean isSportFxPost = false;
    /**
     * Request body for the SportFx post. It comes from the arguments and is filled with userText
     * and the Twitter fields just before sending.
     */
    private HashMap sportFxParams = null;
    /**
     * Created in onCreateView. showGallery, showCamera and showVideoCamera all call through it, so
     * they depend on the view having been created.
     */
    private ImagePicker imagePicker;
    // Default empty constructor required
    public ComposeScreen() {
        // The nested list holds the very same gameObject instance rather than a copy. Later puts
        // into gameObject are therefore carried by every importCollectionData(collections) call
        // without rebuilding the wrapper.
        try {
            gameObject = new HashMap();

            collections = new SSMap();

            collections.map = new HashMap<String, Object>() {
                {
                    put("gameCollection", new HashMap<String, Object>() {
                        {
                            put("list", new ArrayList() {
                                {
                                    add(gameObject);
                                }
                            });
                        }
                    });
                }
            };
        } catch (Exception e) {

        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        this.videoUri = null;
        this.videoPath = null;
        this.videoOverlay = null;
        if (args != null) {
            int inputGameId = args.getInt("gameId");
            sourceCompositeId = args.getInt("sourceCompositeId");
            imageBitmap = args.getParcelable("previewImage");
            videoUri = args.getString("videoUri", null);
            videoPath = args.getString("videoPath", null);
            videoOverlay = args.getParcelable("videoOverlay");
            videoOverlayId = args.getInt("videoOverlayId", -1);
            showCamera = args.getBoolean("showCamera", false);
            showGallery = args.getBoolean("showGallery", false);
            promptForImageOrCamera = args.getBoolean("promptForImageOrCamera", false);
            isSportFxPost = args.getBoolean("isSportFxPost", false);
            // Null when the arguments carry no sportFxParams; the cast expects a HashMap.
            sportFxParams = (HashMap) args.getSerializable("sportFxParams");

            // Restores the temp game's earlier score-phrase choice into the game map, so refresh
            // and setScoreText see it. Saved post text is restored here only if the text field
            // already exists; onCreateView restores it again once the view is built.
            if (inputGameId > 0) {
                currentGameId = inputGameId;
                gameObject.put("gameId", currentGameId);

                Map tempGame = mAPI.getTempGame(currentGameId);
                if (tempGame != null) {
                    Integer tempChoice = (Integer) tempGame.get("scorePhrase");
                    if (tempChoice != null) {
                        // The "game" path is resolved using gameObject's gameId as the key; a null
                        // result or a null inner map skips the restore.
                        SSMap gameMap = (SSMap) mAPI.collectionMan.getValue("game", gameObject);
                        if (gameMap != null && gameMap.map != null)
                            gameMap.map.put("_scorePhraseChoice", tempChoice);
                    }

                    String postText = (String) tempGame.get("postText");
                    if (postText != null && postPostText != null) {
                        postPostText.setText(postText);
                    }
                }
            }

        }
    }

    @Override
    public void setupActionBar() {
        SSActivity ssActivity = getSSActivity();
        if (ssActivity != null) {
            ssActivity.resetOptionsMenu();
            ssActivity.setActionVisible(true);
            ssActivity.setActionTitle("Post");
            ssActivity.setActionBarTitle("VelneMex");
            ssActivity.invalidateOptionsMenu();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt("gameId", currentGameId);

        if (postPostText != null) {
            Editable text = postPostText.getText();
            if (text != null) {
                String postText = text.toString();
                Map tempGame = mAPI.getTempGame(currentGameId);
                if (tempGame != null) {
                    tempGame.put("postText", postText);
                }
            }
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // After recreation, the saved game id takes over from whatever the arguments gave; zero or
        // a missing value keeps the current id.
        if (savedInstanceState != null) {
            int inputGameId = 0;

            try {
                inputGameId = savedInstanceState.getInt("gameId");
            } catch (Exception e) {
            }

            if (inputGameId > 0) {
                currentGameId = inputGameId;
                gameObject.put("gameId", currentGameId);
            }

            showCamera = savedInstanceState.getBoolean("showCamera");
        }

        super.onCreateView(inflater, container, savedInstanceState);

        // The last two arguments ensure LayoutParams are inflated
        // properly.
        final View rootView = inflater.inflate(
                R.layout.compose_screen, container, false);

        // Allows us to detect for keyboard and react to having it there...
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        rootView.getWindowVisibleDisplayFrame(r);
                        int screenHeight = rootView.getRootView().getHeight();
                        int keypadHeight = screenHeight - r.bottom;

                        SSActivity ssActivity = getSSActivity();
                        if (keypadHeight > screenHeight * 0.10) {
                            // keyboard is opened. Resize!
                            if (ssActivity != null && !fullscreen) {
                                fullscreen = true;
                                ssActivity.getWindow().setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                                );
                                ssActivity.getWindow().addFlags(
                                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
                                );
                                ssActivity.getWindow().clearFlags(
                                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                                );
                            }
                        } else {
                            if (ssActivity != null && fullscreen) {
                                fullscreen = false;
                                ssActivity.getWindow().addFlags(
                                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                                );
                                ssActivity.getWindow().clearFlags(
                                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
                                );
                            }
                        }
                    }
                }
        );

        LinearLayout inputFrame = (LinearLayout) rootView
                .findViewById(R.id.PI_inputFrame);
        postInputContent = rootView.findViewById(R.id.PI_Content);

        ScrollView scrollView = (ScrollView) inputFrame
                .findViewById(R.id.PS_scrollView);

        LinearLayout inputToolbar = (LinearLayout) inputFrame
                .findViewById(R.id.PI_toolbar);

        // Each toolbar button gets the activity, a distinct service number from 1 to 5, and this
        // fragment as click listener. onClick tells them apart by identity.
        postFacebookButton = (ToolbarImageButton) inputToolbar
                .findViewById(R.id.SPT_facebook);
        postFacebookButton.setActivity(this.getSSActivity());
        postFacebookButton.setService(1);
        postFacebookButton.setOnClickListener(this);

        postTwitterButton = (ToolbarImageButton) inputToolbar
                .findViewById(R.id.SPT_twitter);
        postTwitterButton.setActivity(this.getSSActivity());
        postTwitterButton.setService(2);
        postTwitterButton.setOnClickListener(this);

        postMessagesButton = (ToolbarImageButton) inputToolbar
                .findViewById(R.id.SPT_messages);
        postMessagesButton.setActivity(this.getSSActivity());
        postMessagesButton.setService(3);
        postMessagesButton.setOnClickListener(this);

        postPhotoButton = (ToolbarImageButton) inputToolbar
                .findViewById(R.id.SPT_photo);
        postPhotoButton.setActivity(this.getSSActivity());
        postPhotoButton.setService(4);
        postPhotoButton.setOnClickListener(this);

        postHashtagButton = (ToolbarImageButton) inputToolbar
                .findViewById(R.id.SPT_hashtag);
        postHashtagButton.setActivity(this.getSSActivity());
        postHashtagButton.setService(5);
        postHashtagButton.setOnClickListener(this);

        // Both panels live inside postInputContent. activateHashtagScreen and activatePhotoScreen
        // show at most one of them and hide the container when neither is active.
        postPhotoScreen = (ViewGroup) postInputContent.findViewById(R.id.PI_photo);
        postHashtagScreen = (ViewGroup) postInputContent.findViewById(R.id.PI_hashtag);

        UIManager uiMan = mApp.getUIManager();

        // Now setup the Photo Input Screen
        cameraButton = (ImageButton) postPhotoScreen
                .findViewById(R.id.PH_camera);
        // Each media button shows its mask image tinted opaque white on a fully transparent
        // background, centred without scaling.
        cameraButton.setScaleType(ScaleType.CENTER);
        cameraButton.setAdjustViewBounds(true);
        cameraButton.setBackgroundColor(Color.argb(0, 255, 255, 255));
        cameraButton
                .setImageBitmap(uiMan.maskImageInColor(R.drawable.camera_mask,
                        Color.argb(255, 255, 255, 255)));
        cameraButton.setOnClickListener(this);

        videoButton = (ImageButton) postPhotoScreen
                .findViewById(R.id.PH_video);
        videoButton.setScaleType(ScaleType.CENTER);
        videoButton.setAdjustViewBounds(true);
        videoButton.setBackgroundColor(Color.argb(0, 255, 255, 255));
        videoButton
                .setImageBitmap(uiMan.maskImageInColor(R.drawable.video_mask,
                        Color.argb(255, 255, 255, 255)));
        videoButton.setOnClickListener(this);

        galleryButton = (ImageButton) postPhotoScreen
                .findViewById(R.id.PH_gallery);
        galleryButton.setScaleType(ScaleType.CENTER);
        galleryButton.setAdjustViewBounds(true);
        galleryButton.setBackgroundColor(Color.argb(0, 255, 255, 255));
        galleryButton
                .setImageBitmap(uiMan.maskImageInColor(R.drawable.gallery_mask,
                        Color.argb(255, 255, 255, 255)));
        galleryButton.setOnClickListener(this);

        // Now setup the hashtag input screen

        HashAdapter hashAdapter = new HashAdapter();
        // Adapter for the game's tag list in the hashtag panel. Tapping an item reaches
        // onItemClick, which adds that tag to the post.
        hashAdapter.setContext(getSSActivity());
        hashAdapter.setGameId(currentGameId);

        tagListView = (ListView) postHashtagScreen
                .findViewById(R.id.PH_tagListView);
        tagListView.setOnItemClickListener(this);
        tagListView.setAdapter(hashAdapter);

        addTagButton = (Button) postHashtagScreen.findViewById(R.id.PH_addTag);
        addTagButton.setOnClickListener(this);

        final SSActivity activity = getSSActivity();

        postImageView = (ImageView) inputFrame.findViewById(R.id.PT_imageView);
        // Tapping the preview image hides the keyboard and pops the back stack 500 ms later,
        // leaving the compose screen.
        postImageView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                activity.hideKeyboard();
                postImageView.postDelayed(new Runnable() {
                    public void run() {
                        ScreenManager.popBackStack(activity);
                    }
                }, 500);
            }
        });

        // Lets compositeTarget show its loading spinner in this screen's preview image.
        compositeTarget.previewImageView = postImageView;

        postPostText = (EditText) inputFrame.findViewById(R.id.PT_textEdit);
        postPostText.setOnFocusChangeListener(this);
        // Shows the done label on the keyboard's action key, with action id 0.
        postPostText.setImeActionLabel(getResources().getString(R.string.done_title), 0x0);
        postPostText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // On touch down, both panels are closed and the keyboard is shown on the next
                // main-loop pass, after the panel changes are queued. Returning false leaves the
                // touch to the EditText, so cursor placement still works.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    activateHashtagScreen(0, false);
                    activatePhotoScreen(0, false);
                    final InputMethodManager imm = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    (new Handler()).post(new Runnable() {
                        @Override
                        public void run() {
                            imm.showSoftInput(postPostText, 0);
                        }
                    });
                }
                return false;
            }
        });

        // Recalculate the score text and keep the temp game's post text
        // up to date whenever the contents of postPostText change
        postPostText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Every edit recomputes the score text and saves the draft into the temp game, so
                // the draft survives leaving and returning to this screen.
                recalcScoreText();
                if (s != null) {
                    String postText = s.toString();
                    Map tempGame = mAPI.getTempGame(currentGameId);
                    if (tempGame != null) {
                        tempGame.put("postText", postText);
                    }
                }
            }
        });

        postScoreText = (TextView) inputFrame
                .findViewById(R.id.PT_scoreText);
        postUrlText = (TextView) inputFrame.findViewById(R.id.PT_urlText);

        postScoreView = (ViewGroup) inputFrame
                .findViewById(R.id.PT_scoreTextCell);
        // The score and URL cells go through onClick, which opens the score-format chooser or
        // toggles _includeUrl.
        postScoreView.setOnClickListener(this);

        postUrlView = (ViewGroup) inputFrame
                .findViewById(R.id.PT_scoreUrlCell);
        postUrlView.setOnClickListener(this);

        ViewGroup tagLayout = (ViewGroup) inputFrame
                .findViewById(R.id.PT_tagLayout);
        postTagsListView = (ListView) inputFrame
                .findViewById(R.id.PT_tag_listview);

        // Second adapter, with type 1, for the tags already attached to the post. onItemClick
        // removes a tag when it is tapped in this list.
        HashAdapter tagTextAdapter = new HashAdapter();
        tagTextAdapter.setContext(getSSActivity());
        tagTextAdapter.setGameId(currentGameId);
        tagTextAdapter.setType(1);

        postTagsListView.setAdapter(tagTextAdapter);
        postTagsListView.setOnItemClickListener(this);

        // First paint of the toolbar selection and score and URL labels from the game's current
        // state.
        refresh();

        // Drops a receiver left from an earlier view of this fragment, so only one listens at a
        // time.
        if (twLoginReceiver != null) {
            LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(twLoginReceiver);
        }

        // Setup listener when we're logged in and want to include twitter
        // handle or tag
        twLoginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final Map game = new HashMap();
                game.put("gameId", currentGameId);

                ArrayList twitterAccount = mAPI.getSocialAPI().getTwitterAccounts();
                if (twitterAccount != null) {
                    int size = twitterAccount.size();
                    if (size > 0) {
                        HashMap localAccount = (HashMap) twitterAccount.get(size - 1);
                        if (localAccount != null) {
                            String accessToken = (String) localAccount.get("accessToken");
                            if (accessToken != null) {
                                // Handle attaching an association between game and twitter accessToken
                                game.put("_shareOnTW", accessToken);

                                try {
                                    SSMap theGames = new SSMap();
                                    theGames.map =
                                            new HashMap() {
                                                {
                                                    put("gameCollection", new HashMap() {
                                                        {
                                                            put("list", new ArrayList() {
                                                                {
                                                                    add(game);
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            };
                                    SSAPI api = getSSActivity().getApp().getApi();
                                    // The temporary game map carries only the game id and the
                                    // token. Import failures are ignored, but refresh still runs.
                                    api.collectionMan.importCollectionData(theGames);
                                    api.collectionMan.notifyCollectionListeners(theGames);
                                } catch (Exception e) {
                                }

                                refresh();
                            }
                        }
                    }
                }
            }
        };

        // Registered for each created view, replacing any earlier one; the last is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(twLoginReceiver,
                new IntentFilter("evt_twitter_login"));

        // Restored once every view the text watcher's refresh uses has been found.
        if (currentGameId > 0) {
            Map tempGame = mAPI.getTempGame(currentGameId);
            // Reads the draft only after every view used by the text watcher exists. The setText
            // call triggers the watcher, which recomputes the score text.
            String postText = (String) tempGame.get("postText");

            if (postText != null && postPostText != null) {
                postPostText.setText(postText);
            }
        }

        LifecycleCoroutineScope lifecycleScope = LifecycleOwnerKt.getLifecycleScope(this);
        // Called only for its check: it throws IllegalStateException if the fragment is not
        // attached to an activity.
        requireActivity();
        // The picker is built with this fragment as both host and result callback. The four init
        // calls prepare the gallery, thumbnail camera, video camera and full-size camera flows,
        // whose results return to the on* callbacks below.
        imagePicker = new ImagePicker(null, this, lifecycleScope,
                null, null, null, true, true, true, true, this);

        imagePicker.initPickSingleImageOrVideoFromGalleryResultLauncher();
        imagePicker.initTakePhotoWithCameraResultLauncher();
        imagePicker.initTakeVideoWithCameraResultLauncher();
        imagePicker.initTakeFullSizePhotoWithCameraResultLauncher();

        // Runs last, once postImageView exists, so the preview reflects the newest photo.
        refreshPreview();

        return rootView;
    }

    /**
     * Chooses the preview in priority order: the API's last photo preview (from a photo or
     * composite), then the bitmap passed in the arguments, otherwise the image is hidden and
     * emptied.
     */
    private void refreshPreview() {
        Bitmap photoPreview = mAPI.getLastPhotoPreview();

        // If we have a photo ready (from photo or composite) to preview then lets show it.
        if (photoPreview != null) {
            postImageView.setVisibility(View.VISIBLE);
            postImageView.setImageBitmap(photoPreview);
        }

        // If this creation screen came with a photo passed then lets set it here.
        else if (imageBitmap != null) {
            postImageView.setVisibility(View.VISIBLE);
            postImageView.setImageBitmap(imageBitmap);
        } else {
            postImageView.setVisibility(View.GONE);
            postImageView.setImageBitmap(null);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable final Bundle savedInstanceState) {
        // If the fragment is already detached, the composite strip is left without an adapter.
        // Otherwise it becomes a horizontal list whose adapter reads compositeArray directly.
        final Activity finalActivity = this.getActivity();
        if (finalActivity == null) return;

        horizontalListView = postPhotoScreen.findViewById(R.id.horizontalListView);
        horizontalListView.setLayoutManager(new LinearLayoutManager(this.getActivity(), LinearLayoutManager.HORIZONTAL, false));
        horizontalListView.setAdapter(new RecyclerView.Adapter<ViewHolder>() {
            // Picasso holds targets weakly, so each holder's target is kept here. This keeps the
            // target alive until it loads and lets a recycled holder cancel its old request.
            final Map<ViewHolder, Target> targets = new HashMap<>();
            final Map<Integer, Bitmap> overlayBitmaps = new HashMap<>();

            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                final LayoutInflater inflater = LayoutInflater.from(finalActivity);
                // Inflated without a parent, so the cell's root layout params from the XML are not
                // applied.
                final View view = inflater.inflate(R.layout.composite_collector_cell, null);
                return new ViewHolder(view);
            }

            @Override
            public void onBindViewHolder(final ViewHolder holder, int position) {
                // Holders are recycled, so the listener and both image views are reset before
                // anything else. A position past the end of the list leaves the cell blank.
                holder.compositeParent.setOnClickListener(null);
                holder.imgLandscape.setVisibility(View.GONE);
                holder.imgPortrait.setVisibility(View.GONE);

                if (compositeArray.size() <= position) {
                    return;
                }

                final Integer compositeId = (Integer) compositeArray.get(position);
                // The tag carries the composite id. onClick's fallback branch reads it to open
                // that composite, and the render callback compares against it to drop results for
                // a holder that has since been rebound.
                holder.compositeParent.setTag(compositeId);

                final Map compositeMap = new HashMap();
                compositeMap.put("compositeId", compositeId);

                holder.compositeParent.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ComposeScreen.this.onClick(v);
                    }
                });

                Target target = targets.get(holder);
                if (target != null) {
                    Picasso.with(finalActivity).cancelRequest(target);
                }

                Bitmap existingBitmap = overlayBitmaps.get(compositeId);
                if (existingBitmap != null) {
                    if (existingBitmap.getWidth() < existingBitmap.getHeight()) {
                        holder.imgPortrait.setImageBitmap(existingBitmap);
                        holder.imgPortrait.setVisibility(View.VISIBLE);
                    } else {
                        holder.imgLandscape.setImageBitmap(existingBitmap);
                        holder.imgLandscape.setVisibility(View.VISIBLE);
                    }
                    return;
                }

                final Target newTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Reads the overlay id (-1 when missing) and the overlay centre
                        // percentages. A value may be a Double or a Float; a missing value or any
                        // other type becomes the -Float.MAX_VALUE marker, which selects the
                        // renderer's default placement.
                        Integer retval = (Integer) mAPI.collectionMan.getValue("composite/overlayId", compositeMap);
                        final int finalOverlayId = retval != null ? retval : -1;

                        Object retxp = mAPI.collectionMan.getValue("composite/overlaySettings/overlayCenterXPerc", compositeMap);
                        Object retyp = mAPI.collectionMan.getValue("composite/overlaySettings/overlayCenterYPerc", compositeMap);
                        float xpval = -Float.MAX_VALUE;
                        if (retxp != null) {
                            if (retxp instanceof Double) {
                                xpval = ((Double) retxp).floatValue();
                            } else if (retxp instanceof Float) {
                                xpval = (Float) retxp;
                            }
                        }
                        float ypval = -Float.MAX_VALUE;
                        if (retyp != null) {
                            if (retyp instanceof Double) {
                                ypval = ((Double) retyp).floatValue();
                            } else if (retyp instanceof Float) {
                                ypval = (Float) retyp;
                            }
                        }

                        final float finalXp = xpval;
                        final float finalYp = ypval;

                        // The plain thumbnail is shown at once, in the portrait view when it is
                        // taller than wide (e.g. 300x400) and in the landscape view otherwise.
                        if (bitmap != null && bitmap.getWidth() < bitmap.getHeight()) {
                            // If we're a portrait size image, then clamp to portrait size.
                            holder.imgPortrait.setImageBitmap(bitmap);
                            holder.imgPortrait.setVisibility(View.VISIBLE);
                        } else {
                            holder.imgLandscape.setImageBitmap(bitmap);
                            holder.imgLandscape.setVisibility(View.VISIBLE);
                        }

                        // A mutable ARGB_8888 copy is drawn on, so the overlay is never painted
                        // onto the bitmap Picasso handed over.
                        Bitmap mergedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                        final Activity activity = getActivity();

                        // The overlay is rendered off the UI thread, at the stored centre when
                        // both percentages exist and at the default position otherwise. The result
                        // is posted back to the UI thread only while the fragment still had an
                        // activity when the load finished.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                if (finalXp != -Float.MAX_VALUE && finalYp != -Float.MAX_VALUE) {
                                    OverlayRenderer.renderOverlay(finalActivity, finalOverlayId, currentGameId,
                                            mergedBitmap, finalXp, finalYp);
                                } else {
                                    OverlayRenderer.renderOverlay(finalActivity, finalOverlayId, currentGameId,
                                            mergedBitmap);
                                }
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Skips the merged image if the holder now shows a
                                            // different composite, so a slow render cannot
                                            // overwrite a newer cell.
                                            if (!compositeId.equals(holder.compositeParent.getTag())) {
                                                return;
                                            }
                                            if (mergedBitmap != null && bitmap.getWidth() < bitmap.getHeight()) {
                                                // If we're a portrait size image, then clamp to portrait size.
                                                holder.imgPortrait.setImageBitmap(mergedBitmap);
                                                holder.imgPortrait.setVisibility(View.VISIBLE);
                                            } else {
                                                holder.imgLandscape.setImageBitmap(mergedBitmap);
                                                holder.imgLandscape.setVisibility(View.VISIBLE);
                                            }

                                            if (holder.compositeParent.getVisibility() == View.GONE) {
                                                holder.compositeParent.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                                }
                                return null;
                            }
                        }.execute();
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        Log.e(TAG, "Gallery adapter bitmap load failure...");
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };

                // The request starts only when a background thumbnail URL exists, and its target
                // is stored against the holder for later cancellation.
                String thumbnailUrl = mAPI.collectionMan.getValueAsString("composite/backgroundPictureThumbnailUrl", compositeMap);
                if (thumbnailUrl.length() > 0) {
                    targets.put(holder, newTarget);
                    Picasso.with(finalActivity).load(thumbnailUrl).into(newTarget);
                }
            }

            @Override
            public int getItemCount() {
                if (compositeArray == null)
                    return 0;
                else
                    return compositeArray.size();
            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (currentGameId > 0) {
            scorePhrases = mAPI.getJsTool().getScoreTextsFromGameId(currentGameId);
            recalcScoreText();
        }

        activateHashtagScreen(0, false);
        activatePhotoScreen(0, false);
        postPostText.requestFocus();
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                imm.showSoftInput(postPostText, 0);
            }
        }, 500);

        if (this.showCamera) {
            this.showCamera = false;
            this.showCamera();
        } else if (this.promptForImageOrCamera) {
            this.promptForImageOrCamera = false;
            this.promptForImageOrCamera();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (currentGameId > 0) {
            mAPI.addRequestWhenConnected("composites.search", new HashMap() {
                {
                    put("gameId", currentGameId);
                }
            }, this);
        }
        refresh();
    }

    private void promptForImageOrCamera() {
        // The option indexes 0, 1 and 2 map to the gallery, the camera and the video camera in the
        // switch below; Cancel only dismisses the dialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.getActivity());
        List<String> options = new ArrayList<String>() {{
            add("Use Existing Photo or Video");
            add("Take New Photo");
            add("Record New Video");
        }};

        alertDialogBuilder.setItems(options.toArray(new String[0]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Bundle args = new Bundle();
                args.putInt("gameId", ComposeScreen.this.currentGameId);

                Boolean showCamera = false;
                Boolean showVideo = false;

                switch (id) {
                    case 0:
                        ComposeScreen.this.showGallery();
                        break;
                    case 1:
                        ComposeScreen.this.showCamera();
                        break;
                    case 2:
                        ComposeScreen.this.showVideoCamera();
                        break;
                }
            }
        });

        // negative button text and action
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        alertDialogBuilder.show();
    }

    @Override
    public void onDestroy() {
        if (twLoginReceiver != null) {
            LocalBroadcastManager.getInstance(this.getActivity())
                    .unregisterReceiver(twLoginReceiver);
            twLoginReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Runs before every click branch. The Twitter and Facebook flags leave gameObject, so only a
     * branch that writes them (toggle-off with "" or the Facebook callback) puts them back, while
     * _shareOnSMS is kept.
     */
    private void resetGameObject() {
        gameObject.remove("_shareOnTW");
        gameObject.remove("_shareOnFB");
    }

    /**
     * Copies the temp game's scorePhrase into _scorePhraseChoice, then asks setScoreText to
     * rebuild the score text from the draft, the phrases and the last photo's file name. refresh
     * runs only when setScoreText reports a change.
     */
    private void recalcScoreText() {
        SSMap gameMap = (SSMap)
                mAPI.collectionMan.getValue("game", gameObject);

        boolean changed = false;
        if (gameMap != null && gameMap.map != null) {
            Editable e = postPostText.getText();
            // An empty or missing draft becomes "", so setScoreText never receives null text.
            String postText = e != null ? e.toString() : null;
            if (postText == null)
                postText = "";

            String lastPhotoFilename = null;
            // if this was a photo game post then had compositesId involved
            Map photoMap = mAPI.getLastPhoto();
            if (photoMap != null) {
                lastPhotoFilename = (String) photoMap.get("filename");
            }
            try {
                if (gameObject != null) {
                    Object retval = gameObject.get("gameId");
                    // The copy happens only when gameId is an Integer and the temp game's value is
                    // an Integer; any exception in this step is ignored and the recompute still
                    // runs.
                    if (retval != null && retval instanceof Integer) {
                        int gameId = (int) retval;
                        Map tempGame = mAPI.getTempGame(gameId);
                        if (tempGame != null) {
                            Object value = tempGame.get("scorePhrase");
                            if (value != null) {
                                if (value instanceof Integer) {
                                    gameMap.map.put("_scorePhraseChoice", value);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e2) {
            }
            changed = mAPI.setScoreText(gameMap.map, scorePhrases, postText, lastPhotoFilename);
        }
        if (changed) {
            refresh();
        }
    }

    /**
     * Adds the draft text to sportFxParams. When the Twitter button is selected, it also adds auth
     * data and a tweet built within a 280-character budget. The request is then queued, and a
     * non-null result opens ScoreScreen as the new top screen.
     */
    private void postSportFxPost() {
        final SSActivity activity = getSSActivity();
        if (activity == null) return;


        String userText = postPostText.getText().toString();
        sportFxParams.put("userText", userText);

        if (postTwitterButton.isSelected()) {
            String accessToken = "";
            // The token comes from the last stored Twitter account; with none, an empty token is
            // looked up.
            ArrayList twitterAccount = mAPI.getSocialAPI().getTwitterAccounts();
            if (twitterAccount != null) {
                int size = twitterAccount.size();
                if (size > 0) {
                    HashMap localAccount = (HashMap) twitterAccount.get(size - 1);
                    if (localAccount != null && localAccount.get("accessToken") != null) {
                        accessToken = (String) localAccount.get("accessToken");
                    }
                }
            }

            Map twitterUserInfo = mAPI.getSocialAPI().getTwitterUserFromToken(accessToken);
            if (twitterUserInfo != null) {
                try {
                    String twitterAuthToken = (String) twitterUserInfo.get("accessToken");
                    String twitterTokenSecret = (String) twitterUserInfo.get("secret");
                    String twitterScreenName = (String) twitterUserInfo.get("screenName");

                    // The user id may arrive as a Long, which is narrowed with intValue; any other
                    // value is cast as an Integer, and a failed cast lands in the catch below.
                    Object userIdObjec = twitterUserInfo.get("userId");
                    int twitterUserId;
                    if (userIdObjec instanceof Long) {
                        twitterUserId = ((Long) userIdObjec).intValue();
                    } else {
                        twitterUserId = (int) userIdObjec;
                    }

                    // Auth data is built only when token, secret, screen name and id are all
                    // present. It is a single ampersand-joined string of key=value pairs ending
                    // with x_auth_expires=0.
                    if (twitterAuthToken != null && twitterTokenSecret != null && twitterUserId != -1 && twitterScreenName != null) {
                        // build the auth data from twitterUserInfo
                        StringBuilder twitterAuthDataBuilder = new StringBuilder()
                                .append("oauth_token=").append(twitterAuthToken).append("&")
                                .append("oauth_token_secret=").append(twitterTokenSecret).append("&")
                                .append("user_id=").append(twitterUserId).append("&")
                                .append("screen_name=").append(twitterScreenName)
                                .append("&").append("x_auth_expires=0");

                        String twitterAuthData = twitterAuthDataBuilder.toString();
                        sportFxParams.put("twitterAuthData", twitterAuthData);
                        sportFxParams.put("publishToTwitter", true);

                        final int MAX_TWEET_LEN = 280;

                        Map gameObject = new HashMap();
                        gameObject.put("gameId", currentGameId);

                        SSMap gameMap = (SSMap) mAPI.collectionMan.getValue("game", gameObject);
                        // Joins the game's _tags with spaces and cuts the trailing space. Example:
                        // ["#a", "@b"] gives "#a @b". Non-string entries are skipped.
                        String tags = "";
                        if (gameMap != null && gameMap.map != null) {
                            ArrayList<String> scoreFormatTags = (ArrayList<String>) gameMap.map.get("_tags");
                            if (scoreFormatTags != null) {
                                for (Object name : scoreFormatTags) {
                                    if (name instanceof String) {
                                        tags += (String) name;
                                        tags += " ";
                                    }
                                }
                                if (tags.length() > 0) {
                                    tags = tags.substring(0, tags.length() - 1);
                                }
                            }
                        }

                        String scoreText = "";

                        // The loop overwrites scoreText on each map with text, so the last such
                        // phrase is used.
                        if (scorePhrases != null) {
                            for (Object value : scorePhrases) {
                                if (value instanceof Map) {
                                    String freePhrase = (String) ((Map) value).get("text");
                                    if (freePhrase != null && freePhrase.length() < Integer.MAX_VALUE) {
                                        scoreText = freePhrase;
                                    }
                                }
                            }
                        }

                        // Builds the tweet in steps. The draft comes first with a newline. The
                        // score text is added only if it and the text so far total under 136
                        // (280-144). The game link is added while the text is under 257 (280-23),
                        // and tags only if they still fit. Example: a 100-character draft gives
                        // 101; a 40-character score would make 141, so it is skipped; 101 < 257,
                        // so the link is appended.
                        String postText = "";
                        if (!TextUtils.isEmpty(userText)) {
                            postText += userText + "\n";
                        }
                        if (!TextUtils.isEmpty(scoreText) && (scoreText.length() + postText.length()) < (MAX_TWEET_LEN - 144)) { // Must be less
                            postText += scoreText + "\n";
                        }

                        boolean withLink = false;

                        if (postText.length() < (MAX_TWEET_LEN - 23)) {
                            // length of a link + 1 characters
                            postText += "https://velnemex.com/game/" + currentGameId + "\n";
                            withLink = true;
                        }

                        if (!TextUtils.isEmpty(tags)) {
                            if (withLink) {
                                if (postText.length() + tags.length() < (MAX_TWEET_LEN - 23)) {
                                    // length of a link + 1 characters
                                    postText += tags;
                                }
                            } else {
                                if (postText.length() + tags.length() < (MAX_TWEET_LEN - 1)) {
                                    // 1 characters
                                    postText += tags;
                                }
                            }
                        }

                        postText = postText.trim();
                        // The tweet text is set only if the trimmed result is under 280 and, when
                        // it has a link, at most 257. Otherwise publishToTwitter stays true but no
                        // twitterPublishText is sent.
                        if (postText.length() < MAX_TWEET_LEN && (postText.length() <= (MAX_TWEET_LEN - 23) || !withLink)) {
                            sportFxParams.put("twitterPublishText", postText);
                        }
                    }
                } catch (Exception e) {
                    // Any failure while building the Twitter fields is logged, and the request
                    // below is still sent with whatever was added.
                    Log.e(TAG, "twitter problem: " + e);
                }
            }
        }

        mAPI.addRequestWhenConnected("games.posts.sportfx.version2.add", sportFxParams, new apiCallback() {

            @Override
            public void apiCallback(SSMap result) {
                // Only a non-null result moves on to ScoreScreen, opened with scroll_to_bottom and
                // skip_ad on a new top.
                if (result != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Bundle args = new Bundle();
                            args.putInt("gameId", currentGameId);
                            args.putBoolean("scroll_to_bottom", true);
                            args.putBoolean("skip_ad", true);
                            ScreenManager.activateScreen(activity, new ScoreScreen(), args, ScreenManager.ActivateFlags.NEW_TOP);
                        }
                    });
                }
            }

            @Override
            public void collectionCallback(String collectionName, SSMap map) {
            }

            @Override
            public void methodCallback(SSMap result) {
            }
        });
    }

    @Override
    public void actionButtonClicked(View view) {
        final SSActivity activity = getSSActivity();

        if (activity != null) {
            activity.showLoadingScreen(true);
            view.setEnabled(false);
            view.setVisibility(View.GONE);
        }

        if (this.isSportFxPost) {
            postSportFxPost();
            return;
        }

        // The event name set here is replaced below by the image or post name, chosen by whether a
        // last photo exists. Each share flag is logged as yes or no from the button selection.
        Map<String, Object> analyticsData = new HashMap<String, Object>() {{
            put("name", "Basic Game Activity");
            put("gameId", currentGameId);
            put("gameUrl", "https://velnemex.com/games/?gameId=" + currentGameId);
        }};


        if (postTwitterButton.isSelected()) {
            analyticsData.put("postedToTwitter", "yes");
        } else {
            analyticsData.put("postedToTwitter", "no");
        }

        if (postMessagesButton.isSelected()) {
            analyticsData.put("postedToSMS", "yes");
        } else {
            analyticsData.put("postedToSMS", "no");
        }

        if (postFacebookButton.isSelected()) {
            analyticsData.put("postedToFacebook", "yes");
        } else {
            analyticsData.put("postedToFacebook", "no");
        }

        if (mAPI.getLastPhoto() != null) {
            analyticsData.put("name", "Posted Game Image");
        } else {
            analyticsData.put("name", "Posted Game Post");
        }

        Analytics.logEvent(mAPI, analyticsData);

        // After 500 ms the score text is recomputed, and the post is built from that result on a
        // copy of the game map.
        postPostText.postDelayed(new Runnable() {
            public void run() {
                recalcScoreText();

                String inputText = postPostText.getText().toString();
                Map gameObject = new HashMap();
                gameObject.put("gameId", currentGameId);

                SSMap gameMap = (SSMap) mAPI.collectionMan.getValue("game",
                        gameObject);
                if (gameMap != null && gameMap.map != null) {
                    final Map map = gameMap.map;

                    // HashMap's copy constructor is shallow. Removing photoMap or videoMap and
                    // adding _userText change only the copy, while nested maps stay shared with
                    // the stored game.
                    final Map gameCopy = new HashMap(map);
                    // The Messages choice is kept on this screen's gameObject, not on the game.
                    gameCopy.put("_shareOnSMS", ComposeScreen.this.gameObject.get("_shareOnSMS"));
                    // An empty draft adds no _userText key at all.
                    if (inputText.length() > 0) {
                        gameCopy.put("_userText", inputText);
                    }

                    // Media is chosen in order: video path, then video URI, then the last photo.
                    // Both video branches drop photoMap, so a pending photo is not sent along with
                    // a video.
                    if (videoPath != null) {
                        gameCopy.remove("photoMap");
                        Map videoMap = new HashMap();
                        videoMap.put("path", videoPath);

                        if (videoOverlay != null) {
                            videoMap.put("videoOverlay", videoOverlay);
                            if (videoOverlayId != -1) {
                                videoMap.put("videoOverlayId", videoOverlayId);
                            }
                        }

                        gameCopy.put("videoMap", videoMap);
                    } else if (videoUri != null) {
                        gameCopy.remove("photoMap");
                        Map videoMap = new HashMap();
                        // The content URI is turned into a file path before posting.
                        videoMap.put("path", ContentHelper.getUriPath(getActivity(), Uri.parse(videoUri)));

                        if (videoOverlay != null) {
                            videoMap.put("videoOverlay", videoOverlay);
                            if (videoOverlayId != -1) {
                                videoMap.put("videoOverlayId", videoOverlayId);
                            }
                        }

                        gameCopy.put("videoMap", videoMap);

                    } else {
                        gameCopy.remove("videoMap");
                        Map photoMap = mAPI.getLastPhoto();
                        if (photoMap != null) {
                            // Links the photo to the composite it was made from, when there is
                            // one.
                            if (sourceCompositeId != -1) {
                                photoMap.put("sourceCompositeId", sourceCompositeId);
                            }
                            gameCopy.put("photoMap", photoMap);
                        } else {
                            gameCopy.remove("photoMap");
                        }
                    }

                    new Thread(new Runnable() {
                        public void run() {
                            // Runs on a worker thread. includeSSUrl is true whenever
                            // getValueAsString returns non-null, and that boolean, the game copy
                            // and the phrases decide postWithObject's result.
                            String includeUrl = mAPI.collectionMan.getValueAsString("game/_includeUrl", ComposeScreen.this.gameObject);
                            boolean includeSSUrl = (includeUrl != null);

                            boolean success = mAPI.postWithObject(gameCopy,
                                    scorePhrases,
                                    includeSSUrl);
                            if (success) {
                                // Clean up the photo from the last post.
                                mAPI.clearPhoto();
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Bundle args = new Bundle();
                                            args.putInt("gameId", currentGameId);
                                            args.putBoolean("skip_ad", true);
                                            ChatListFragment.resetScrollPositions();
                                            postPostText.setText("");

                                            // After successfully posting, it will activate new Score Screen.
                                            // Remove compose-related fragments from the stack.
                                            ScreenManager.popBackStackToScreen(activity, AppScreen.DEFAULT, 5);
                                            ScreenManager.activateScreen(activity, new ScoreScreen(), args);
                                        }
                                    });
                                }
                            } else if (activity != null) {
                                // Dialogs must be created on the UI thread
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // On failure the loading screen is hidden and the action
                                        // view is restored, so the user can post again after the
                                        // dialog.
                                        activity.showLoadingScreen(false);
                                        view.setEnabled(true);
                                        view.setVisibility(View.VISIBLE);
                                        try {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                            builder.setMessage(
                                                    "Message too long for Twitter.\n"
                                                            + "Please shorten the message for Twitter posting."
                                            )
                                                    .setCancelable(false)
                                                    .setPositiveButton("OK",
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                }
                                                            }
                                                    );
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        }, 500);
    }

    @Override
    public void apiCallback(SSMap map) {
        try {
            SSMap response = map.getMap("response");
            SSMap result = response.getMap("result");
            ArrayList compositeIds = (ArrayList) result.getObject("compositeIds");
            if (compositeIds != null) {
                ArrayList newArray = new ArrayList();
                try {
                    for (Object value : compositeIds) {
                        Map map2 = new HashMap();
                        map2.put("compositeId", value);

                        String thumbnailUrl = mAPI.collectionMan.getValueAsString("composite/compositePictureThumbnailUrl", map2);
                        if (thumbnailUrl.length() > 0) {
                            newArray.add(value);
                        }
                    }
                } catch (Exception e) {
                    newArray = compositeIds;
                }
                final ArrayList finalArray = newArray;

                if (horizontalListView != null) {
                    final RecyclerView.Adapter rva = horizontalListView.getAdapter();
                    if (rva != null) {
                        SSActivity activity = getSSActivity();
                        if (activity != null) {
                            // This callback may arrive off the UI thread, so the list is swapped
                            // and the adapter notified on the UI thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The list is swapped and the adapter notified together on the
                                    // UI thread, so the adapter never reads a half-updated list.
                                    compositeArray = finalArray;
                                    rva.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * A request to open the hashtag panel is ignored when its button is already selected.
     * Otherwise the photo button is deselected, and after the delay the panels are shown or hidden
     * and the keyboard is hidden. Clicks pass 200 ms and the touch and resume paths pass 0.
     */
    private void activateHashtagScreen(final int delay, final boolean active) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (active && postHashtagButton.isSelected()) return;

                postPhotoButton.setSelected(false);
                postHashtagButton.setSelected(active);

                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        postPhotoScreen.setVisibility(View.GONE);
                        if (active) {
                            postInputContent.setVisibility(View.VISIBLE);
                            postHashtagScreen.setVisibility(View.VISIBLE);
                        } else {
                            postInputContent.setVisibility(View.GONE);
                            postHashtagScreen.setVisibility(View.GONE);
                        }

                        SSActivity activity = getSSActivity();
                        if (activity != null) {
                            activity.hideKeyboard();
                        }
                    }
                }, delay);
            }
        });
    }

    /**
     * Mirror of activateHashtagScreen for the photo panel: it deselects the hashtag button, and
     * after the delay it shows or hides the photo panel and its container.
     */
    private void activatePhotoScreen(final int delay, final boolean active) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (active && postPhotoButton.isSelected()) return;

                postHashtagButton.setSelected(false);
                postPhotoButton.setSelected(active);

                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        postHashtagScreen.setVisibility(View.GONE);
                        if (active) {
                            postPhotoScreen.setVisibility(View.VISIBLE);
                            postInputContent.setVisibility(View.VISIBLE);
                        } else {
                            postPhotoScreen.setVisibility(View.GONE);
                            postInputContent.setVisibility(View.GONE);
                        }

                        SSActivity activity = getSSActivity();
                        if (activity != null) {
                            activity.hideKeyboard();
                        }
                    }
                }, delay);
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        postPostText.setText("");
        mAPI.clearPhoto();
        return false;
    }

    /**
     * Does the same as the Messages branch when the permission is already granted. _shareOnSMS
     * needs only to be non-empty, because refresh tests its length; the contact group screen then
     * opens.
     */
    public void gotContactPermission() {
        gameObject.put("_shareOnSMS", "sfdsdf");

        // force refresh
        refresh();

        ScreenManager.activateScreen(getSSActivity(), new ContactGroupScreen());
    }

    @Override
    public void onClick(View v) {
        Map tempGame = mAPI.getTempGame(currentGameId);
        if (tempGame != null && postPostText != null) {
            Editable e = postPostText.getText();
            if (e != null) {
                tempGame.put("postText", (e.toString()));
            }
        }

        resetGameObject();

        Resources resources = getActivity().getResources();

        if (v == postHashtagButton) {
            this.postPostText.clearFocus();
            activateHashtagScreen(200, !postHashtagButton.isSelected());
        } else if (v == postPhotoButton) {
            this.postPostText.clearFocus();
            activatePhotoScreen(200, !postPhotoButton.isSelected());
        } else if (v == postFacebookButton) {
            if (postFacebookButton.isSelected()) {
                // already activated so unbind
                postFacebookButton.setSelected(false);
                // Toggling off stores an empty string, which refresh reads as not shared.
                gameObject.put("_shareOnFB", "");
            } else {
                if (mAPI != null) {
                    SSActivity ssActivity = getSSActivity();
                    if (ssActivity != null) {
                        // Selection happens only inside the chooser callback. The chosen target's
                        // name and id go into gameObject, and that entry is imported at once so
                        // the game holds the Facebook target.
                        FacebookHelper.getInstance().choosePostLocation(ssActivity, new FacebookHelper.SelectedTargetListener() {
                            @Override
                            public void onSelectedTarget(String targetId, String targetName, boolean isEvent) {
                                postFacebookButton.setSelected(true);

                                gameObject.put("_shareOnFB", targetName);
                                gameObject.put("_shareOnFB_id", targetId);

                                SSMap theGames = new SSMap();
                                theGames.map = new HashMap() {
                                    {
                                        put("gameCollection", new HashMap() {
                                            {
                                                put("list", new ArrayList() {
                                                    {
                                                        add(gameObject);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                };
                                mAPI.collectionMan.importCollectionData(theGames);
                                mAPI.collectionMan.notifyCollectionListeners(theGames);
                            }
                        });
                    }
                }
            }
        } else if (v == postTwitterButton) {
            if (postTwitterButton.isSelected()) {
                // already activated so unbind
                postTwitterButton.setSelected(false);
                // Toggling off stores an empty string. Toggling on opens the Twitter chooser with
                // this fragment as callback; the token itself arrives later through the login
                // broadcast receiver.
                gameObject.put("_shareOnTW", "");
            } else {
                Bundle args = new Bundle();
                args.putInt("gameId", currentGameId);
                args.putString("responseType", "postPage");

                mAPI.getSocialAPI().showTwitterChooser(this.getSSActivity(),
                        args,
                        this,
                        this);
            }

            recalcScoreText();
        } else if (v == postMessagesButton) {
            if (postMessagesButton.isSelected()) {
                // already activated so unbind
                postMessagesButton.setSelected(false);
                gameObject.put("_shareOnSMS", "");
            } else {
                SSActivity ssActivity = getSSActivity();
                if (ssActivity != null) {
                    // Without READ_CONTACTS, only the permission request is made here; the flag
                    // and the contact screen wait for gotContactPermission.
                    if (ssActivity.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                            != PackageManager.PERMISSION_GRANTED) {
                        ssActivity.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                                PERMISSIONS_REQUEST_READ_CONTACTS_LIST);
                    } else {
                        gameObject.put("_shareOnSMS", "sfdsdf");
                        ScreenManager.activateScreen(getSSActivity(), new ContactGroupScreen());
                    }
                }
            }
        } else if (v == addTagButton) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(resources.getString(R.string.add_new_tag));
            builder.setMessage(resources.getString(R.string.prefix_username_hash_msg));

            // Set up the input
            final EditText input = new EditText(getActivity());
            // The entered tag is trimmed and sent to addTagToList, and 175 ms later focus is
            // cleared and the keyboard hidden. Cancel does nothing.
            input.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            builder.setView(input);

            // Set up the buttons
            builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String tag = input.getText().toString().trim();
                    addTagToList(tag);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager)
                                    getActivity().getSystemService(
                                            Context.INPUT_METHOD_SERVICE
                                    );
                            View focusView = getActivity().getCurrentFocus();
                            if (focusView != null) {
                                focusView.clearFocus();
                                imm.hideSoftInputFromWindow(
                                        focusView.getWindowToken(),
                                        0
                                );
                            }
                        }
                    }, 175);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        } else if (v == postUrlView) {
            // Toggles _includeUrl. A missing, empty or "1" value counts as included, so the first
            // tap writes "0" and the next writes "1". recalcScoreText then rebuilds the score
            // text.
            boolean includeUrl = false;

            String includeUrlAuthority = mAPI.collectionMan.getValueAsString("game/_includeUrl", gameObject);
            if (includeUrlAuthority == null || includeUrlAuthority.length() == 0 ||
                    includeUrlAuthority.compareTo("1") == 0) {
                //  By default we'll include the link to score stream
                includeUrl = true;
            }

            SSMap gameMap = (SSMap)
                    mAPI.collectionMan.getValue("game", gameObject);
            if (gameMap != null && gameMap.map != null) {
                gameMap.map.put("_includeUrl", (includeUrl ? "0" : "1"));
            }

            recalcScoreText();
        } else if (v == postScoreView) {
            // Builds the score-format chooser. Its options are id -2 (auto-fit), id -1 (don't
            // include), and then each phrase's list index. The chooser opens only when phrases
            // exist, and the options are passed through the temp game's hints map.
            Bundle args = new Bundle();
            args.putInt("tempGameId", currentGameId);
            args.putInt("gameId", currentGameId);

            // Now build the list of score preferences.
            ArrayList freeTextOptions = new ArrayList();
            args.putString("title", resources.getString(R.string.score_format));
            args.putInt("layoutId", R.layout.generic_choice_cell_tall);

            Map freeTextOption = new HashMap();
            freeTextOption.put("id", -2);

            String autoTitle = resources.getString(R.string.auto_shrink_msg);
            SpannableString autoSpanStr = new SpannableString(autoTitle);
            autoSpanStr.setSpan(new ForegroundColorSpan(Color.BLACK), 0, autoTitle.length(), 0);
            autoSpanStr.setSpan(new RelativeSizeSpan(0.9f), 0, autoTitle.length(), 0);

            freeTextOption.put("title", autoSpanStr);
            freeTextOptions.add(freeTextOption);

            freeTextOption = new HashMap();
            freeTextOption.put("id", -1);

            String defaultTitle = resources.getString(R.string.dont_include_score);
            SpannableString defaultSpanStr = new SpannableString(defaultTitle);
            defaultSpanStr.setSpan(new ForegroundColorSpan(Color.BLACK), 0, defaultTitle.length(), 0);
            defaultSpanStr.setSpan(new RelativeSizeSpan(0.9f), 0, defaultTitle.length(), 0);

            freeTextOption.put("title", defaultSpanStr);
            freeTextOptions.add(freeTextOption);

            String examplePrefix = resources.getString(R.string.example_prefix);
            if (scorePhrases != null && scorePhrases.size() > 0) {
                for (int i = 0; i < scorePhrases.size(); i++) {
                    Map opt = (Map) scorePhrases.get(i);
                    if (opt != null && opt.get("text") != null) {
                        freeTextOption = new HashMap();
                        freeTextOption.put("id", i);

                        String titleName = examplePrefix + opt.get("text");
                        SpannableString freeTextSpanStr = new SpannableString(titleName);
                        // Styles fixed character ranges of the label: 0 to 8 in black at 0.8 size,
                        // and 9 to the end at 0.75 size.
                        freeTextSpanStr.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 8, 0);
                        freeTextSpanStr.setSpan(new RelativeSizeSpan(0.8f), 0, 8, 0);
                        freeTextSpanStr.setSpan(new RelativeSizeSpan(0.75f), 9, freeTextSpanStr.length(), 0);

                        freeTextOption.put("title", freeTextSpanStr);
                        freeTextOptions.add(freeTextOption);
                    }
                }

                args.putString("settingsArray", "scorePhrases");
                Map hints = (Map) tempGame.get("hints");
                if (hints != null) {
                    hints.put("scorePhrases", freeTextOptions);
                    args.putString("title", resources.getString(R.string.score_format));
                    args.putString("fieldName", "scorePhrase");
                }
                final SSActivity activity = getSSActivity();

                // Opened as a sub-task, so refresh runs when the choice screen completes and the
                // new score format shows.
                ScreenManager.startSubTask(activity, new ScreenManager.TaskCompleteListener() {
                    @Override
                    public void onTaskComplete(Bundle args) {
                        refresh();
                    }
                });
                ScreenManager.activateScreen(activity, new GenericChoiceScreen(), args);
            }
        } else if (v == cameraButton) {
            showCamera();
        } else if (v == videoButton) {
            showVideoCamera();
        } else if (v == galleryButton) {
            showGallery();
        } else {
            // Any other view with an Integer tag is a composite cell. Its background image is
            // downloaded on a worker thread and made mutable, then PhotoEditScreen opens with that
            // bitmap, the overlay's index, its centre position and COMPOSE as the next screen.
            Integer compositeId = (Integer) v.getTag();
            if (compositeId != null && compositeId instanceof Integer) {
                Map map = new HashMap();
                map.put("compositeId", compositeId);

                final String backgroundUrl = mAPI.collectionMan.getValueAsString("composite/backgroundPictureUrl", map);

                final Integer currentOverlayId = (Integer) mAPI.collectionMan.getValue("composite/overlayId", map);
                final Object xp = mAPI.collectionMan.getValue("composite/overlaySettings/overlayCenterXPerc", map);
                final Object yp = mAPI.collectionMan.getValue("composite/overlaySettings/overlayCenterYPerc", map);

                compositeTarget.setCompositeId(compositeId);

                final Activity activity = this.getActivity();

                if (backgroundUrl != null) {
                    new Thread(new Runnable() {
                        public void run() {
                            Bitmap localBitmap = null;
                            HttpURLConnection connection = null;
                            InputStream input = null;
                            try {
                                URL url = new URL(backgroundUrl);
                                connection = (HttpURLConnection) url.openConnection();
                                connection.setDoInput(true);
                                connection.connect();
                                input = connection.getInputStream();
                                localBitmap = BitmapFactory.decodeStream(input);
                                if (!localBitmap.isMutable()) {
                                    // A mutable ARGB_8888 copy replaces an immutable decode, and
                                    // the original is recycled to free its memory.
                                    Bitmap temp = localBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                    localBitmap.recycle();
                                    localBitmap = temp;
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Unable to load composite from url", e);
                            } finally {
                                if (input != null) {
                                    try {
                                        input.close();
                                    } catch (IOException e) {
                                    }
                                }
                                if (connection != null) {
                                    connection.disconnect();
                                }
                            }
                            // PhotoEditScreen opens only if a bitmap was decoded and the fragment
                            // had an activity when the tap happened.
                            if (localBitmap != null && activity != null) {
                                final Bitmap finalBitmap = localBitmap;
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("gameId", currentGameId);
                                        bundle.putParcelable("photoBitmap", finalBitmap);
                                        bundle.putParcelable("next", AppScreen.COMPOSE);
                                        if (compositeId != null) {
                                            bundle.putInt("sourceCompositeId", compositeId);
                                        }
                                        if (currentOverlayId != null) {
                                            OverlayInfos overlayInfos = OverlayInfos.getInstance(activity);
                                            bundle.putInt("selected_overlay", overlayInfos.getIndexForId(currentOverlayId));
                                        }
                                        // Positions are passed only when stored as a Double or a
                                        // Float, converted to float; any other type leaves the key
                                        // unset.
                                        if (xp != null) {
                                            if (xp instanceof Double) {
                                                double xpval = (Double) xp;
                                                bundle.putFloat("x_pos", (float) xpval);
                                            } else if (xp instanceof Float) {
                                                bundle.putFloat("x_pos", (Float) xp);
                                            }
                                        }
                                        if (yp != null) {
                                            if (yp instanceof Double) {
                                                double ypval = (Double) yp;
                                                bundle.putFloat("y_pos", (float) ypval);
                                            } else if (yp instanceof Float) {
                                                bundle.putFloat("y_pos", (Float) yp);
                                            }
                                        }
                                        ScreenManager.activateScreen(getSSActivity(), new PhotoEditScreen(), bundle);
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        }

        // Now update and post notifications to all registered listeners in
        // case we have something that changed
        mAPI.collectionMan.importCollectionData(collections);
        // The import pushes the flags this click left in gameObject; the notify then informs the
        // collection listeners of that change.
        mAPI.collectionMan.notifyCollectionListeners(collections);
        refresh();
    }

    private void showGallery() {
        imagePicker.pickSingleImageOrVideoFromGallery();
    }

    private void showVideoCamera() {
        imagePicker.takeSingleVideoWithCamera();
    }

    /**
     * Inserts a MediaStore image row named camera_image_ plus the current milliseconds, under the
     * app's Pictures folder. Returns its content URI, or null after logging if anything throws.
     */
    private Uri createImageUri() {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "camera_image_" + System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/VelneMex");
            return getSSActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            Log.e("MainActivity", "Error creating image URI", e);
            return null;
        }
    }

    private void showCamera() {
        // The camera launches only when a destination URI was created, so a failed insert silently
        // does nothing.
        Uri uri = createImageUri();
        if (uri != null) {
            imagePicker.takeSingleFullSizePhotoWithCamera(uri);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the SELECT_PHOTO request code with result data is handled. The content URI is turned into a
        // file path for PhotoEditScreen.
        if (requestCode == CameraScreen.SELECT_PHOTO && data != null) {
            Uri selectedImageUri = data.getData();
            String selectedPath = ContentHelper.getUriPath(this.getActivity(), selectedImageUri);

            if (selectedPath != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("gameId", currentGameId);
                bundle.putString("photoPath", selectedPath);
                bundle.putParcelable("next", AppScreen.COMPOSE);
                ScreenManager.activateScreen(getSSActivity(), new PhotoEditScreen(), bundle);
            }
        }
    }

    /**
     * Adds a tag to the game's _tags list, creating the list if needed and skipping duplicates.
     * postSportFxPost reads the same list for tweet tags. Both tag adapters are notified only when
     * something was added.
     */
    private void addTagToPost(String tag) {
        if (tag != null) {
            Map gameObject = new HashMap();
            gameObject.put("gameId", currentGameId);

            SSMap gameMap = (SSMap) mAPI.collectionMan.getValue("game", gameObject);
            if (gameMap != null && gameMap.map != null) {
                Map map = gameMap.map;
                ArrayList scoreFormatTags = (ArrayList) map.get("_tags");
                if (scoreFormatTags == null) {
                    scoreFormatTags = new ArrayList();
                    map.put("_tags", scoreFormatTags);
                }
                // If not already there then lets add this tag
                if (!scoreFormatTags.contains(tag)) {
                    scoreFormatTags.add(tag);

                    ((HashAdapter) postTagsListView.getAdapter()).notifyDataSetChanged();
                    ((HashAdapter) tagListView.getAdapter()).notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Removes the tag from _tags if the list exists and notifies both adapters, even when the tag
     * was not present.
     */
    private void removeTagFromPost(String tag) {
        if (tag != null) {
            Map gameObject = new HashMap();
            gameObject.put("gameId", currentGameId);

            SSMap gameMap = (SSMap) mAPI.collectionMan.getValue("game", gameObject);
            if (gameMap != null && gameMap.map != null) {
                Map map = gameMap.map;
                ArrayList scoreFormatTags = (ArrayList) map.get("_tags");
                if (scoreFormatTags != null) {
                    scoreFormatTags.remove(tag);

                    ((HashAdapter) postTagsListView.getAdapter()).notifyDataSetChanged();
                    ((HashAdapter) tagListView.getAdapter()).notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Normalises a tag: a leading @ or # is kept as its type, otherwise # is used, and every #, @
     * and space is stripped from the rest. Example: "#My Tag" gives "#MyTag". The tag goes to the
     * front of _gameTags if new and is always recorded in the recent-tag preferences.
     */
    private void addTagToList(String tag) {
        if (tag != null) {
            String tagType = "#";

            if (tag.startsWith("@") || tag.startsWith("#")) {
                tagType = tag.substring(0, 1);
                tag = tag.substring(1);
            }

            // if tag is empty then don't include it into list
            if (tag.length() < 1) return;

            tag = tag.replace("#", "");
            tag = tag.replace("@", "");
            tag = tag.replace(" ", "");

            tag = tagType + tag;

            Map gameObject = new HashMap();
            gameObject.put("gameId", currentGameId);

            SSMap gameMap = (SSMap) mAPI.collectionMan.getValue("game", gameObject);
            if (gameMap != null && gameMap.map != null) {
                Map map = gameMap.map;
                ArrayList gameTags = (ArrayList) map.get("_gameTags");
                if (gameTags == null) {
                    gameTags = new ArrayList();
                    map.put("_gameTags", gameTags);
                }
                // If not already there then lets add this tag
                if (!gameTags.contains(tag)) {
                    gameTags.add(0, tag);
                }
                addCommonTag(tag);
                ((HashAdapter) tagListView.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * Keeps a rolling list of recent tags in the activity's private preferences. Up to five
     * non-empty saved tags are read, the oldest is dropped when five are held, and the new tag is
     * appended. Example: [a,b,c,d,e] plus f becomes [b,c,d,e,f]. Duplicates are not checked.
     */
    private void addCommonTag(String inputTag) {
        if (TextUtils.isEmpty(inputTag)) return;
        SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);

        ArrayList<String> savedTagArray = new ArrayList<>();
        for (int i = 0; i < SAVE_TAG_COUNT; i++) {
            String tag = preferences.getString("SAVE_TAG_" + i, null);
            if (!TextUtils.isEmpty(tag))
                savedTagArray.add(tag);
        }

        if (savedTagArray.size() >= SAVE_TAG_COUNT) {
            savedTagArray.remove(0);
        }

        savedTagArray.add(inputTag);

        SharedPreferences.Editor editor = preferences.edit();

        // Only indexes below the list size are written, so keys beyond it keep any older values.
        for (int i = 0; i < SAVE_TAG_COUNT; i++) {
            if (savedTagArray.size() > i)
                editor.putString("SAVE_TAG_" + i, savedTagArray.get(i));
        }
        editor.apply();
    }

    @Override
    public void chooserCallbackRefresh() {
        refresh();
    }

    private void refresh() {
        // Does nothing without a game id of at least 1 or an attached activity, because every
        // label and flag is read through the game keyed by gameObject.
        if (currentGameId >= 1) {

            Activity activity = getActivity();
            Resources resources = null;
            if (activity != null) {
                resources = activity.getResources();
            }

            if (resources != null) {
                SSMap gameMap = (SSMap) mAPI.collectionMan.getValue("game", gameObject);
                Integer choice = (Integer) mAPI.collectionMan.getValue("game/_scorePhraseChoice", gameObject);
                String localFBAccess = mAPI.collectionMan.getValueAsString("game/_shareOnFB", gameObject);
                String localTWAccess = mAPI.collectionMan.getValueAsString("game/_shareOnTW", gameObject);
                String localSMSAccess = mAPI.collectionMan.getValueAsString("game/_shareOnSMS", gameObject);

                // When the game has no SMS flag, gameObject's own flag is used, since the Messages
                // branch writes it there.
                if (TextUtils.isEmpty(localSMSAccess)) {
                    localSMSAccess = (String) gameObject.get("_shareOnSMS");
                    if (TextUtils.isEmpty(localSMSAccess))
                        localSMSAccess = "";
                }

                String scoreText = mAPI.collectionMan.getValueAsString("game/_scoreText", gameObject);
                // A pending _shareText is copied into the draft once and then removed, so later
                // refreshes do not overwrite the user's edits.
                if (gameMap != null) {
                    String shareText = gameMap.getString("_shareText");
                    if (shareText != null && shareText.length() > 0 && postPostText != null) {
                        postPostText.setText(shareText);
                        gameMap.map.remove("_shareText");
                    }
                }

                // A null choice or -2 shows the score text with a small black "Auto-Fit: " prefix.
                // Other choices show it plain, and missing score text shows the not-included
                // message.
                if (scoreText != null && scoreText.length() > 0) {
                    if (choice != null && choice != -2) {
                        postScoreText.setText(scoreText);
                    } else {
                        String autoFillTag = "Auto-Fit: ";
                        SpannableString scorePhraseSpanStr = new SpannableString(autoFillTag + scoreText);
                        scorePhraseSpanStr.setSpan(new ForegroundColorSpan(Color.BLACK), 0, autoFillTag.length(), 0);
                        scorePhraseSpanStr.setSpan(new RelativeSizeSpan(0.7f), 0, autoFillTag.length(), 0);

                        postScoreText.setText(scorePhraseSpanStr);
                    }
                } else {
                    String autoTitle = resources.getString(R.string.score_not_automatically_included);
                    SpannableString autoSpanStr = new SpannableString(autoTitle);
                    autoSpanStr.setSpan(new ForegroundColorSpan(Color.BLACK), 0, autoTitle.length(), 0);
                    autoSpanStr.setSpan(new RelativeSizeSpan(0.9f), 0, autoTitle.length(), 0);
                    postScoreText.setText(autoSpanStr);
                }

                // setting it inactive from code
                postFacebookButton.setVisibility(View.GONE);

                if (isSportFxPost) {
                    postMessagesButton.setVisibility(View.GONE);
                    postPhotoButton.setVisibility(View.GONE);
                }

                // A button is selected when its flag is non-empty. Messages also requires at least
                // one SMS recipient.
                if (localFBAccess.length() > 0) {
                    postFacebookButton.setSelected(true);
                } else {
                    postFacebookButton.setSelected(false);
                }

                if (localTWAccess.length() > 0) {
                    postTwitterButton.setSelected(true);
                } else {
                    postTwitterButton.setSelected(false);
                }

                if (localSMSAccess.length() > 0 && mAPI.getSmsRecipients().size() > 0) {
                    postMessagesButton.setSelected(true);
                } else {
                    postMessagesButton.setSelected(false);
                }

                // The score and URL cells show only while Twitter or Messages sharing is on.
                if (localTWAccess.length() == 0 && localSMSAccess.length() == 0) {
                    postScoreView.setVisibility(View.GONE);
                    postUrlView.setVisibility(View.GONE);
                } else {
                    postScoreView.setVisibility(View.VISIBLE);
                    postUrlView.setVisibility(View.VISIBLE);
                }

                String includeUrlAuthority = mAPI.collectionMan.getValueAsString("game/_includeUrl", gameObject);
                // Missing, empty or "1" is read as include, matching the toggle in onClick.
                if (includeUrlAuthority == null || includeUrlAuthority.length() == 0 ||
                        includeUrlAuthority.compareTo("1") == 0) {
                    postUrlText.setText(resources.getString(R.string.include_game_url));
                } else {
                    postUrlText.setText(resources.getString(R.string.dont_include_game_url));
                }
            }
        }
    }

    @Override
    public void onFocusChange(View arg0, boolean arg1) {

    }

    // OnItemClick for tag listview
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Get the game tag element
        TextView textView = view.findViewById(R.id.HT_text);

        // The tag text comes from the cell's HT_text view. Taps in the post's tag list remove the
        // tag, and taps in the hashtag panel's list add it.
        if (textView != null) {
            String tag = textView.getText().toString();

            if (parent == postTagsListView) {
                // Intercept click originated out from tag list in tag scroller
                removeTagFromPost(tag);
            } else {
                addTagToPost(tag);
            }
        }

    }

    /**
     * Uses the URI's file path when a URI is given, otherwise saves the bitmap to the gallery.
     * With a path, the SportFx working state is reset and SPORTFX_MAIN opens with the path, the
     * game id and COMPOSE as the next screen. Without one, nothing happens.
     */
    void processNewBitmap(Bitmap bitmap, Uri uri) {
        SSActivity ssActivity = getSSActivity();

        Bundle bundle = new Bundle();
        bundle.putInt("gameId", currentGameId);
        bundle.putParcelable("next", AppScreen.COMPOSE);

        if (uri != null || bitmap != null) {
            String selectedPath = null;
            if (uri != null) {
                selectedPath = ContentHelper.getUriPath(this.getActivity(), uri);
            } else {
                selectedPath = saveImageToGallery(bitmap);
            }

            if (selectedPath != null) {
                bundle.putString("photoPath", selectedPath);

                SportFxWorkingStateMgr.reset();

                ScreenManager.activateScreen(ssActivity, AppScreen.SPORTFX_MAIN, bundle);
            }
        }
    }

    /**
     * Generate unique file name for photo.
     */
    private File createImageFile() throws IOException {
        // The file name follows the pattern JPEG_yyyyMMdd_HHmmss_.jpg, in an app folder under the
        // public Pictures directory that is created if missing.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imgFileName = "JPEG_" + timeStamp + "_.jpg";
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "VelneMex");
        if (!storageDir.exists())
            storageDir.mkdirs();

        return new File(storageDir + File.separator + imgFileName);
    }

    /**
     * Inserts a MediaStore row under DCIM in the app folder, named by the current milliseconds,
     * and writes the bitmap as JPEG at quality 90. Returns the file path from ContentHelper, or
     * null. An IOException deletes the inserted row.
     */
    private String saveImageToGallery(Bitmap selectedBitmap) {
        if (selectedBitmap == null) return null;

        ContentResolver resolver = getSSActivity().getContentResolver();

        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, System.currentTimeMillis() + ".jpg");
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/VelneMex");

        Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        if (imageUri != null) {
            try {
                OutputStream fos = resolver.openOutputStream(imageUri);
                if (fos != null) {
                    boolean compressResult = selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.close();

                    if (compressResult) {
                        return ContentHelper.getUriPath(this.getActivity(), imageUri);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Delete the entry in MediaStore if something went wrong
                resolver.delete(imageUri, null, null);
            }
        }

        return null;
    }

    /**
     * Cancelable alert with a single OK button that only closes it.
     */
    void videoFailureAlert(String title, String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setCancelable(true);
        alert.setNeutralButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    void processNewVideo(Uri uri) {
        SSActivity ssActivity = getSSActivity();

        Bundle bundle = new Bundle();
        bundle.putInt("gameId", currentGameId);
        bundle.putParcelable("next", AppScreen.COMPOSE);

        // MediaPlayer.create returns null when the media cannot be opened, which is reported as a
        // read error.
        MediaPlayer mp = MediaPlayer.create(ssActivity, uri);

        if (mp == null) {
            videoFailureAlert("Video Read Error", "An error occurred while reading this video.");
            return;
        }

        // The player is released right after its duration is read. The duration is truncated to
        // whole seconds, so 2900 ms becomes 2 and is rejected, while 3500 ms becomes 3 and is
        // accepted.
        int duration = mp.getDuration();
        mp.release();
        long secondDuration = TimeUnit.MILLISECONDS.toSeconds(duration);

        if (secondDuration < 3) {
            videoFailureAlert("Video Too Short", "Video must be at least 4 seconds long.");
            return;
        }

        // Shows the loading screen and hands the URI to VideoTrimScreen with the game id and
        // COMPOSE as the next screen.
        ssActivity.showLoadingScreen(true);

        bundle.putString("videoUri", uri.toString());

        ScreenManager.activateScreen(getSSActivity(), new VideoTrimScreen(), bundle);
    }

    /**
     * Only apiCallback handles responses here, namely the composite search; collection and method
     * callbacks are ignored.
     */
    @Override
    public void collectionCallback(String collectionName, SSMap response) {
    }

    @Override
    public void methodCallback(SSMap result) {
    }

    @Override
    public void onCameraImage(@Nullable Bitmap bitmap) {
        processNewBitmap(bitmap, null);
    }

    @Override
    public void onCameraImageFullSize(@Nullable Uri uri, boolean success) {
        Log.d("onCameraImageFullSize", "URI: $uri, Success: $success");
        // The full-size photo is decoded from its URI and then passed without the URI, so
        // processNewBitmap saves a second gallery copy. Decode failures are logged and dropped.
        if (success && uri != null) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getSSActivity().getContentResolver(), uri);
                processNewBitmap(bitmap, null);
            } catch (Exception e) {
                Log.e("MainActivity", "Error loading image from URI", e);
            }
        }
    }

    @Override
    public void onGallerySingleImage(@Nullable Bitmap bitmap, @Nullable Uri uri) {
        processNewBitmap(bitmap, uri);
    }

    @Override
    public void onCameraVideo(@Nullable Uri uri) {
        processNewVideo(uri);
    }

    @Override
    public void onGallerySingleVideo(@Nullable Uri uri) {
        processNewVideo(uri);
    }

    /**
     * The base64, multi-image and permanent-denial callbacks are left empty, so those picker
     * results cause no action on this screen.
     */
    @Override
    public void onGallerySingleImageWithBase64Value(@Nullable Bitmap bitmap, @Nullable Uri uri, @Nullable String base64Value) {

    }

    @Override
    public void onCameraImageWithBase64Value(@Nullable Bitmap bitmap, @Nullable String base64Value) {

    }

    @Override
    public void onMultipleGalleryImages(@NonNull List<Bitmap> bitmaps, @NonNull List<Uri> uris) {

    }

    @Override
    public void onMultipleGalleryImagesWithBase64Value(@NonNull List<Bitmap> bitmaps, @NonNull List<Uri> uris, @NonNull List<String> list) {

    }

    @Override
    public void onPermanentCameraPermissionDenied() {

    }

    /**
     * Holds one composite_collector_cell. Binding shows either the landscape or the portrait image
     * view, depending on the bitmap's shape, and compositeParent carries the composite id tag and
     * the click listener.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout compositeParent;
        public final ImageView imgLandscape;
        public final ImageView imgPortrait;

        public ViewHolder(View view) {
            super(view);
            compositeParent = (LinearLayout) view.findViewById(R.id.composite_parent);
            imgLandscape = (ImageView) view.findViewById(R.id.imageView_landscape);
            imgPortrait = (ImageView) view.findViewById(R.id.imageView_portrait);
        }
    }
}
