/*
 * Keeps an app-wide unread-notification count and turns push-message bundles into system
 * notifications, then routes a tapped notification to an in-app screen. getNotifications asks the
 * API for unread totals, sums them into totalCount and calls update, which sets the launcher badge
 * and broadcasts EVENT_UPDATE locally; clearTotalCount zeroes both. postNotification picks
 * handleNewNotification when the bundle has a "result" JSON string, and handleOldNotification
 * otherwise; the new path posts a group summary plus one notification per list entry, with text
 * formatted by entityFormatJSON. Each notification's tap intent carries its bundle to
 * NotificationResultActivity, and handleNotification routes a bundle of that shape, trying
 * routeJsonNotification on the first JSON entry before falling back to flat appScreen and id
 * extras.
 */
package com.velnemex.velnemex.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.VelneMexApplication;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.screens.AppScreen;
import com.velnemex.velnemex.screens.NewGamePostScreen;
import com.velnemex.velnemex.screens.NewProfileScreen;
import com.velnemex.velnemex.screens.ProfileMediaScreen;
import com.velnemex.velnemex.screens.RecommendedGamesScreen;
import com.velnemex.velnemex.screens.ScoreScreen;
import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.screens.TeamChatDetailScreen;
import com.velnemex.velnemex.screens.TeamScreen;
import com.velnemex.velnemex.screens.WebScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton reached through getInstance; the instance holds totalCount, while the notification id
 * counter and the constants are static and so are shared across the process.
 */
public class SSNotificationManager {
    private static final String             TAG             = "SSNotificationManager";

    /**
     * Created lazily by getInstance; every caller shares this one object and its totalCount.
     */
    private static SSNotificationManager    instance        = null;
    /**
     * Sum of the per-type unread counts from the last info response that had a list; reset by
     * clearTotalCount and pushed to the badge and listeners by update.
     */
    private int                             totalCount      = 0;
    /**
     * Local broadcast action sent with an int "count" extra whenever totalCount is applied or
     * cleared.
     */
    public static final String              EVENT_UPDATE    = "notification_manager_update";
    /**
     * Local broadcast action with no extras, sent after handleNewNotification has worked through a
     * push.
     */
    public static final String              EVENT_INCOMING  = "notification_manager_incoming";

    /**
     * Group key shared by the summary and the per-entry notifications of the new format, so the
     * system bundles them under that summary.
     */
    private static final String GROUP_KEY = "velnemex_notifications";

    /**
     * Channel id registered by createNotificationChannel and set on the notifications built in
     * both the new and the old path.
     */
    private static final String CHANNEL_ID = "4242";
    /**
     * Fallback id counter, not final: handleOldNotification posts with it and advances it each
     * time, and handleNewNotification uses its current value when an entry lacks a usable
     * userNotificationId, advancing it afterwards.
     */
    private static int NOTIFICATION_ID = 1;
    /**
     * Fixed id for the group summary, so each new push replaces the previous summary instead of
     * adding another.
     */
    private static final int GROUP_ID = -4242;

    private static final String[] routes = {
            "game",
            "game_fans",
            "user",
            "user_photos",
            "gamePost",
            "team",
            "team_fans",
            "team_photos",
    };

