package com.velnemex.velnemex.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.screens.WebScreen;

/*
 * The LinkSpan class that should linkify a URL when tapped
 * Opens the URL in the in-app WebScreen.
 */
public class LinkSpan extends ClickableSpan {
    private String TAG = this.getClass().getSimpleName();
    Uri uri;
    Context ctx;

    public LinkSpan(String uri, Context context) {
        this.uri = Uri.parse(uri).normalizeScheme();
        this.ctx = context;
    }

    @Override
    public void onClick(View widget) {
        try {
            // use internal webview
            SSActivity activity = (SSActivity) ctx;
            Bundle params = new Bundle();
            params.putString("url", uri.toString());
            ScreenManager.activateScreen(activity, new WebScreen(), params);

        } catch (ActivityNotFoundException e) { // Activity not found
            Log.i(TAG, "click without activity: " + widget);
        }
    }
}
