/*
 * A menu action with no fields of its own: run asks the shared FacebookHelper instance to clear
 * its stored data, passing it the activity from activity(). Restoring from a Parcel reads nothing
 * and builds a fresh instance with a null context.
 */
package com.velnemex.velnemex.moreactions;

import android.content.Context;
import android.os.Parcel;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.util.FacebookHelper;

/**
 * Forgets the saved Facebook user, tokens and pages.
 */
public class ResetFacebookDataAction extends MoreAction {
    public ResetFacebookDataAction(Context ctx) {
        super(ctx, R.string.more_reset_facebook, R.drawable.more_ic_facebook);
    }

    @Override
    public void run() {
        FacebookHelper.getInstance().clear(activity());
    }

    public static final Creator<ResetFacebookDataAction> CREATOR = new Creator<ResetFacebookDataAction>() {
        @Override
        public ResetFacebookDataAction createFromParcel(Parcel in) {
            return new ResetFacebookDataAction(null);
        }

        @Override
        public ResetFacebookDataAction[] newArray(int size) {
            return new ResetFacebookDataAction[size];
        }
    };
}
