/*
 * Provides a WebView that overrides the input type its focused editors report to the soft
 * keyboard.
 */
package com.velnemex.velnemex.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

// A WebView whose input connections ALWAYS report input type 144 to the keyboard.
public class LoginKeyboardWebView extends WebView {
    public LoginKeyboardWebView(Context context) {
        super(context);
    }

    public LoginKeyboardWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginKeyboardWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        // The base call first fills editorInfo from the page, so the assignment after it replaces
        // that value; the connection itself is returned unchanged.
        InputConnection ic = super.onCreateInputConnection(editorInfo);
        editorInfo.inputType = 144;
        return ic;
    }
}
