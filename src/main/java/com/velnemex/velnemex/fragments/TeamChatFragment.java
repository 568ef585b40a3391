/*
 * Shows a team's chat posts in a RecyclerView backed by TeamChatListAdapter, and lets the user
 * post new messages or reply to a post. onViewCreated wires the input field, the send button and
 * the list, and builds the adapter from the app's API object. onResume and onDestroyView pass that
 * same API to the adapter's resume and cleanup. Every post path first applies the
 * phone-verification gate, then queues a "teams.gamePosts.add" request whose answer scrolls the
 * list to the end. Scroll position is kept in a field across view rebuilds, and a local
 * "mute_list_updated" broadcast, heard only between onResume and onPause, redraws the rows.
 */
package com.velnemex.velnemex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.VelneMexApplication;
import com.velnemex.velnemex.adapters.TeamChatListAdapter;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.screens.PhoneVerificationScreen;
import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.screens.SigninScreen;
import com.velnemex.velnemex.util.CenteredImageSpan;

import java.util.HashMap;
import java.util.Map;

public class TeamChatFragment extends SSFragment {
    /**
     * Team whose posts are shown and posted to; it is 0 until setTeamId runs or a saved Bundle
     * restores it. It is read when the adapter is built in onViewCreated, so it must be set before
     * the view is created.
     */
    private int teamId;
    private RecyclerView chatListView;
    private TextView noPostsMsg;
    private EditText inputText;
    private ImageButton inputButton;

    private TeamChatListAdapter teamChatListAdapter;

    /**
     * Layout manager state, saved on every scroll-state change. It lives only in this instance,
     * not in the Bundle, so it survives a view rebuild of the same fragment object and tells
     * onViewCreated to restore the position instead of jumping to the newest post.
     */
    private Parcelable linearLayoutState;
    private LinearLayoutManager linearLayoutMgr;
    /**
     * Created in onViewCreated, registered in onResume and unregistered in onPause, so it only
     * receives broadcasts while the fragment is resumed.
     */
    private BroadcastReceiver muteListUpdatedReceiver;

    // Color constants
    private static final int POST_ACTIVE = 0xFF1B95E5;     // Blue
    private static final int POST_INACTIVE = 0xFF999999;   // Grey

    public TeamChatFragment() {
        teamId = 0;
    }

