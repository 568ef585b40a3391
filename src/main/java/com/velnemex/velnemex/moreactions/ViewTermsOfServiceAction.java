/*
 * Opens the terms page: each call to run activates a new WebScreen, given a Bundle that holds only
 * the "url" string.
 */
package com.velnemex.velnemex.moreactions;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.screens.WebScreen;

/**
 * Opens the terms of service page in a WebScreen.
 */
public class ViewTermsOfServiceAction extends MoreAction {
    public ViewTermsOfServiceAction(Context ctx) {
        super(ctx, R.string.more_terms_of_service, R.drawable.more_ic_document);
    }

    @Override
    public void run() {
        Bundle args = new Bundle();
        // The page address is fixed in code, and the WebScreen gets nothing else in its arguments.
        args.putString("url", "https://velnemex.com/terms");
        ScreenManager.activateScreen(activity(), new WebScreen(), args);
    }

    public static final Creator<ViewTermsOfServiceAction> CREATOR = new Creator<ViewTermsOfServiceAction>() {
        @Override
        public ViewTermsOfServiceAction createFromParcel(Parcel in) {
            // The class has no fields, so a restored copy is a new instance with a null context.
            return new ViewTermsOfServiceAction(null);
        }

        @Override
        public ViewTermsOfServiceAction[] newArray(int size) {
            return new ViewTermsOfServiceAction[size];
        }
    };
}
