/*
 * Shows one team chat thread in a scrolling list and lets the user reply to any post in it. The
 * post id, team id and link flag come from the arguments bundle. They are written back with the
 * same keys when state is saved, and onViewCreated reads them again before building a fresh list
 * adapter bound to the app's API and loading it. A reply goes through a dialog that queues a
 * "teams.gamePosts.add" request. Its callback moves to the UI thread, reloads the list, and then
 * either scrolls to the end or restores the earlier scroll position. onDetach lets the adapter
 * clean up against the API before the fragment goes away.
 */
package com.velnemex.velnemex.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.VelneMexApplication;
import com.velnemex.velnemex.adapters.TeamChatDetailListAdapter;
import com.velnemex.velnemex.apiCallback;

import java.util.HashMap;
import java.util.Map;

public class TeamChatDetailScreen extends SSFragment {

    private RecyclerView chatListView;
    private TeamChatDetailListAdapter teamChatDetailListAdapter;
    private LinearLayoutManager linearLayoutMgr;

    /**
     * Id of the post whose thread is shown. It is -1 when the arguments lack it, and it is passed
     * with teamId to the adapter's setGamePostId.
     */
    private int gamePostId;
    private int teamId;
    /**
     * Passed to the adapter's setShowTeamLink; it is false unless the arguments set it.
     */
    private boolean showLink;

    @Override
    public void setArguments(Bundle arguments) {
        // The bundle is parsed as soon as it is set, so the fields are ready before any view
        // exists. A null bundle leaves them at the Java defaults of 0 and false, not at the -1
        // fallbacks.
        super.setArguments(arguments);
        handleArguments(arguments);

    }

    private void handleArguments(Bundle arguments) {
        if (arguments != null) {
            gamePostId = arguments.getInt("gamePostId", -1);
            teamId = arguments.getInt("teamId", -1);
            showLink = arguments.getBoolean("showLink", false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Uses the same keys as the arguments bundle, so onViewCreated can pass the saved state
        // straight to handleArguments.
        if (outState != null) {
            outState.putInt("gamePostId", gamePostId);
            outState.putInt("teamId", teamId);
            outState.putBoolean("showLink", showLink);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView;

        rootView = inflater.inflate(R.layout.team_chat_detail_screen, container, false);

        return rootView;
    }

    public void onDetach() {
        // Each link of the activity, app and API chain is checked first; if any of them is
        // missing, no cleanup runs.
        if (teamChatDetailListAdapter != null) {
            SSActivity activity = getSSActivity();
            if (activity != null) {
                VelneMexApplication app = activity.getApp();
                if (app != null) {
                    SSAPI api = app.getApi();
                    if (api != null) {
                        teamChatDetailListAdapter.cleanup(api);
                    }
                }
            }
        }
        super.onDetach();
    }

    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // After recreation the saved values override whatever the arguments gave. On a first
        // creation the fields come from setArguments alone.
        if (savedInstanceState != null) {
            handleArguments(savedInstanceState);
        }

        chatListView = (RecyclerView) v.findViewById(R.id.chat_list);

        Activity activity = getActivity();
        // With any other activity type, the list gets neither a layout manager nor an adapter.
        // With no app or no API, it gets a layout manager but no adapter.
        if (activity != null && activity instanceof SSActivity) {
            linearLayoutMgr = new LinearLayoutManager(activity);
            chatListView.setLayoutManager(linearLayoutMgr);

            SSActivity ssActivity = (SSActivity) activity;
            VelneMexApplication appInfo = ssActivity.getApp();
            if (appInfo != null) {
                SSAPI api = appInfo.getApi();
                if (api != null) {
                    // An adapter left over from an earlier view is cleaned up against the API
                    // before a new one is bound to the new RecyclerView.
                    if (teamChatDetailListAdapter != null) {
                        teamChatDetailListAdapter.cleanup(api);
                    }
                    teamChatDetailListAdapter = new TeamChatDetailListAdapter();
                    teamChatDetailListAdapter.setActivity(ssActivity, chatListView);
                    teamChatDetailListAdapter.setApiCollectionMgr(api.collectionMan);
                    teamChatDetailListAdapter.setGamePostId(api, teamId, gamePostId);
                    teamChatDetailListAdapter.setShowTeamLink(showLink);
                    chatListView.setAdapter(teamChatDetailListAdapter);

                    teamChatDetailListAdapter.setOnReplyClickedListener(new TeamChatDetailListAdapter.OnReplyClickedListener() {
                        @Override
                        public void onReplyClicked(final int gamePostId, final int position, final String userFirstLast) {

                            // The gamePostId parameter shadows the field, so the reply's parent is
                            // the clicked post. teamId here is still the screen's own field.
                            String replyMsg = activity.getResources().getString(R.string.replying_to, userFirstLast);

                            final EditText input = new EditText(activity);
                            // Adds sentence capitalisation to the EditText's existing input type
                            // flags instead of replacing them.
                            input.setInputType(input.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

                            AlertDialog replyDialog = new AlertDialog.Builder(activity)
                                    .setTitle(R.string.reply_action)
                                    .setMessage(replyMsg)
                                    .setView(input)
                                    .setPositiveButton(R.string.reply_action, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            String text = input.getText().toString();
                                            // An empty reply is dropped without any request, and
                                            // the dialog closes either way.
                                            if (text != null && text.length() > 0) {
                                                Map params = new HashMap();
                                                params.put("teamId", teamId);
                                                params.put("parentGamePostId", gamePostId);
                                                params.put("userText", text);
                                                // Only apiCallback acts on the result; the
                                                // collection and method callbacks are left empty.
                                                api.addRequestWhenConnected("teams.gamePosts.add", params, new apiCallback() {
                                                    public void apiCallback(SSMap response) {

                                                        // The list and the layout manager are touched only
                                                        // on the UI thread, so the callback posts its work
                                                        // there.
                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // The scroll position is captured before the refresh
                                                                // so it can be put back once the new rows have
                                                                // loaded.
                                                                final Parcelable state = linearLayoutMgr.onSaveInstanceState();
                                                                teamChatDetailListAdapter.refresh(new TeamChatDetailListAdapter.OnRefreshDoneListener() {
                                                                    public void onRefreshDone() {
                                                                        // A reply from the row at position 0 scrolls to the
                                                                        // end of the list. Any other row restores the state
                                                                        // saved above; for example, replying from row 5
                                                                        // leaves the view where it was.
                                                                        if (position == 0) {
                                                                            teamChatDetailListAdapter.scrollToEnd();
                                                                        } else {
                                                                            if (state != null) {
                                                                                linearLayoutMgr.onRestoreInstanceState(state);
                                                                            }
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    }

                                                    public void collectionCallback(String collName, SSMap response) {
                                                    }

                                                    public void methodCallback(SSMap response) {
                                                    }
                                                });

                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel_action, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    }).create();
                            // Keeps the soft keyboard open while the dialog is shown, so the user
                            // can type at once.
                            replyDialog.getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            replyDialog.show();

                        }

                    });

                    // Initial load; passing null means nothing runs when it finishes.
                    teamChatDetailListAdapter.refresh(null);

                }
            }
        }
    }

    public void setupActionBar() {
        // Resets the options menu, titles the bar and enables the drawer, then invalidates the
        // menu so it is rebuilt.
        SSActivity ssActivity = this.getSSActivity();
        if (ssActivity != null) {
            ssActivity.resetOptionsMenu();
            ssActivity.setActionBarTitle("Team Chat Post");
            ssActivity.setDrawerEnabled(true);
            ssActivity.invalidateOptionsMenu();
        }
    }

}
