package com.velnemex.velnemex.moreactions;

import android.content.Context;
import android.os.Parcel;

import com.velnemex.velnemex.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Moderator action: sends "users.suspend" for the user. The server answers with the user row,
 * whose "suspended" field decides which of Suspend and Unsuspend the profile offers next.
 */
public class SuspendUserAction extends MoreAction {
    private int userId;

    public SuspendUserAction(Context ctx) {
        super(ctx, R.string.more_suspend_user, R.drawable.more_ic_suspend);
    }

    public void setData(int userId) {
        this.userId = userId;
    }

    @Override
    public void run() {
        Map<String, Object> args = new HashMap<>();
        args.put("userId", userId);
        send("users.suspend", args, null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userId);
    }

    public static final Creator<SuspendUserAction> CREATOR = new Creator<SuspendUserAction>() {
        @Override
        public SuspendUserAction createFromParcel(Parcel in) {
            SuspendUserAction action = new SuspendUserAction(null);
            action.setData(in.readInt());
            return action;
        }

        @Override
        public SuspendUserAction[] newArray(int size) {
            return new SuspendUserAction[size];
        }
    };
}