    /**
     * Must be called before the view is created; the adapter receives the team id only in
     * onViewCreated, so a later call does not re-point a list that is already built.
     */
    public void setTeamId(int teamId) {
        this.teamId = teamId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A recreated fragment gets its team back from the saved state.
        if (savedInstanceState != null) {
            teamId = savedInstanceState.getInt("teamId");
        }
        return inflater.inflate(R.layout.team_chat_fragment, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with the read in onCreateView; the "teamId" key must match there.
        outState.putInt("teamId", teamId);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Matches the registration in onResume, so mute-list broadcasts sent while paused are not
        // delivered to this receiver.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(muteListUpdatedReceiver);
    }

    @Override
    public void onDestroyView() {
        // The adapter exists only if onViewCreated found an SSActivity with an app and an API;
        // cleanup gets that API before super tears the view down.
        if (teamChatListAdapter != null) {
            final FragmentActivity activity = this.getActivity();
            if (activity != null && activity instanceof SSActivity) {
                VelneMexApplication app = ((SSActivity)activity).getApp();
                if (app != null) {
                    final SSAPI api = app.getApi();
                    if (api != null) {
                        teamChatListAdapter.cleanup(api);
                    }
                }
            }
        }

        super.onDestroyView();
    }

    /**
     * Sends the current input as a new top-level post. Unregistered users are sent to the sign-in
     * screen as a sub-task and nothing is sent, and empty input does nothing. The
     * phone-verification gate is applied by the callers, not here.
     */
    private void postMessage() {
        final SSActivity activity = getSSActivity();
        if (inputText != null && activity != null) {
            final VelneMexApplication app = activity.getApp();
            // If app is null this check is skipped, and so is the later send, which also needs the
            // app.
            if (app != null && !app.getApi().isRegisteredUser()) {
                ScreenManager.startSubTask(activity);
                ScreenManager.activateScreen(activity, new SigninScreen());
                return;
            }

            Editable text = this.inputText.getText();
            if (text != null && text.length() >= 1) {
                // Clearing the field fires afterTextChanged, which turns the send button grey
                // again.
                inputText.setText("");

                // Hide keyboard after sending.
                InputMethodManager inputManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                }

                Map<String, Object> params = new HashMap<>();
                // No parentGamePostId is set, unlike in the reply dialog, so this is a top-level
                // post.
                params.put("teamId", this.teamId);
                params.put("userText", text.toString());

                if (app != null) {
                    final SSAPI api = app.getApi();
                    if (api != null) {
                        // The request is queued until connected, and only apiCallback acts on the
                        // answer. It hops to the UI thread with runOnUiThread before touching the
                        // adapter.
                        api.addRequestWhenConnected("teams.gamePosts.add", params, new apiCallback() {
                            @Override
                            public void apiCallback(SSMap response) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (teamChatListAdapter != null) {
                                            teamChatListAdapter.scrollToEnd();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void collectionCallback(String path, SSMap response) {
                            }

                            @Override
                            public void methodCallback(SSMap response) {
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // muteListUpdatedReceiver is created in onViewCreated, which runs before onResume, so the
        // object registered here is already set.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver((muteListUpdatedReceiver), new IntentFilter("mute_list_updated"));

        if (teamChatListAdapter != null) {
            final SSActivity activity = this.getSSActivity();
            if (activity != null) {
                VelneMexApplication app = activity.getApp();
                if (app != null) {
                    final SSAPI api = app.getApi();
                    if (api != null) {
                        // Hands the API to the adapter on every resume, including the first one
                        // right after onViewCreated.
                        teamChatListAdapter.resume(api);
                    }
                }
            }
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        inputButton = (ImageButton)view.findViewById(R.id.input_button);
        // The button starts grey because the input starts empty; the TextWatcher below keeps its
        // colour in step with the text.
        inputButton.setColorFilter(POST_INACTIVE);
        inputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final SSActivity activity = getSSActivity();
                if (activity != null) {
                    final VelneMexApplication app = activity.getApp();
                    if (app != null) {
                        final SSAPI api = app.getApi();
                        if (api != null) {
                            // Users without a confirmed phone get the verification screen instead
                            // of posting, but only when requiresVerificationLevelToPost is above
                            // 0.
                            if (!api.phoneConfirmed && api.requiresVerificationLevelToPost > 0) {
                                ScreenManager.activateScreen(activity, new PhoneVerificationScreen());
                            } else {
                                postMessage();
                            }
                        }
                    }
                }
            }
        });

        inputText = (EditText)view.findViewById(R.id.input_text);
        inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action sends. Returning false leaves the event unconsumed, so the
                // editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    final SSActivity activity = getSSActivity();
                    final VelneMexApplication app = activity != null ? activity.getApp() : null;
                    final SSAPI api = app != null ? app.getApi() : null;
                    // Unlike the button listener, a null API here falls through to postMessage,
                    // which does its own null checks.
                    if (api != null && !api.phoneConfirmed && api.requiresVerificationLevelToPost > 0) {
                        ScreenManager.activateScreen(activity, new PhoneVerificationScreen());
                    } else {
                        postMessage();
                    }
                }
                return false;
            }
        });
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text, even whitespace, turns the button blue; postMessage likewise
                // sends whitespace-only text, since it only checks for length >= 1.
                if (s != null && s.length() > 0) {
                    inputButton.setColorFilter(POST_ACTIVE);
                } else {
                    inputButton.setColorFilter(POST_INACTIVE);
                }
            }
        });

        this.chatListView = (RecyclerView)view.findViewById(R.id.chat_list);

