/*
 * Lets the user report one game post: setData stores the post id, run sends it to the server under
 * "gamePostId", and that id is the only value written to and read back from a Parcel.
 */
package com.velnemex.velnemex.moreactions;

import android.content.Context;
import android.os.Parcel;

import com.velnemex.velnemex.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends "games.posts.report" for the post, then shows the report-done dialog.
 */
public class ReportPostAction extends MoreAction {
    private int gamePostId;

    public ReportPostAction(Context ctx) {
        super(ctx, R.string.more_report_post, R.drawable.more_ic_report);
    }

    public void setData(int gamePostId) {
        this.gamePostId = gamePostId;
    }

    @Override
    public void run() {
        Map<String, Object> args = new HashMap<>();
        args.put("gamePostId", gamePostId);
        // The done dialog is built inside the Runnable handed to send, not after send returns, so
        // it appears whenever send runs that callback.
        send("games.posts.report", args, new Runnable() {
            @Override
            public void run() {
                showDialog(MoreDialog.newReportDoneInstance(ctx));
            }
        });
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(gamePostId);
    }

    public static final Creator<ReportPostAction> CREATOR = new Creator<ReportPostAction>() {
        @Override
        public ReportPostAction createFromParcel(Parcel in) {
            // A restored action is built with a null context and gets back only the id that
            // writeToParcel wrote.
            ReportPostAction action = new ReportPostAction(null);
            action.setData(in.readInt());
            return action;
        }

        @Override
        public ReportPostAction[] newArray(int size) {
            return new ReportPostAction[size];
        }
    };
}
