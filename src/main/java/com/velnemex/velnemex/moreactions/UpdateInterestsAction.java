/*
 * Opens the interests panel only when the action's context is a MainActivity; any other context,
 * including the null one that a Parcel restore passes in, makes run do nothing.
 */
package com.velnemex.velnemex.moreactions;

import android.content.Context;
import android.os.Parcel;

import com.velnemex.velnemex.MainActivity;
import com.velnemex.velnemex.R;

/**
 * Shows the interests panel that MainActivity hosts.
 */
public class UpdateInterestsAction extends MoreAction {
    public UpdateInterestsAction(Context ctx) {
        super(ctx, R.string.more_update_interests, R.drawable.more_ic_interests);
    }

    @Override
    public void run() {
        // The instanceof test is also what keeps run from casting a null context, because
        // instanceof is false for null.
        if (ctx instanceof MainActivity) {
            ((MainActivity) ctx).showInterestsPanel();
        }
    }

    public static final Creator<UpdateInterestsAction> CREATOR = new Creator<UpdateInterestsAction>() {
        @Override
        public UpdateInterestsAction createFromParcel(Parcel in) {
            return new UpdateInterestsAction(null);
        }

        @Override
        public UpdateInterestsAction[] newArray(int size) {
            return new UpdateInterestsAction[size];
        }
    };
}
