/*
 * Built like SuspendUserAction but with a different method string: the superclass stores the user
 * id, sends it when run is called and writes it as one int, which createFromParcel reads back
 * through setData.
 */
package com.velnemex.velnemex.moreactions;

import android.content.Context;
import android.os.Parcel;

import com.velnemex.velnemex.R;

/**
 * Moderator action: sends "users.unsuspend" for the user.
 */
public class UnsuspendUserAction extends UserRequestAction {

    public UnsuspendUserAction(Context ctx) {
        // The method string is the only thing that decides which server call run makes.
        super(ctx, R.string.more_unsuspend_user, R.drawable.more_ic_unsuspend, "users.unsuspend");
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
