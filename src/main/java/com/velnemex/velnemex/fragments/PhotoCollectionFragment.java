/*
 * Shows a team's composite game posts as a list of rows with two posts side by side, and passes
 * taps on a post's image to a ClickHandler. Setting a team id, starting the fragment or a ready
 * callback calls loadPictureData, which queues a "games.posts.search" request with this fragment
 * as its callback. apiCallback stores the returned post ids, drops posts whose creator is muted,
 * then refreshes the adapter on the UI thread and switches between the list and the empty message.
 * The adapter builds each row from gamePostIds and reads each post's fields from
 * mAPI.collectionMan. currentTeamId is saved in instance state and read back in onCreateView.
 */
package com.velnemex.velnemex.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velnemex.velnemex.JImageView;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.readyCallback;
import com.velnemex.velnemex.util.MuteManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PhotoCollectionFragment extends SSFragment implements readyCallback, View.OnClickListener {

    private final String TAG = PhotoCollectionFragment.class.getSimpleName();
    private ListView mlistView;
    private ViewGroup rootView;
    private TextView noPhotosFound;
    /**
     * Raw list of Integer post ids that the adapter reads two per row; apiCallback replaces it as
     * a whole rather than editing it in place.
     */
    private ArrayList gamePostIds;
    /**
     * Zero means no team: onStart and readyCallback only request data when this is above 0, but
     * setTeamId requests regardless.
     */
    private int currentTeamId = 0;
    private ClickHandler clickHandler;



    /**
     * Starting with an empty list lets getCount return 0 rows before the first response arrives.
     */
    public PhotoCollectionFragment () {
        gamePostIds = new ArrayList();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        // Saved under "teamId", the same key onCreateView reads back to restore the team and
        // reload.
        outState.putInt("teamId", currentTeamId);
    }

    @Override
    public void setArguments (Bundle args) {
        // A bundle without "teamId" yields 0 from getInt, and setTeamId still sends a request with
        // teamId 0.
        if (args != null)
            setTeamId(args.getInt("teamId"));
    }

    public void setClickHandler (ClickHandler ch) {
        clickHandler = ch;
    }

    /**
     * Sends the search request at once, with no check that the id is positive.
     */
    public void setTeamId (int teamId) {
        currentTeamId = teamId;
        loadPictureData();
    }

    @Override
    public void onStart () {
        super.onStart();
        // Requests again on every start, so the list is refreshed each time the fragment becomes
        // visible.
        if (currentTeamId > 0)
            loadPictureData();
    }

    @Override
    public void readyCallback (boolean ready) {
        // The ready flag is ignored; any ready callback reloads when a team is set.
        if (currentTeamId > 0)
            loadPictureData();
    }

    @Override
    public void onDestroy () {
        // Detaching the adapter stops the list from calling getView, which reads mAPI and
        // getActivity, after destruction.
        if (mlistView != null) {
            mlistView.setAdapter (null);
            mlistView.destroyDrawingCache();
        }
        if (rootView  != null)
            rootView.removeAllViews();
        super.onDestroy();
    }

    public void collectionCallback (String collectionPath, SSMap params) {}

    private void loadPictureData () {
        Map<String, Object> params = new HashMap<>();
        params.put("teamId", currentTeamId);
        params.put("onlyComposites", true);
        params.put("count", 30);
        // The response comes back through apiCallback because this fragment is passed as the
        // callback; at most 30 posts are requested.
        mAPI.addRequestWhenConnected("games.posts.search", params, this);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle  savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // A restored team id goes through setTeamId, so recreation always triggers a fresh
        // request.
        if (savedInstanceState != null) {
            setTeamId(savedInstanceState.getInt("teamId"));
        }

        rootView = (ViewGroup) inflater.inflate(R.layout.photo_collection_fragment, container, false);
        if (rootView != null) {
            try {
                noPhotosFound = (TextView) rootView.findViewById(R.id.noPhotosFound);
                mlistView = (ListView) rootView.findViewById(R.id.listView);
                BaseAdapter bsAdapter = new BaseAdapter() {
                    // Each row shows two posts side by side
                    @Override
                    public int getCount () {
                        if (gamePostIds == null)
                            return 0;
                        int numPostIds = gamePostIds.size();
                        // Two posts per row, rounded up: 5 ids give 5/2 + 5%2 = 2 + 1 = 3 rows,
                        // and the last row has only a left post.
                        return numPostIds/2 + numPostIds%2;
                    }
                    @Override
                    public Object getItem (int pos) {
                        // The row position serves as both item and id; getView finds posts by
                        // index, not by these values.
                        return pos;
                    }
                    @Override
                    public long getItemId (int pos) {
                        return pos;
                    }

                    @Override
                    public View getView (int position, View convertView, ViewGroup parent) {
                        // Both cells get a height of half the screen width, e.g. 1080 wide gives
                        // 540-pixel-high cells.
                        float screenWidth = mApp.getUIManager().sw();
                        LayoutInflater  li = getActivity().getLayoutInflater();
                        // A new row is inflated on every call and convertView is not used, so no
                        // state carries over between rows.
                        LinearLayout rv = (LinearLayout)li.inflate(R.layout.photo_collection_row, null, false);

                        LinearLayout leftCell = (LinearLayout) rv.findViewById(R.id.leftCell);
                        LinearLayout rightCell = (LinearLayout) rv.findViewById(R.id.rightCell);

                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) leftCell.getLayoutParams();
                        int halfWidth =  (int)(screenWidth/2);
                        lp.height = halfWidth;
                        leftCell.setLayoutParams(lp);

                        lp = (LinearLayout.LayoutParams) rightCell.getLayoutParams();
                        lp.height = halfWidth;
                        rightCell.setLayoutParams(lp);


                        JImageView leftImageView = (JImageView) rv.findViewById(R.id.leftPhoto);
                        TextView leftText = (TextView) rv.findViewById(R.id.leftCreator);
                        TextView leftDescription = (TextView) rv.findViewById(R.id.leftText);
                        JImageView rightImageView = (JImageView) rv.findViewById(R.id.rightPhoto);
                        TextView rightText = (TextView) rv.findViewById(R.id.rightCreator);
                        TextView rightDescription = (TextView) rv.findViewById(R.id.rightText);
                        ImageView leftVideoIcon = (ImageView) rv.findViewById(R.id.left_video_icon);
                        ImageView rightVideoIcon = (ImageView) rv.findViewById(R.id.right_video_icon);

                        // Both images send clicks to onClick, which finds the post through the id
                        // stored in each image's tag.
                        leftImageView.setOnClickListener(PhotoCollectionFragment.this);
                        rightImageView.setOnClickListener(PhotoCollectionFragment.this);

                        String userName;
                        String imageUrl;
                        String description;
                        Map<String, Object> params = new HashMap<>();
                        // The left post of row n is at index 2n; row 2 reads index 4.
                        params.put("gamePostId", gamePostIds.get(position*2));
                        imageUrl = mAPI.collectionMan.getValueAsString("gamePost/composite/compositePictureThumbnailUrl", params);

                        // Posts with no picture thumbnail fall back to the video composite
                        // thumbnail.
                        if (TextUtils.isEmpty(imageUrl)) {
                            imageUrl = mAPI.collectionMan.getValueAsString("gamePost/composite/videoCompositeThumbnailUrl", params);
                        }
                        String videoUrl = mAPI.collectionMan.getValueAsString("gamePost/composite/videoUrl", params);
                        // The video icon is shown only when the post has a non-empty video URL.
                        if (TextUtils.isEmpty(videoUrl)) {
                            leftVideoIcon.setVisibility(View.GONE);
                        } else {
                            leftVideoIcon.setVisibility(View.VISIBLE);
                        }

                        description = mAPI.collectionMan.getValueAsString("gamePost/userText", params);
                        // When the post has a creatorUserId, the name shown is that user's
                        // displayName from the user record; otherwise it is the username stored on
                        // the post.
                        Integer ac_id = (Integer) mAPI.collectionMan.getValue("gamePost/creatorUserId", params);
                        if (ac_id == null)
                            userName = mAPI.collectionMan.getValueAsString("gamePost/creatorUser/username", params);
                        else {
                            Map<String, Object> user_params = new HashMap<String, Object>();
                            user_params.put("userId", ac_id);
                            userName = mAPI.collectionMan.getValueAsString("user/displayName", user_params);
                        }

                        // The tag carries the post id that onClick hands to the ClickHandler.
                        leftImageView.setTag(gamePostIds.get(position * 2));

                        // A null or empty name leaves the creator text blank.
                        if (leftText != null && userName != null && userName.length() > 0)
                            leftText.setText(userName);
                        else if (leftText != null)
                            leftText.setText("");

                        if(leftDescription != null && description != null) {
                            leftDescription.setText(description);
                        }

                        // Picasso shows the spinner drawable while loading; with no URL the image
                        // is set to a plain dark gray.
                        if (leftImageView != null) {
                            if (!TextUtils.isEmpty(imageUrl)) {
                                Picasso.with(getActivity()).load(imageUrl).placeholder(R.drawable.spin_indicator_composite).into(leftImageView);
                            } else {
                                leftImageView.setImageResource(android.R.color.darker_gray);
                            }
                        }

                        // The right cell is filled only when index 2n+1 exists; with 5 ids, row 2
                        // would need index 5, so its right cell keeps its inflated state and has
                        // no tag.
                        if (gamePostIds.size() > (position*2)+1) {
                            // The same params map is reused, with gamePostId overwritten for the
                            // right post.
                            params.put("gamePostId", gamePostIds.get((position * 2) + 1));
                            imageUrl = mAPI.collectionMan.getValueAsString("gamePost/composite/compositePictureThumbnailUrl", params);
                            if (TextUtils.isEmpty(imageUrl)) {
                                imageUrl = mAPI.collectionMan.getValueAsString("gamePost/composite/videoCompositeThumbnailUrl", params);
                            }
                            videoUrl = mAPI.collectionMan.getValueAsString("gamePost/composite/videoUrl", params);
                            if (TextUtils.isEmpty(videoUrl)) {
                                rightVideoIcon.setVisibility(View.GONE);
                            } else {
                                rightVideoIcon.setVisibility(View.VISIBLE);
                            }



                            description = mAPI.collectionMan.getValueAsString("gamePost/userText", params);
                            // The right cell takes its name straight from
                            // gamePost/creatorUser/displayName, without the creatorUserId lookup
                            // the left cell does.
                            userName = mAPI.collectionMan.getValueAsString("gamePost/creatorUser/displayName", params);
                            rightImageView.setTag(gamePostIds.get((position*2) + 1));
                            if (rightText != null && userName != null && userName.length() > 0)
                                rightText.setText(userName);
                            else if (rightText != null)
                                rightText.setText("");

                            if(rightDescription != null && description != null) {
                                rightDescription.setText(description);
                            }
                            if (rightImageView != null) {
                                if (!TextUtils.isEmpty(imageUrl)) {
                                    Picasso.with(getActivity()).load(imageUrl).placeholder(R.drawable.spin_indicator_composite).into(rightImageView);
                                } else {
                                    rightImageView.setImageResource(android.R.color.darker_gray);
                                }
                            }
                        }
                        return rv;
                    }
                };
                // Any exception while finding views or creating the adapter is logged, and the
                // inflated root is still returned.
                mlistView.setAdapter(bsAdapter);
            } catch (Exception ex) {
                Log.e(TAG, "Problem generating photo collection", ex);
            }
        }
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // Taps are forwarded only for a positive Integer tag, so an unfilled right cell, which has
        // no tag, is ignored.
        Integer _gamePostId = (Integer) view.getTag();
        if (clickHandler != null && _gamePostId != null && _gamePostId > 0) {
            clickHandler.onClick(_gamePostId);
        }
    }

    @Override
    public void apiCallback (SSMap result) {
        try {
            // The callback result holds the API method name and the payload under response.result.
            String methodName = result.getString("method");
            SSMap response = result.getMap("response").getMap("result");
            // Responses for any other method are ignored.
            if (methodName.compareTo("games.posts.search") == 0) {

                ArrayList tempList = (ArrayList) response.getObject("gamePostIds");
                // A response with no gamePostIds keeps the previous list and filters it again.
                if (tempList != null)
                    gamePostIds = tempList;
                if (gamePostIds != null) {
                    ArrayList returnList = new ArrayList();
                    int count = gamePostIds.size();
                    // A post is kept only if its id is positive and its creator is unknown or not
                    // muted according to MuteManager.
                    for (int i = 0; i < count; i++) {
                        Integer _postId = (Integer) gamePostIds.get(i);
                        if (_postId != null && _postId > 0) {
                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("gamePostId", _postId);
                            Integer _user_id = (Integer) mAPI.collectionMan.getValue("gamePost/creatorUserId", params);
                            if (_user_id == null || !MuteManager.getInstance().isMuted(_user_id)) {
                                // not muted
                                returnList.add(_postId);
                            }
                        }
                    }
                    // The filtered list replaces the stored one before the adapter is told to
                    // refresh.
                    gamePostIds = returnList;
                }

                // View changes go through runOnUiThread because they touch views. Nothing is
                // refreshed when the fragment has no activity.
                final Activity hostActivity = getActivity();
                if (hostActivity == null)
                    return;
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SSActivity velneMexActivity = PhotoCollectionFragment.this.getSSActivity();
                        if (velneMexActivity != null) {
                            // The loading screen is hidden and the list refreshed only when the
                            // fragment still has an SSActivity.
                            velneMexActivity.showLoadingScreen(false);
                            if (mlistView != null) {
                                BaseAdapter bsAdapter = (BaseAdapter) mlistView.getAdapter();
                                if (bsAdapter != null) {
                                    bsAdapter.notifyDataSetChanged();
                                    int count = bsAdapter.getCount();
                                    // count is the number of rows, so any single post remaining
                                    // shows the list instead of the empty message.
                                    if (count > 0) {
                                        noPhotosFound.setVisibility(View.GONE);
                                        mlistView.setVisibility(View.VISIBLE);
                                    } else {
                                        noPhotosFound.setVisibility(View.VISIBLE);
                                        mlistView.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        } catch (Exception ex) {
            // Failures such as an unexpected type in the response are logged and swallowed; if one
            // happens before runOnUiThread, the UI is not refreshed.
            Log.e(TAG, "problem with apiCallback in PhotoCollectionFragment", ex);
        }
    }

    /**
     * Receives the id of the post whose image was tapped, as set through setClickHandler.
     */
    public interface ClickHandler {
        void onClick(Integer gamePostId);
    }
}
