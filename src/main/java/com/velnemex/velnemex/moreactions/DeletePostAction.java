package com.velnemex.velnemex.moreactions;

import android.content.Context;
import android.os.Parcel;

import com.velnemex.velnemex.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends "games.posts.delete" for the post. The server answers with the post row, now hidden, so
 * callers that drop hidden posts on refresh lose it.
 */
public class DeletePostAction extends MoreAction {
    public interface OnDeletedPost {
        void onPostDeleted();
    }

    private int gamePostId;
    /**
     * Not parcelled: an action read back from saved arguments deletes without telling anyone.
     */
    private OnDeletedPost listener;

    public DeletePostAction(Context ctx) {
        super(ctx, R.string.more_delete_post, R.drawable.more_ic_delete);
    }

    public void setData(int gamePostId, OnDeletedPost listener) {
        this.gamePostId = gamePostId;
        this.listener = listener;
    }

    @Override
    public void run() {
        Map<String, Object> args = new HashMap<>();
        args.put("gamePostId", gamePostId);
        send("games.posts.delete", args, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPostDeleted();
                }
            }
        });
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(gamePostId);
    }

    public static final Creator<DeletePostAction> CREATOR = new Creator<DeletePostAction>() {
        @Override
        public DeletePostAction createFromParcel(Parcel in) {
            DeletePostAction action = new DeletePostAction(null);
            action.setData(in.readInt(), null);
            return action;
        }

        @Override
        public DeletePostAction[] newArray(int size) {
            return new DeletePostAction[size];
        }
    };
}
