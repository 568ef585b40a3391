/*
 * Shows a URL passed in the arguments in a WebView with JavaScript enabled. Every link opens
 * inside that view except mailto links, which go to an email chooser. The action bar shows the URL
 * as its title, with an "Open in Browser" action that hands the URL to another app. When
 * "booster_on_back" is set, going back also asks MainActivity to show the booster signup.
 */
package com.velnemex.velnemex.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velnemex.velnemex.MainActivity;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;

/**
 * Generic screen to display a web screen passed in.
 */
public class WebScreen extends SSFragment {
    private WebView webView;
    private String url;
    private View rootView;
    /**
     * Set from "booster_on_back" and false by default.
     */
    private boolean boosterOnBack = false;

    public WebScreen() {

    }

    /**
     * Missing keys reset url to null and boosterOnBack to false.
     */
    private void handleArguments(final Bundle args) {
        if (args != null) {
            url = args.getString("url", null);
            boosterOnBack = args.getBoolean("booster_on_back", false);
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        handleArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Arguments survive recreation; null arguments leave the current values in place.
        handleArguments(getArguments());

        rootView = inflater.inflate(R.layout.web_screen, container, false);
        webView = (WebView)rootView.findViewById(R.id.web_view);

        final WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);

        // Example: an agent that contains "Android" loses each match of that word in any case; a
        // null or empty agent gives an empty user agent.
        final String ua = ws.getUserAgentString();
        String newUA = "";
        if (!TextUtils.isEmpty(ua)) {
            // strip "android" (any case) from the user agent
            newUA = ua.replaceAll("(?i)" + "android", "");
        }

        webView.getSettings().setUserAgentString(newUA);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // override url loading to catch mailto links and launch an email client
                if (url.startsWith("mailto:")) {
                    // Builds a SENDTO intent for the mailto address with a preset subject;
                    // returning true keeps the WebView from loading the link.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));

                    intent.putExtra(Intent.EXTRA_SUBJECT, "Info Request");

                    startActivity(Intent.createChooser(intent, "Send Email..."));
                    return true;
                }

                // Loads every other link in this same WebView instead of an outside browser.
                webView.loadUrl(url);
                return true;
            }
        });
        if (url != null)
            webView.loadUrl(url);

        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        // The result of super is returned unchanged, and the signup is shown as well.
        boolean ret = super.onBackPressed();

        if (boosterOnBack) {
            SSActivity a = getSSActivity();
            if (a != null && a instanceof MainActivity) {
                ((MainActivity) a).showBoosterSignup();
            }
        }

        return ret;
    }

    @Override
    public void setupActionBar() {
        SSActivity a = getSSActivity();
        if (a != null) {
            a.resetOptionsMenu();
            if (!TextUtils.isEmpty(url)) {
                a.setActionBarTitle(url);
            }
            else {
                a.setActionBarTitle("Web Link");
            }
            // The action is shown only with a non-empty URL, which is the same check
            // actionButtonClicked makes.
            if (!TextUtils.isEmpty(url)) {
                a.setActionTitle("Open in Browser");
                a.setActionVisible(true);
            }
            a.invalidateOptionsMenu();
        }
    }

    @Override
    public void actionButtonClicked(View v) {
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            Uri normalUri = uri.normalizeScheme();
            Intent intent = new Intent(Intent.ACTION_VIEW, normalUri);
            startActivity(intent);
        }
    }
}
