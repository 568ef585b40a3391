/*
 * A concrete UserRequestAction: the constructor fixes the title, the icon and the server method,
 * and UserRequestAction supplies setData, run and the Parcel write that createFromParcel mirrors.
 */
package com.velnemex.velnemex.moreactions;

import android.content.Context;
import android.os.Parcel;

import com.velnemex.velnemex.R;

/**
 * Moderator action: sends "users.suspend" for the user.
 */
public class SuspendUserAction extends UserRequestAction {

    public SuspendUserAction(Context ctx) {
        super(ctx, R.string.more_suspend_user, R.drawable.more_ic_suspend, "users.suspend");
    }

    public static final Creator<SuspendUserAction> CREATOR = new Creator<SuspendUserAction>() {
        @Override
        public SuspendUserAction createFromParcel(Parcel in) {
            // The single int read here is the user id that UserRequestAction.writeToParcel wrote.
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
