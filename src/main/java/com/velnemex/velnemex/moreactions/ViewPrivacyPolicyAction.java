/*
 * A menu action with no state: run puts a fixed page address under the "url" key of a new Bundle
 * and asks ScreenManager to activate a new WebScreen with those arguments.
 */
package com.velnemex.velnemex.moreactions;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.screens.WebScreen;

/**
 * Opens the privacy policy page in a WebScreen.
 */
public class ViewPrivacyPolicyAction extends MoreAction {
    public ViewPrivacyPolicyAction(Context ctx) {
        super(ctx, R.string.more_privacy_policy, R.drawable.more_ic_document);
    }

    @Override
    public void run() {
        Bundle args = new Bundle();
        // The address is fixed in code rather than taken from resources, so changing it needs a
        // code change.
        args.putString("url", "https://velnemex.com/privacy");
        ScreenManager.activateScreen(activity(), new WebScreen(), args);
    }

    public static final Creator<ViewPrivacyPolicyAction> CREATOR = new Creator<ViewPrivacyPolicyAction>() {
        @Override
        public ViewPrivacyPolicyAction createFromParcel(Parcel in) {
            // Nothing is parcelled, so restoring builds a bare instance.
            return new ViewPrivacyPolicyAction(null);
        }

        @Override
        public ViewPrivacyPolicyAction[] newArray(int size) {
            return new ViewPrivacyPolicyAction[size];
        }
    };
}