    /**
     * Private so the only instance comes from getInstance.
     */
    private SSNotificationManager() {

    }

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static SSNotificationManager getInstance() {
        if (instance == null) {
            instance = new SSNotificationManager();
        }
        return instance;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Queues "users.notifications.info.get" and, when the reply arrives, recomputes totalCount
     * from it and publishes it through update. Returns at once; the count changes only inside the
     * callback.
     */
    public void getNotifications(final Context ctx, SSAPI api) {
        // Without an API nothing is queued, so the count and badge keep their current values.
        if (api == null) {
            Log.e(TAG, "null api passed into getNotifications");
            return;
        }

        HashMap params = new HashMap();
        // Queued with empty params until the API is connected; the apiCallback below receives the
        // parsed reply.
        api.addRequestWhenConnected("users.notifications.info.get", params, new apiCallback() {
            @Override
            public void apiCallback(SSMap map) {
                // A missing response or result ends the callback before update, so the badge keeps
                // its previous value.
                SSMap response = map.getMap("response");
                if (response == null) {
                    return;
                }
                SSMap result = response.getMap("result");
                if (result == null) {
                    return;
                }
                // If collections, the collection or its list is absent the walk is skipped but
                // update still runs, republishing the unchanged count.
                SSMap colls = result.getMap("collections");
                if (colls != null) {
                    SSMap userNotifCol = colls.getMap("userNotificationInfoCollection");
                    if (userNotifCol != null) {
                        // Non-Map list entries are skipped, but each Map entry is expected to
                        // carry a notificationUnreadTotals list.
                        ArrayList list = (ArrayList) userNotifCol.getObject("list");

                        if (list != null) {
                            // Reset only once a list is present, so the total reflects just this
                            // reply. Each entry's totals add their "count", a missing count adding
                            // 0; for example totals of 2 and 3 in one entry and 1 in another give
                            // 6.
                            totalCount = 0;
                            for (Object o : list) {
                                if (o instanceof Map) {
                                    Map notif = (Map) o;
                                    ArrayList counts = (ArrayList) notif.get("notificationUnreadTotals");
                                    for (Object countO : counts) {
                                        if (countO instanceof Map) {
                                            Map countMap = (Map) countO;
                                            Integer c = (Integer) countMap.get("count");

                                            if (c == null) {
                                                c = 0;
                                            }
                                            totalCount += c;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Runs on every reply that had a result, even when no list was found.
                update(ctx);
            }

            // Other callback kinds are ignored for this request.
            @Override
            public void methodCallback(SSMap map) {

            }

            @Override
            public void collectionCallback(String method, SSMap list) {

            }
        });
    }

    /**
     * Zeroes the count, removes the launcher badge and broadcasts EVENT_UPDATE with count 0 so
     * listeners can clear their displays; routeJsonNotification calls it when a notification is
     * opened.
     */
    public void clearTotalCount(Context ctx) {
        this.totalCount = 0;
        ShortcutBadger.removeCount(ctx);

        Intent intent = new Intent(EVENT_UPDATE);
        // You can also include some extra data.
        intent.putExtra("count", totalCount);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    /**
     * Publishes totalCount to the launcher badge and to local listeners; both get the same value,
     * so they stay in step.
     */
    private void update(Context ctx) {
        ShortcutBadger.applyCount(ctx, totalCount);
        Intent intent = new Intent(EVENT_UPDATE);
        // You can also include some extra data.
        intent.putExtra("count", totalCount);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    /**
     * Chooses the parser by the presence of a non-empty "result" string: present means the JSON
     * collections format of handleNewNotification, absent or empty means the flat title/message
     * bundle of handleOldNotification.
     */
    public void postNotification(Context ctx, Bundle data) {
        String jsonString = data.getString("result");
        if (TextUtils.isEmpty(jsonString)) {
            //assume old format
            handleOldNotification(ctx, data);
            return;
        }

        handleNewNotification(ctx, data);
    }

    /**
     * Builds display text from a map with "text" and "entities": each entity's offset/length range
     * of the original text is first made bold, then entities with a non-empty replaceText have
     * that range swapped for the replacement. Returns an empty builder when text is missing or
     * empty.
     */
    public static SpannableStringBuilder entityFormat(Map map) {
        String text = (String) map.get("text");
        if (TextUtils.isEmpty(text)) {
            return new SpannableStringBuilder();
        }

        // The builder starts as the raw text, so entity offsets index straight into it during the
        // bold pass.
        SpannableStringBuilder sb = new SpannableStringBuilder(text);

        //formatting pass
        ArrayList entities = (ArrayList) map.get("entities");

        // Bold spans are set before any replacement, so offsets still refer to the original text;
        // SPAN_INCLUSIVE_INCLUSIVE keeps each span attached to its range as the replace pass
        // changes the text around and inside it.
        for (Object o: entities) {
            if (o instanceof Map) {
                Map e = (Map) o;
                Integer offset = (Integer) e.get("offset");
                Integer length = (Integer) e.get("length");

                if (offset != null && length != null) {
                    sb.setSpan(new StyleSpan(Typeface.BOLD), offset, offset + length,
                                                                Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                }
            }
        }

        //replace pass
        int offsetGrowth = 0;
        // offsetGrowth is how much shorter earlier replacements have made the text, and each later
        // original offset is shifted back by it. Example: an entity at offset 0 with length 3
        // replaced by "Jo" makes growth 1, so an entity at original offset 10 is replaced starting
        // at 9. This relies on entities arriving in ascending offset order without overlap.
        for (Object o : entities) {
            if (o instanceof Map) {
                Map e = (Map) o;

                String replace = (String) e.get("replaceText");
                if (TextUtils.isEmpty(replace)) {
                    continue;
                }

                Integer offset = (Integer) e.get("offset");
                Integer length = (Integer) e.get("length");

                if (offset != null && length != null) {
                    sb.replace(offset - offsetGrowth, offset - offsetGrowth + length, replace);
                    // Growth is length minus replacement length, so a longer replacement makes it
                    // negative and shifts later offsets forward; e.g. length 2 replaced by 5
                    // characters gives -3.
                    offsetGrowth += length - replace.length();
                }
            }
        }

        return sb;
    }

    /**
     * Same two-pass bold-then-replace formatting as entityFormat, but over a JSONObject note; any
     * exception while reading it, such as a missing "text" or "entities" key or a non-Integer
     * offset, is logged and yields an empty builder.
     */
    private static SpannableStringBuilder entityFormatJSON(JSONObject map) {
        try {
            String text = (String) map.get("text");
            if (TextUtils.isEmpty(text)) {
                return new SpannableStringBuilder();
            }

            SpannableStringBuilder sb = new SpannableStringBuilder(text);

            //formatting pass
            JSONArray entities = map.getJSONArray("entities");

            int i;
            for (i = 0; i < entities.length(); i++) {
                Object o = entities.get(i);
                if (o instanceof JSONObject) {
                    JSONObject e = (JSONObject) o;
                    Integer offset = (Integer) e.get("offset");
                    Integer length = (Integer) e.get("length");

                    if (offset != null && length != null) {
                        sb.setSpan(new StyleSpan(Typeface.BOLD), offset, offset + length,
                                                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                }
            }

            //replace pass
            int offsetGrowth = 0;
            // Second pass shifts each original offset back by offsetGrowth; entities without
            // replaceText are skipped first because get would throw for the missing key and abort
            // formatting of the whole note.
            for (i = 0; i < entities.length(); i++) {
                Object o = entities.get(i);
                if (o instanceof JSONObject) {
                    JSONObject e = (JSONObject) o;

                    if (!e.has("replaceText")) {
                        continue;
                    }

                    String replace = (String) e.get("replaceText");
                    if (TextUtils.isEmpty(replace)) {
                        continue;
                    }

                    Integer offset = (Integer) e.get("offset");
                    Integer length = (Integer) e.get("length");

                    if (offset != null && length != null) {
                        sb.replace(offset - offsetGrowth, offset - offsetGrowth + length, replace);
                        offsetGrowth += length - replace.length();
                    }
                }
            }

            return sb;
        } catch (Exception e) {
            Log.i(TAG, "exception parsing entities: " + e);
            return new SpannableStringBuilder("");
        }
    }

    /**
     * Registers CHANNEL_ID with default importance; NotificationChannel needs API 26, and
     * registering an existing id again only refreshes its name and description, so this can be
     * called repeatedly.
     */
    public static void createNotificationChannel(Context ctx) {
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "VelneMex", importance);
        channel.setDescription("VelneMex Notifications");
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Posts or refreshes the group summary, then one notification per entry in
     * result.collections.userNotificationCollection.list, and finally broadcasts EVENT_INCOMING.
     * Entry taps share one launcher intent carrying the whole push bundle, while the summary's tap
     * carries only a NotificationScreen flag.
     */
    public void handleNewNotification(Context ctx, Bundle data) {
        String alertTitle = data.getString("title");
        // Fallback title used for every entry when the push has none.
        if (TextUtils.isEmpty(alertTitle)) {
            alertTitle = "VelneMex Update";
        }

        // SINGLE_TOP lets an already-open result activity receive the bundle through onNewIntent
        // instead of stacking a copy.
        Intent i = new Intent(ctx, NotificationResultActivity.class);
        i.putExtra("NotificationMessage", data);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // A random request code keeps this PendingIntent from matching one made for an earlier
        // push; with UPDATE_CURRENT a match would have its extras overwritten by this bundle.
        PendingIntent launcher = PendingIntent.getActivity(ctx, new Random().nextInt(), i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
        // Summary notification
        {
            // The summary is posted first under GROUP_ID, even when the JSON below turns out empty
            // or invalid.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                    .setColor(0xFF1B95E5)
                    .setSmallIcon(R.drawable.notification_blue)
                    .setContentTitle("VelneMex")
                    .setAutoCancel(true)
                    .setGroupSummary(true)
                    .setGroup(GROUP_KEY)
                    .setChannelId(CHANNEL_ID);

            // The summary's tap sends a bundle holding only NotificationScreen=true, distinct from
            // the per-entry bundle.
            Bundle b = new Bundle();
            b.putBoolean("NotificationScreen", true);

            Intent res = new Intent(ctx, NotificationResultActivity.class);
            res.putExtra("NotificationMessage", b);
            res.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Its own random request code, separate from launcher, so tapping the summary and
            // tapping an entry deliver different bundles.
            PendingIntent viewIntent = PendingIntent.getActivity(ctx, new Random().nextInt(), res, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(viewIntent);

            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            notificationManager.notify(GROUP_ID, notification);
        }
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Without a result string only the summary is shown and no EVENT_INCOMING broadcast goes
        // out.
        String jsonString = data.getString("result");
        if (TextUtils.isEmpty(jsonString)) {
            return;
        }

        // Normal notificaiton
        try {
            // getJSONObject and getJSONArray throw rather than return null for missing keys, so a
            // missing level jumps to the catch below, which prints the trace and still sends
            // EVENT_INCOMING.
            JSONObject jobj = new JSONObject(jsonString);
            JSONObject collections = jobj.getJSONObject("collections");
            if (collections == null) {
                return;
            }

            JSONObject userNotification = collections.getJSONObject("userNotificationCollection");
            if (userNotification == null) {
                return;
            }

            JSONArray sublist = userNotification.getJSONArray("list");
            if (sublist == null) {
                return;
            }
            for (int index = 0; index < sublist.length(); index++) {
                // A non-object entry throws ClassCastException, which ends the loop for all
                // remaining entries since the catch is outside it.
                JSONObject note = (JSONObject) sublist.get(index);
                if (note == null) {
                    continue;
                }

                // Entries with empty text are skipped; a missing text key throws and ends the
                // loop.
                String text = note.getString("text");
                if (TextUtils.isEmpty(text)) {
                    continue;
                }

                // Using the server's userNotificationId as the system id lets
                // routeJsonNotification cancel this exact notification later, and a repeat push
                // for the same id replaces it. Without that field the counter's current value is
                // used and the counter advances.
                int notificationId = NOTIFICATION_ID;
                try {
                    notificationId = note.getInt("userNotificationId");
                } catch (JSONException e) {
                    NOTIFICATION_ID++;
                }


                // The formatted text feeds both the collapsed line and the expanded BigTextStyle.
                SpannableStringBuilder stext = entityFormatJSON(note);

                // setOnlyAlertOnce means a replacement posted under an existing id does not sound
                // again.
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(ctx)
                                .setOnlyAlertOnce(true)
                                .setContentText(stext)
                                .setAutoCancel(true)
                                .setSmallIcon(R.drawable.notification_blue)
                                .setContentTitle(alertTitle)
                                .setChannelId(CHANNEL_ID)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(stext))
                                .setContentIntent(launcher);

                // Joins the summary group posted above.
                mBuilder.setGroup(GROUP_KEY);

                Notification notification = mBuilder.build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                // Quiet hours by device local time: sound and vibration are enabled only for hours
                // 9 through 20; e.g. at 21:30 the hour is 21 and defaults is cleared to 0. The
                // hour is read afresh for each entry.
                Calendar calendar = Calendar.getInstance();
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                if (hour < 21 && hour > 8) {
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                }
                else {
                    notification.defaults = 0;
                }

                // Posted under notificationId, so a later entry in this list with the same id
                // replaces the earlier one.
                notificationManager.notify(notificationId, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }



        //notify SSActivities that a new notification has come in, to allow them to trigger a
        //notice to retrieve notifications
        postIncomingNotificationEvent(ctx);
    }

    /**
     * Posts a single notification on the separate "fcm_default_channel", creating that channel on
     * each call, with the given title and body, the default notification sound and a tap that
     * opens SSActivity. The id is random in 0..999999, so separate calls normally stack rather
     * than replace.
     */
    void sendFCMNotification(Context ctx, String messageTitle, String messageBody) {
        Intent i = new Intent(ctx, SSActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent viewIntent = PendingIntent.getActivity(ctx, 0 /* Request code */, i,
                PendingIntent.FLAG_IMMUTABLE);

        ArrayList<String> arr = new ArrayList<String>();
        arr.add("plop");

        i.putStringArrayListExtra("some", arr);

        // A channel id distinct from CHANNEL_ID, so these notifications fall under their own
        // channel in system settings.
        String channelId = "fcm_default_channel";
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Bundle b = new Bundle();
        b.putString("someStr", "woot");

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(ctx, channelId)
                        .addExtras(b)
                        .setSmallIcon(R.drawable.notification_blue)
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setContentIntent(viewIntent);

        NotificationManager notificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        NotificationChannel channel = new NotificationChannel(channelId,
                "Channel human readable title",
                NotificationManager.IMPORTANCE_DEFAULT);
        // For an id that already exists this only refreshes the channel's name, so the importance
        // given here takes effect just the first time.
        notificationManager.createNotificationChannel(channel);

        notificationManager.notify(new Random().nextInt(1000000) /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Handles the flat bundle: both "title" and "message" must be non-empty or nothing is posted.
     * Uses the launcher icon scaled to the system large-icon size, plays the default sound and
     * vibration at any hour, and posts each notification under a fresh counter id with no group,
     * so old-format pushes stack.
     */
    private void handleOldNotification(Context ctx, Bundle data) {
        String alertTitle = data.getString("title");
        if (TextUtils.isEmpty(alertTitle)) {
            return;
        }

        String alertMessage = data.getString("message");
        if (TextUtils.isEmpty(alertMessage)) {
            return;
        }

        Intent i = new Intent(ctx, NotificationResultActivity.class);
        i.putExtra("NotificationMessage", data);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Seeded with the current time, the random request code keeps separate pushes'
        // PendingIntents apart so each keeps its own bundle.
        PendingIntent launcher = PendingIntent.getActivity(ctx, new Random(System.currentTimeMillis()).nextInt(), i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap largeIcon = null;
        //get this bitmap from somewhere else.
        VelneMexApplication app = (VelneMexApplication) VelneMexApplication.getAppContext();
        if (app != null) {
            Resources resources = app.getResources();
            largeIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_launcher);
            if (largeIcon != null) {
                // getDimension returns pixels; truncating to int gives the target bitmap size, and
                // filter=false scales without smoothing.
                int height = (int) resources.getDimension(android.R.dimen.notification_large_icon_height);
                int width = (int) resources.getDimension(android.R.dimen.notification_large_icon_width);
                largeIcon = Bitmap.createScaledBitmap(largeIcon, width, height, false);
            }
        }

        // Notificaiton


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle(alertTitle)
                        .setContentText(alertMessage)
                        .setChannelId(CHANNEL_ID)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(alertMessage))
                        .setContentIntent(launcher);

        if (largeIcon != null) {
            mBuilder.setLargeIcon(largeIcon);
        }

        Notification notification = mBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Unlike the new path, sound and vibration here are not limited by hour.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Post-increment: this notification uses the counter's current value and later ones get
        // higher ids.
        notificationManager.notify(NOTIFICATION_ID++, notification);
    }

    /**
     * Tells local listeners a push arrived; the intent has no extras, so receivers fetch any
     * details themselves.
     */
    private void postIncomingNotificationEvent(Context ctx) {
        Intent intent = new Intent(EVENT_INCOMING);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }


    /**
     * Opens the screen one JSON notification entry points to and returns 1, or returns 0 after
     * showing RecommendedGamesScreen when the entry is null, has no recognised route with its id
     * field, or throws. Along the way it clears the unread count, cancels the matching system
     * notification and reports the click to the server.
     */
    public int routeJsonNotification(final SSActivity activity, JSONObject note, String pushNotificationId) {
        try {
            // Clearing happens before any parsing, so even a malformed entry resets the badge.
            if (activity != null) {
                clearTotalCount(activity);
            }

            if (note != null) {
                // getString throws when userNotificationId is missing, which skips the rest and
                // falls to the default screen.
                String userNotificationId = note.getString("userNotificationId");

                final VelneMexApplication app = activity.getApp();
                // we have a valid user notification id
                if (!TextUtils.isEmpty(userNotificationId) && app != null) {
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
                    if (notificationManager != null) {
                        // The id string must parse as an int; it matches the id
                        // handleNewNotification posted under, so the tray copy is removed. A
                        // non-numeric id throws and drops to the default screen.
                        int notificationIdParsed = Integer.parseInt(userNotificationId);
                        notificationManager.cancel(notificationIdParsed);
                    }

                    SSAPI api = app.getApi();
                    if (api != null) {
                        // The click report is fire-and-forget: its callbacks ignore the reply.
                        Map params = new HashMap();
                        params.put("userNotificationId", userNotificationId);

                        // pushNotificationId indicates it come from the notification bar
                        // a Different description is set in this case
                        if (!TextUtils.isEmpty(pushNotificationId)) {
                            params.put("pushNotificationId", pushNotificationId);
                            params.put("description", "from Android system tray");
                        } else {
                            params.put("description", "in-app");
                        }

                        api.addRequestWhenConnected("users.notifications.click", params, new apiCallback() {
                            @Override
                            public void apiCallback(SSMap map) {

                            }

                            @Override
                            public void methodCallback(SSMap map) {

                            }

                            @Override
                            public void collectionCallback(String method, SSMap list) {

                            }
                        });
                    }
                }


                // getString throws when route is absent, so such an entry goes to the default
                // screen. Each known route needs its own id key; a known route missing its key, or
                // an unknown route, also ends at the default screen.
                String route = note.getString("route");
                if (!TextUtils.isEmpty(route)) {
                    // Two steps: fetch the game post so its data lands in the API's collection
                    // store, then read gamePost/teamId for that id. Returns 1 at once, before the
                    // request completes; if no team id is found afterwards, no screen opens.
                    if ("teamGamePost".equals(route)) {
                        if (note.has("routeGamePostId")) {
                            // outer final so they're accessible by inner runnable
                            final int routeGamePostId = note.getInt("routeGamePostId");

                            if (app != null) {
                                final SSAPI api = app.getApi();
                                if (api != null) {
                                    Map params = new HashMap();
                                    // games.posts.get takes a list of ids, so the single id is
                                    // wrapped in a one-element list.
                                    params.put("gamePostIds", new ArrayList<Integer>(Arrays.asList(routeGamePostId)));

                                    // go get the game post
                                    api.addRequestWhenConnected("games.posts.get", params, new apiCallback() {
                                        @Override
                                        public void apiCallback(SSMap map) {
                                            Map params = new HashMap();
                                            params.put("gamePostId", routeGamePostId);

                                            // now go get the teamId
                                            final Integer value = (Integer) api.collectionMan.getValue("gamePost/teamId", params);
                                            if (value != null) {
                                                // now we have a valid team id
                                                // go make the full gamepost chat screen
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // underneath, make the parent TeamScreen
                                                        Bundle bundle = new Bundle();
                                                        // skip_ad is set in every bundle this class builds
                                                        // for a screen.
                                                        bundle.putInt("teamId", value);
                                                        bundle.putInt("teamPostId", routeGamePostId);
                                                        bundle.putBoolean("skip_ad", true);

                                                        // TeamScreen is activated first so it sits under the
                                                        // chat detail; since this already runs on the UI
                                                        // thread, the nested runOnUiThread runs immediately
                                                        // after it, keeping that order.
                                                        ScreenManager.activateScreen(activity, new TeamScreen(), bundle);

                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // bring the TeamChatDetailScreen on top
                                                                Bundle bundle = new Bundle();
                                                                bundle.putInt("gamePostId", routeGamePostId);
                                                                bundle.putInt("teamId", value);
                                                                bundle.putBoolean("showLink", true);
                                                                bundle.putBoolean("skip_ad", true);

                                                                ScreenManager.activateScreen(activity, new TeamChatDetailScreen(), bundle);
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void methodCallback(SSMap map) {

                                        }

                                        @Override
                                        public void collectionCallback(String method, SSMap list) {

                                        }
                                    });
                                }
                            }

                            return 1;
                        }
                    } else if ("playlist".equals(route)) {
                        if (note.has("routePlaylistId")) {
                            // playlist
                            final int routePlaylistId = note.getInt("routePlaylistId");

                            // Like every route here, the screen switch is posted to the UI thread
                            // and 1 is returned without waiting for it.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Bundle bundle = new Bundle();
                                    // The int id is stored with putLong, so the screen reads a
                                    // long under playListId.
                                    bundle.putLong("playListId", routePlaylistId);
                                    bundle.putBoolean("showGameLink", true);
                                    bundle.putBoolean("skip_ad", true);

                                    ScreenManager.activateScreen(activity, new NewGamePostScreen(), bundle);
                                }
                            });

                            return 1;
                        }
                    } else if ("team".equals(route)) {
                        if (note.has("routeTeamId")) {
                            // team
                            final int routeTeamId = note.getInt("routeTeamId");

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("teamId", routeTeamId);
                                    bundle.putBoolean("skip_ad", true);
                                    ScreenManager.activateScreen(activity, new TeamScreen(), bundle);
                                }
                            });

                            return 1;
                        }
                    } else if ("game".equals(route)) {
                        if (note.has("routeGameId")) {
                            // game
                            final int routeGameId = note.getInt("routeGameId");

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("gameId", routeGameId);
                                    bundle.putBoolean("skip_ad", true);
                                    ScreenManager.activateScreen(activity, new ScoreScreen(), bundle);
                                }
                            });

                            return 1;
                        }
                    } else if ("gamePost".equals(route)) {
                        if (note.has("routeGamePostId")) {
                            // gamepost
                            final int routeGamePostId = note.getInt("routeGamePostId");

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Bundle bundle = new Bundle();
                                    // Stored with putLong, matching the gamePostId bundle built in
                                    // handleNotification.
                                    bundle.putLong("gamePostId", routeGamePostId);
                                    bundle.putBoolean("showGameLink", true);
                                    bundle.putBoolean("skip_ad", true);

                                    ScreenManager.activateScreen(activity, new NewGamePostScreen(), bundle);
                                }
                            });

                            return 1;
                        }
                    } else if ("user".equals(route)) {
                        if (note.has("routeUserId")) {
                            // profile page
                            final int routeUserId = note.getInt("routeUserId");

                            // for profile media screen
                            final String finalSubRoute = note.has("subRoute") ? note.getString("subRoute") : "";

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("profile_id", routeUserId);
                                    bundle.putBoolean("skip_ad", true);

                                    if ("media".equals(finalSubRoute)) {
                                        ScreenManager.activateScreen(activity, new ProfileMediaScreen(), bundle);
                                    } else {
                                        ScreenManager.activateScreen(activity, new NewProfileScreen(), bundle);
                                    }
                                }
                            });

                            return 1;
                        }
                    } else if ("url".equals(route)) {
                        if (note.has("routeUrl")) {
                            // An empty routeUrl opens nothing but still returns 1.
                            String routeUrl = note.getString("routeUrl");

                            if (!TextUtils.isEmpty(routeUrl)) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("url", routeUrl);
                                        bundle.putBoolean("skip_ad", true);

                                        ScreenManager.activateScreen(activity, new WebScreen(), bundle);
                                    }
                                });
                            }

                            return 1;
                        }
                    }
                }
            }
        }
        catch (Exception e) {}

        // push notificaiton -- default view if notificaiton is invalid
        ScreenManager.activateScreen(activity, new RecommendedGamesScreen(), ScreenManager.ActivateFlags.NEW_TOP);
        // Reached on a null entry, missing keys, unknown routes or any exception; the caller sees
        // 0 and can try another path.
        return 0;
    }

    /**
     * Routes a tapped notification bundle: a "result" JSON string is tried first through
     * routeJsonNotification on the first list entry; if that returns 0 or parsing fails, the flat
     * extras appScreen, teamId, gameId, gamePostId, urlId and args are used. A failed JSON attempt
     * has already shown RecommendedGamesScreen before the fallback runs. Returns 1 once a screen
     * was shown or the default was activated, -1 when neither an app screen nor urlId exists, and
     * 0 for null extras.
     */
    public int handleNotification(SSActivity activity, Bundle extras) {
        if (extras != null) {
            String jsonString = extras.getString("result");
            String pushNotificationId = extras.getString("pushNotificationId");

            if (!TextUtils.isEmpty(jsonString)) {
                try {
                    JSONObject jobj = new JSONObject(jsonString);
                    JSONObject notificationCollection = jobj.getJSONObject("collections");
                    if (notificationCollection != null) {
                        JSONObject userNotificationCol = notificationCollection.getJSONObject("userNotificationCollection");
                        if (userNotificationCol != null) {
                            // route using the first notification in the list
                            JSONArray list = userNotificationCol.getJSONArray("list");
                            // Only element 0 is routed; an empty list makes get throw, which is
                            // swallowed and leads to the fallback below.
                            if (list != null &&
                                    routeJsonNotification(activity, (JSONObject) list.get(0), pushNotificationId) > 0) {
                                return 1;
                            }
                        }
                    }
                } catch (Exception e) {}
            }





            // Screen looked up by the appScreen name; a DEFAULT result is refined below from
            // whichever id is present.
            AppScreen as = AppScreen.getAppScreenByName(extras.getString("appScreen"));

            String teamId = extras.getString("teamId");
            String gameId = extras.getString("gameId");
            String gamePostId = extras.getString("gamePostId");
            String urlId = extras.getString("urlId");
            String args = extras.getString("args");

            Log.i(TAG, "notification: " + extras.toString());
            // Priority is gamePostId, then gameId, then teamId; e.g. a bundle with both gameId and
            // teamId opens the score screen.
            if (AppScreen.DEFAULT.equals(as)) {
                if (!TextUtils.isEmpty(gamePostId)) {
                    as = AppScreen.GAMEPOST;
                } else if (!TextUtils.isEmpty(gameId)) {
                    as = AppScreen.SCORE;
                } else if (!TextUtils.isEmpty(teamId)) {
                    as = AppScreen.TEAM;
                }
            }

            // -1 marks an id as unparsed; only positive parsed ids open a screen.
            int teamIntId = -1;
            int gamePostIntId = -1;
            int gameIntId = -1;

            boolean hasScreenJump = false;

            //validate
            if (as == null && urlId == null) {
                // Nothing to route to, so no screen is activated and -1 is returned.
                return -1;
            }

            switch (as) {
                case GAMEPOST:
                    if (gamePostId != null) {
                        try {
                            // A non-numeric id leaves -1, so no screen opens here and the default
                            // screen follows below.
                            gamePostIntId = Integer.parseInt(gamePostId);
                        } catch (NumberFormatException nfe) {
                        }
                        if (gamePostIntId > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putLong("gamePostId", gamePostIntId);
                            bundle.putBoolean("showGameLink", true);
                            bundle.putBoolean("skip_ad", true);
                            ScreenManager.activateScreen(activity, new NewGamePostScreen(), bundle);
                            hasScreenJump = true;
                        }
                    }

                    break;
                case SCORE:
                    if (gameId != null) {
                        try {
                            gameIntId = Integer.parseInt(gameId);
                        } catch (NumberFormatException nfe) {
                        }
                        if (gameIntId > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("gameId", gameIntId);
                            bundle.putBoolean("skip_ad", true);
                            ScreenManager.activateScreen(activity, new ScoreScreen(), bundle);
                            hasScreenJump = true;
                        }
                    }

                    break;
                case TEAM:
                    if (teamId != null) {
                        try {
                            teamIntId = Integer.parseInt(teamId);
                        } catch (NumberFormatException nfe) {
                        }
                        if (teamIntId > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("teamId", teamIntId);
                            bundle.putBoolean("skip_ad", true);
                            ScreenManager.activateScreen(activity, new TeamScreen(), bundle);
                            hasScreenJump = true;
                        }
                    }

                    break;
                // Any other app screen, including a DEFAULT that could not be refined, lands here
                // and uses urlId if present, opening an external viewer instead of an in-app
                // screen.
                default:
                    if (urlId != null) {
                        // Base redirect URL with the encoded urlId and a trailing "&" so further
                        // pairs can be appended directly.
                        String urlString = "https://app.example/urlRedirect?urlId=" + Uri.encode(urlId) + "&";

                        Map argMap = null;

                        if (args != null) {
                            // args is parsed as a JSON object with Jackson; invalid JSON is logged
                            // and the URL is built without extra pairs.
                            ObjectMapper mapper = new ObjectMapper();
                            try {
                                argMap = mapper.readValue(args, new TypeReference<HashMap>() {});
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (argMap != null) {
                            Set its = argMap.keySet();
                            for (Object o: its) {
                                if (o instanceof String) {
                                    String key = (String) o;

                                    if (key != null) {
                                        // only string values are appended
                                        Object val = argMap.get(key);
                                        // Keys and string values are URI-encoded; e.g. args
                                        // {"ref":"a b","n":3} appends ref=a%20b& and drops n
                                        // because its value is a number.
                                        if (val instanceof String) {
                                            urlString += Uri.encode(key) + "=" + Uri.encode((String) val) + "&";
                                        }
                                    }
                                }
                            }
                        }





                        Intent startIntent = new Intent(Intent.ACTION_VIEW);
                        startIntent.setData(Uri.parse(urlString));
                        // Opening the URL sets no in-app screen, so hasScreenJump stays false and
                        // the default screen is activated below as well.
                        activity.startActivity(startIntent);
                    }
                    break;
            }

            // Both branches return 1; without a jump the DEFAULT screen is pushed with NEW_TOP so
            // the user still lands on a screen.
            if (!hasScreenJump) {
                ScreenManager.activateScreen(activity, AppScreen.DEFAULT, ScreenManager.ActivateFlags.NEW_TOP);
                return 1;
            } else {
                return 1;
            }
        }

        // Null extras: nothing is routed.
        return 0;
    }
}
