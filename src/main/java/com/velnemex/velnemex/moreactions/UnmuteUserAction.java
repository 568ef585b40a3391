/*
 * Lifts the mute on one user through the shared MuteManager: setData keeps the user id, run passes
 * it along with the hosting activity, and the id is the only value parcelled.
 */
package com.velnemex.velnemex.moreactions;

import android.content.Context;
import android.os.Parcel;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.util.MuteManager;

public class UnmuteUserAction extends MoreAction {
    private int userId;

    public UnmuteUserAction(Context ctx) {
        super(ctx, R.string.more_unmute_user, R.drawable.more_ic_unmute);
    }

    public void setData(int userId) {
        this.userId = userId;
    }

    @Override
    public void run() {
        // The boolean argument is always true from this action.
        MuteManager.getInstance().unmuteUser(activity(), userId, true);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userId);
    }

    public static final Creator<UnmuteUserAction> CREATOR = new Creator<UnmuteUserAction>() {
        @Override
        public UnmuteUserAction createFromParcel(Parcel in) {
            // Restoring reads the one int that writeToParcel wrote and uses a null context.
            UnmuteUserAction action = new UnmuteUserAction(null);
            action.setData(in.readInt());
            return action;
        }

        @Override
        public UnmuteUserAction[] newArray(int size) {
            return new UnmuteUserAction[size];
        }
    };
}
