package com.velnemex.velnemex.moreactions;

import android.content.Context;
import android.os.Parcel;

import com.velnemex.velnemex.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Moderator action: sends "users.unsuspend" for the user. The server answers with the user row,
 * whose "suspended" field decides which of Suspend and Unsuspend the profile offers next.
 */
public class UnsuspendUserAction extends MoreAction {
    private int userId;

    public UnsuspendUserAction(Context ctx) {
        super(ctx, R.string.more_unsuspend_user, R.drawable.more_ic_unsuspend);
    }

    public void setData(int userId) {
        this.userId = userId;
    }

    @Override
    public void run() {
        Map<String, Object> args = new HashMap<>();
        args.put("userId", userId);
        send("users.unsuspend", args, null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userId);
    }

    public static final Creator<UnsuspendUserAction> CREATOR = new Creator<UnsuspendUserAction>() {
        @Override
        public UnsuspendUserAction createFromParcel(Parcel in) {
            UnsuspendUserAction action = new UnsuspendUserAction(null);
            action.setData(in.readInt());
            return action;
        }

        @Override
        public UnsuspendUserAction[] newArray(int size) {
            return new UnsuspendUserAction[size];
        }
    };
}
