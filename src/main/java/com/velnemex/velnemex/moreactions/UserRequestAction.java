package com.velnemex.velnemex.moreactions;

import android.content.Context;
import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

/**
 * A moderator action that sends one server method for a user, {"userId": id}. The server answers
 * with the user row, whose "suspended" field decides which of Suspend and Unsuspend the profile
 * offers next.
 */
abstract class UserRequestAction extends MoreAction {
    private final String method;
    private int userId;

    UserRequestAction(Context ctx, int titleId, int iconId, String method) {
        super(ctx, titleId, iconId);
        this.method = method;
    }

    public void setData(int userId) {
        this.userId = userId;
    }

    @Override
    public void run() {
        Map<String, Object> args = new HashMap<>();
        args.put("userId", userId);
        send(method, args, null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userId);
    }
}
