/*
 * Menu action that mutes one user, whose id setData supplies, through the shared MuteManager
 * instance.
 */
package com.velnemex.velnemex.moreactions;

import android.content.Context;
import android.os.Parcel;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.util.MuteManager;

public class MuteUserAction extends MoreAction {
    private int userId;

    public MuteUserAction(Context ctx) {
        super(ctx, R.string.more_mute_user, R.drawable.more_ic_mute);
    }

    public void setData(int userId) {
        this.userId = userId;
    }

    @Override
    public void run() {
        // activity() casts ctx to SSActivity, so the action must have been built with an
        // SSActivity or have been given one by MoreListAdapter.
        MuteManager.getInstance().muteUser(activity(), userId, true);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The user id is the only state parcelled, and createFromParcel reads it back with
        // readInt.
        dest.writeInt(userId);
    }

    public static final Creator<MuteUserAction> CREATOR = new Creator<MuteUserAction>() {
        @Override
        public MuteUserAction createFromParcel(Parcel in) {
            MuteUserAction action = new MuteUserAction(null);
            action.setData(in.readInt());
            return action;
        }

        @Override
        public MuteUserAction[] newArray(int size) {
            return new MuteUserAction[size];
        }
    };
}
