package com.velnemex.velnemex.moreactions;

import android.content.Context;
import android.os.Parcel;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.screens.AppScreen;
import com.velnemex.velnemex.screens.ScreenManager;

/**
 * Forgets the user (SSAPI then starts a new anonymous session), rebuilds the menu for a signed-out
 * user and opens the sign-in screen.
 */
public class SignOutAction extends MoreAction {
    public SignOutAction(Context ctx) {
        super(ctx, R.string.more_sign_out, R.drawable.more_ic_sign_out);
    }

    @Override
    public void run() {
        activity().getApp().getApi().clearUserSettings();
        activity().userRegistrationChanged();
        ScreenManager.activateScreen(activity(), AppScreen.SIGNIN, ScreenManager.ActivateFlags.NEW_TOP);
    }

    public static final Creator<SignOutAction> CREATOR = new Creator<SignOutAction>() {
        @Override
        public SignOutAction createFromParcel(Parcel in) {
            return new SignOutAction(null);
        }

        @Override
        public SignOutAction[] newArray(int size) {
            return new SignOutAction[size];
        }
    };
}
