package com.velnemex.velnemex.notifications;

import android.app.IntentService;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Posts each pushed message as a notification, then releases the wake lock of the receiver that
 * started it.
 */
public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        if (intent.getExtras() != null) {
            SSNotificationManager.getInstance().postNotification(this, intent.getExtras());
        }
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