        // Everything below, the adapter included, is built only when the host is an SSActivity;
        // otherwise the list has no adapter.
        final Activity activity = this.getActivity();
        if (activity != null && activity instanceof SSActivity) {
            noPostsMsg = (TextView)view.findViewById(R.id.no_posts_msg);
            // The underscore at index 62 is replaced by the send icon. The bold span from 42 to
            // 81, the string's length, covers everything after the first sentence, from "Be the
            // first!" through the tap hint. Editing the text means recomputing both index pairs.
            SpannableString spanString = new SpannableString("There aren't any posts yet for this team.\n\nBe the first!\n\nTap _ to post a message");
            spanString.setSpan(new CenteredImageSpan(activity.getApplicationContext(),
                    R.drawable.ic_send_now),
                    62, 63, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spanString.setSpan(new StyleSpan(Typeface.BOLD), 42, 81, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            noPostsMsg.setText(spanString);

            linearLayoutMgr = new LinearLayoutManager(activity);
            chatListView.setLayoutManager(linearLayoutMgr);

            final SSActivity mActivity = (SSActivity)activity;
            final VelneMexApplication app = mActivity.getApp();
            // Adapter setup order: the activity and list view, then the collection manager, then
            // the team id with the API, then the listeners, all before setAdapter and the first
            // refresh.
            if (app != null) {               final SSAPI api = app.getApi();
                if (api != null) {

                    teamChatListAdapter = new TeamChatListAdapter();
                    teamChatListAdapter.setActivity(mActivity, this.chatListView);
                    teamChatListAdapter.setApiCollectionMgr(api.collectionMan);
                    teamChatListAdapter.setTeamId(api, this.teamId);
                    teamChatListAdapter.setOnPostAddedListener(new TeamChatListAdapter.OnPostAddedListener() {
                        @Override
                        public void onPostAdded() {
                            // Runs as posts arrive; it hides the empty-state message once at least
                            // one post exists.
                            if (teamChatListAdapter.getItemCount() > 0) {
                                noPostsMsg.setVisibility(View.GONE);
                            } else {
                                noPostsMsg.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    teamChatListAdapter.setOnReplyClickedListener(new TeamChatListAdapter.OnReplyClickedListener() {
                        @Override
                        public void onReplyClicked(final int postId, final String userAlias) {
                            final SSActivity activity = getSSActivity();
                            if (activity != null) {
                                final VelneMexApplication app = activity.getApp();
                                if (app != null) {
                                    final SSAPI api = app.getApi();
                                    // The same verification gate as the send button, checked
                                    // before the reply dialog is built.
                                    if (!api.phoneConfirmed && api.requiresVerificationLevelToPost > 0) {
                                        ScreenManager.activateScreen(activity, new PhoneVerificationScreen());
                                    } else {
                                        String replyingTo = activity.getResources().getString(R.string.replying_to, userAlias);

                                        final EditText input = new EditText(activity);
                                        // Adds sentence capitalization to the dialog field's
                                        // default input type.
                                        input.setInputType(input.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

                                        final AlertDialog alert = new AlertDialog.Builder(activity)
                                                .setTitle(R.string.reply_action)
                                                .setMessage(replyingTo)
                                                .setView(input)
                                                .setPositiveButton(R.string.reply_action, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        String value = input.getText().toString();
                                                        // Empty replies are dropped and nothing is sent; the
                                                        // dialog closes either way.
                                                        if (value != null && value.length() > 0) {
                                                            Map<String, Object> params = new HashMap<>();
                                                            params.put("teamId", teamId);
                                                            // parentGamePostId ties the new post to the one
                                                            // whose reply action was tapped.
                                                            params.put("parentGamePostId", postId);
                                                            params.put("userText", value);

                                                            api.addRequestWhenConnected("teams.gamePosts.add", params, new apiCallback() {
                                                                @Override
                                                                public void apiCallback(SSMap response) {
                                                                    activity.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (teamChatListAdapter != null) {
                                                                                teamChatListAdapter.scrollToEnd();
                                                                            }
                                                                        }
                                                                    });
                                                                }

                                                                @Override
                                                                public void collectionCallback(String path, SSMap response) {
                                                                }

                                                                @Override
                                                                public void methodCallback(SSMap response) {
                                                                }
                                                            });
                                                        }
                                                    }
                                                }).setNegativeButton(R.string.cancel_action, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        // Canceled.
                                                    }
                                                }).create();
                                        // Forces the keyboard open when the dialog appears, so the
                                        // reply can be typed at once.
                                        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                        alert.show();
                                    }
                                }
                            }
                        }
                    });

                    // Register chat scroll listener.
                    chatListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);

                            // Saved on each scroll-state change, so the field holds the latest
                            // position when the view is rebuilt.
                            linearLayoutState = linearLayoutMgr.onSaveInstanceState();
                        }
                    });

                    chatListView.setAdapter(teamChatListAdapter);

                    // On the first build of this instance's view, the list jumps to the newest
                    // post after loading. On a rebuilt view, the saved position is restored
                    // instead.
                    if (linearLayoutState == null) {
                        teamChatListAdapter.refresh(new TeamChatListAdapter.OnRefreshDoneListener() {
                            @Override
                            public void onRefreshDone() {
                                if (teamChatListAdapter.getItemCount() > 0) {
                                    noPostsMsg.setVisibility(View.GONE);
                                } else {
                                    noPostsMsg.setVisibility(View.VISIBLE);
                                }

                                teamChatListAdapter.scrollToEnd();
                            }
                        });
                    } else {
                        teamChatListAdapter.refresh(new TeamChatListAdapter.OnRefreshDoneListener() {
                            @Override
                            public void onRefreshDone() {
                                if (teamChatListAdapter.getItemCount() > 0) {
                                    noPostsMsg.setVisibility(View.GONE);
                                } else {
                                    noPostsMsg.setVisibility(View.VISIBLE);
                                }

                                // Restore the saved scroll position.
                                linearLayoutMgr.onRestoreInstanceState(linearLayoutState);
                            }
                        });
                    }
                }
            }
        }

        // Created after the views so that onResume can register it; a mute-list change makes the
        // adapter rebind its rows from its current data.
        muteListUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (teamChatListAdapter != null) {
                    teamChatListAdapter.notifyDataSetChanged();
                }
            }
        };
    }
}
