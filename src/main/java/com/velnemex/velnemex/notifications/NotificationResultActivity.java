/*
 * Passes a notification tap through to MainActivity: it copies the notification's bundle into an
 * intent for MainActivity and finishes at once.
 */
package com.velnemex.velnemex.notifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velnemex.velnemex.MainActivity;

/**
 * Opened from a notification: hands its "NotificationMessage" to MainActivity, which routes it.
 */
public class NotificationResultActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent main = new Intent(this, MainActivity.class);
        main.putExtra("NotificationMessage", getIntent().getBundleExtra("NotificationMessage"));
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, removing the activities above
        // it and delivering this intent to it instead of creating another one.
        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(main);
        finish();
    }
}
