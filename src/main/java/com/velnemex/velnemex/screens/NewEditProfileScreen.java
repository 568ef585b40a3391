package com.velnemex.velnemex.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.widgets.CirclePhoto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Edits the signed-in user's own profile. The text fields start from the cached user row and Save
 * sends them all as one users.update; on success the sub task that opened this screen ends. The
 * two picture buttons start the camera in profile or background picture mode as a sub task of
 * their own: PhotoEditScreen uploads and ends it, coming back here, while SportFxMainScreen
 * uploads and then opens a new instance of this screen as a new top screen.
 */
public class NewEditProfileScreen extends SSFragment {

    /**
     * The user fields the profile shows that are edited here, in the order of FIELD_IDS.
     */
    private static final String[] FIELDS = {"fullName", "username", "slogan", "city", "state", "website"};
    private static final int[] FIELD_IDS = {R.id.EP_fullName, R.id.EP_username, R.id.EP_slogan,
            R.id.EP_city, R.id.EP_state, R.id.EP_website};

    private final EditText[] fieldViews = new EditText[FIELDS.length];
    private CirclePhoto profilePic;
    private ImageView backgroundPic;

    @Override
    public void setupActionBar() {
        SSActivity activity = getSSActivity();
        if (activity != null) {
            activity.resetOptionsMenu();
            // The Save action calls actionButtonClicked.
            activity.setActionVisible(true);
            activity.setActionTitle("Save");
            activity.setActionBarTitle("Edit Profile");
            activity.invalidateOptionsMenu();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.new_edit_profile_screen, container, false);
        profilePic = (CirclePhoto) root.findViewById(R.id.EP_profilePic);
        backgroundPic = (ImageView) root.findViewById(R.id.EP_backgroundPic);

        // When this screen comes back from the back stack, the restored view state replaces these
        // values with the text the user had typed.
        Map<String, Object> user = userParams();
        for (int i = 0; i < FIELDS.length; i++) {
            fieldViews[i] = (EditText) root.findViewById(FIELD_IDS[i]);
            fieldViews[i].setText(mAPI.collectionMan.getValueAsString("user/" + FIELDS[i], user));
        }

        root.findViewById(R.id.EP_profilePicButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPictureFlow("profile_pic");
            }
        });
        root.findViewById(R.id.EP_backgroundPicButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPictureFlow("background_pic");
            }
        });

        showPictures();
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Picture uploads reply with the new picture URLs; PhotoEditScreen's upload may still be
        // on its way when the sub task ends back here.
        mAPI.notifyMeOfMethodResult(this, "users.update", new HashMap());
    }

    @Override
    public void onStop() {
        super.onStop();
        mAPI.stopNotifyingOfMethodResult(this, "users.update");
    }

    private Map<String, Object> userParams() {
        Map<String, Object> map = new HashMap<>();
        map.put("userId", mAPI.getUserId());
        return map;
    }

    /**
     * pictureFlag is "profile_pic" or "background_pic", the argument the camera, media selection,
     * photo edit and SportFX screens pass on to each other.
     */
    private void startPictureFlow(String pictureFlag) {
        SSActivity activity = getSSActivity();
        if (activity == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putBoolean(pictureFlag, true);
        ScreenManager.startSubTask(activity);
        ScreenManager.activateScreen(activity, new CameraScreen(), args, ScreenManager.Animate.FORWARD);
    }

    private void showPictures() {
        SSActivity activity = getSSActivity();
        if (activity == null || profilePic == null) {
            return;
        }
        Map<String, Object> user = userParams();
        String url = mAPI.collectionMan.getValueAsString("user/imageThumbnailUrl", user);
        String backgroundUrl = mAPI.collectionMan.getValueAsString("user/backgroundImageThumbnailUrl", user);
        if (!TextUtils.isEmpty(url)) {
            Picasso.with(activity).load(url).into(profilePic.getImageView());
        }
        if (!TextUtils.isEmpty(backgroundUrl)) {
            Picasso.with(activity).load(backgroundUrl).into(backgroundPic);
        }
    }

    @Override
    public void actionButtonClicked(View view) {
        SSActivity activity = getSSActivity();
        if (activity == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < FIELDS.length; i++) {
            params.put(FIELDS[i], fieldViews[i].getText().toString().trim());
        }

        // Shown before the request. apiCallback hides it for any reply.
        activity.showLoadingScreen(true);
        mAPI.addRequestWhenConnected("users.update", params, this);
    }

    /**
     * Every users.update result, the picture uploads' included, lands here once the cache holds it.
     */
    @Override
    public void methodCallback(SSMap map) {
        final SSActivity activity = getSSActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showPictures();
                }
            });
        }
    }

    /**
     * The reply to Save. A result without paramErrors ends the sub task; otherwise a dialog lists
     * the paramErrors messages and then error.message.
     */
    @Override
    public void apiCallback(SSMap map) {
        final SSActivity activity = getSSActivity();
        if (activity == null) {
            return;
        }
        String errorString = "";
        boolean success = false;
        SSMap response = map.getMap("response");
        if (response != null) {
            SSMap result = response.getMap("result");
            if (result != null) {
                Object paramErrors = result.getObject("paramErrors");
                if (paramErrors instanceof ArrayList && ((ArrayList) paramErrors).size() > 0) {
                    for (Object paramObj : (ArrayList) paramErrors) {
                        if (paramObj instanceof Map && ((Map) paramObj).get("message") != null) {
                            errorString += ((Map) paramObj).get("message") + "\n";
                        }
                    }
                } else {
                    success = true;
                }
            }
            SSMap error = response.getMap("error");
            if (error != null && error.getString("message") != null) {
                errorString += error.getString("message") + "\n";
            }
        }

        final boolean finalSuccess = success;
        final String finalError = errorString;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showLoadingScreen(false);
                if (finalSuccess) {
                    ScreenManager.endSubTask(activity);
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Profile Update Failed");
                builder.setMessage(finalError)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            }
        });
    }
}
