/*
 * Drives the app end to end under Robolectric against a local server rule, covering notifications,
 * push delivery, contact invites, muting, reporting, deleting, moderation, the own-profile menu
 * and the booster signup. Each test signs in through the SocialJobsTest helpers, acts on real
 * views, drawer rows and "more" menu titles, then polls with AppTestSupport.waitFor until the UI
 * and the server's tables agree. Private helpers read those tables, through JobSupport.table and
 * hasRow, to count unread notifications, find post ids and read mute or interest sets. pushAndTap
 * replays a push through broadcast receiver, intent service, posted notification and tap, and
 * returns the MainActivity the tap reaches.
 */
package com.velnemex.velnemex.jobs;

import static com.velnemex.velnemex.jobs.JobSupport.drawer;
import static com.velnemex.velnemex.jobs.JobSupport.hasRow;
import static com.velnemex.velnemex.jobs.JobSupport.moreTitles;
import static com.velnemex.velnemex.jobs.JobSupport.table;
import static com.velnemex.velnemex.jobs.JobSupport.tapMore;
import static com.velnemex.velnemex.jobs.JobSupport.text;
import static com.velnemex.velnemex.jobs.SocialJobsTest.myTeam;
import static com.velnemex.velnemex.jobs.SocialJobsTest.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.velnemex.standin.server.StandInServerRule;
import com.velnemex.velnemex.AppTestSupport;
import com.velnemex.velnemex.MainActivity;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.fragments.TeamChatFragment;
import com.velnemex.velnemex.invite.InviteActivity;
import com.velnemex.velnemex.invite.InviteMessageActivity;
import com.velnemex.velnemex.notifications.NotificationResultActivity;
import com.velnemex.velnemex.notifications.SSNotificationManager;
import com.velnemex.velnemex.screens.NewGamePostScreen;
import com.velnemex.velnemex.screens.NewProfileScreen;
import com.velnemex.velnemex.screens.NotificationsScreen;
import com.velnemex.velnemex.screens.ProfileMediaScreen;
import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.screens.SigninScreen;
import com.velnemex.velnemex.screens.TeamScreen;
import com.velnemex.velnemex.screens.WebScreen;
import com.velnemex.velnemex.util.Booster;
import com.velnemex.velnemex.util.MuteManager;
import com.velnemex.velnemex_galaxy.GcmIntentService;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Notifications, push, invites, mute, report, delete, moderate, own-profile menu, Booster Club. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsAndModerationJobsTest {
    /**
     * Declared as a class rule, so the server is created once for the whole class rather than once
     * per test.
     */
    @ClassRule
    public static StandInServerRule server = new StandInServerRule();

    @Test
    public void notificationsShowABadgeAndAListWhoseRowsOpenWhatTheyTellOf() {
        MainActivity activity = signedIn("sarahk", "sharks2024");
        // The expected count comes from the server's rows for user 102 before the UI is checked,
        // so the badge is compared against the data rather than against a fixed number.
        int unread = unread(102);
        assertTrue(unread >= 2); // Dan cheered and Mike replied to her post
        // The badge must match in two places: the notification manager's total and a drawer view
        // whose text is exactly that number, e.g. "2".
        AppTestSupport.waitFor("the badge", () -> SSNotificationManager.getInstance().getTotalCount() == unread
                && text(activity.findViewById(R.id.left_drawer), "" + unread) != null);

        drawer(activity, "Notifications");
        NotificationsScreen screen = AppTestSupport.waitForScreen(activity, NotificationsScreen.class);
        RecyclerView list = (RecyclerView) screen.getView().findViewById(R.id.notifications_list);
        AppTestSupport.waitFor("the notifications", () -> list.getChildCount() >= 2);
        // Only child views currently laid out are scanned; if several rows match, the last one
        // found is the one tapped.
        View reply = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.notification_text);
            if (t.getText().toString().contains("Mike Lopez replied to your post")) reply = list.getChildAt(i);
        }
        assertNotNull(reply);
        reply.performClick();
        AppTestSupport.waitForScreen(activity, NewGamePostScreen.class);

        // Reopening the drawer row builds a new NotificationsScreen, so the list is looked up
        // again instead of reusing the old reference.
        drawer(activity, "Notifications");
        RecyclerView rows = (RecyclerView) AppTestSupport.waitForScreen(activity, NotificationsScreen.class).getView().findViewById(R.id.notifications_list);
        // This waits on the adapter's item count rather than on child views, because the clear-all
        // check below also counts data items, not laid-out rows.
        AppTestSupport.waitFor("the notifications again", () -> rows.getAdapter().getItemCount() >= 2);
        // The action_button menu item clears every notification; the list must then report zero
        // items.
        shadowOf(activity).clickMenuItem(R.id.action_button); // Clear All
        AppTestSupport.waitFor("an empty list", () -> rows.getAdapter().getItemCount() == 0);
    }

    /**
     * Counts the server's notification rows for one user that are neither read nor hidden. A
     * missing or null isRead or isHidden counts as not set, so such a row is unread; for example,
     * rows {102, isRead null}, {102, isRead true} and {101, isRead null} give 1 for user 102.
     */
    private static int unread(int userId) {
        int n = 0;
        for (Map<String, Object> row : table("notifications").values()) {
            if (row.get("userId").equals(userId) && !Boolean.TRUE.equals(row.get("isRead")) && !Boolean.TRUE.equals(row.get("isHidden"))) n++;
        }
        return n;
    }

    /**
     * A push for Dan's "started following you" goes receiver, service, notification; its tap opens Sarah's profile.
     * A team push and a url push after it each open their own target.
     */
    @Test
    public void pushPostsANotificationWhoseTapOpensWhatItTellsOf() {
        // User 101 is signed in; the loop takes the last matching "started following you." row,
        // and if none matches, note stays null and the cast below throws, ending the test.
        MainActivity activity = signedIn("coachdan", "tigers2024");
        Map<String, Object> note = null;
        for (Map<String, Object> row : table("notifications").values()) {
            if (row.get("userId").equals(101) && "Sarah Kim started following you.".equals(row.get("text"))) note = row;
        }
        // The id is kept so the server row can be checked for isRead after the tap.
        int id = (Integer) note.get("userNotificationId");
        MainActivity routed = pushAndTap(note);
        NewProfileScreen profile = AppTestSupport.waitForScreen(routed, NewProfileScreen.class);
        AppTestSupport.waitFor("Sarah's profile", () -> text(profile.getView(), "Sarah Kim") != null);
        // Opening the profile is not enough: the tap must also be reported, which turns the server
        // row's isRead to true.
        AppTestSupport.waitFor("the tap told to the server", () -> Boolean.TRUE.equals(table("notifications").get(id).get("isRead")));

        // The copy keeps the other fields of the first note but takes fresh ids 90001 and 90002;
        // pushAndTap looks the posted notification up by this id, so each push is found
        // separately.
        Map<String, Object> team = new HashMap<>(note);
        team.putAll(Map.of("userNotificationId", 90001, "text", "Your team has a new game.", "entities", List.of(), "route", "team", "routeTeamId", 201));
        // A "team" route must open TeamScreen with routeTeamId passed as its teamId argument.
        assertEquals(201, AppTestSupport.waitForScreen(pushAndTap(team), TeamScreen.class).getArguments().getInt("teamId"));
        Map<String, Object> url = new HashMap<>(note);
        // A "url" route must open WebScreen with routeUrl passed unchanged as its url argument.
        url.putAll(Map.of("userNotificationId", 90002, "text", "Season highlights are up.", "entities", List.of(), "route", "url", "routeUrl", "https://www.example.com/highlights"));
        assertEquals("https://www.example.com/highlights", AppTestSupport.waitForScreen(pushAndTap(url), WebScreen.class).getArguments().getString("url"));
    }

    /** A push sent as plain extras opens the screen its appScreen names: a team push that also names a game opens the team. */
    @Test
    public void aPushNamingItsScreenOpensThatScreen() {
        MainActivity activity = signedIn("coachdan", "tigers2024");
        // All extras are strings, as in a push payload; teamId "201" must still arrive as the int
        // argument 201, and the extra gameId must not turn the team screen into a game screen.
        Bundle message = new Bundle();
        message.putString("appScreen", "team");
        message.putString("teamId", "201");
        message.putString("gameId", "301");
        // as NotificationResultActivity hands the tapped notification's message to MainActivity
        Intent toMain = new Intent(activity, MainActivity.class).putExtra("NotificationMessage", message);
        // A new MainActivity is built from the intent, skipping the push and notification path
        // that pushAndTap exercises.
        MainActivity routed = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        assertEquals(201, AppTestSupport.waitForScreen(routed, TeamScreen.class).getArguments().getInt("teamId"));
    }

    /** Sends the note as a push (receiver, service, notification) and taps the notification; returns the MainActivity the tap reaches. */
    private static MainActivity pushAndTap(Map<String, Object> note) {
        // The nested maps give the JSON shape collections.userNotificationCollection.list holding
        // the single note, which Gson serializes into the "result" extra.
        Map<String, Object> result = Collections.singletonMap("collections", Collections.singletonMap("userNotificationCollection",
                Collections.singletonMap("list", Collections.singletonList(note))));
        // The intent carries the platform's push receive action with title, result JSON and a push
        // id as extras.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("title", "VelneMex");
        push.putExtra("result", new Gson().toJson(result));
        push.putExtra("pushNotificationId", "77");

        Application app = RuntimeEnvironment.getApplication();
        // the push reaches the receiver as the system sends it: by its action, to this package
        app.sendBroadcast(push.addCategory(app.getPackageName()));
        // Idling the main looper delivers the broadcast, so the receiver has run before the
        // started service is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records the service start, so the service is built from the recorded
        // intent and onStartCommand is called directly, with start id 1.
        Robolectric.buildIntentService(GcmIntentService.class, service).create().get().onStartCommand(service, 0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = (Integer) note.get("userNotificationId");
        // The notification is posted under the note's userNotificationId, and its content text
        // must equal the note's text.
        AppTestSupport.waitFor("the notification", () -> shadowOf(nm).getNotification(id) != null);
        Notification posted = shadowOf(nm).getNotification(id);
        assertEquals(note.get("text"), shadowOf(posted).getContentText().toString());

        // The intent saved in the notification's content PendingIntent is what a tap would send;
        // NotificationResultActivity must forward it to MainActivity and finish itself.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        NotificationResultActivity result1 = Robolectric.buildActivity(NotificationResultActivity.class, tap).setup().get();
        Intent toMain = shadowOf(result1).getNextStartedActivity();
        assertTrue(result1.isFinishing());
        return Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
    }

    /** Robolectric has no contacts provider: one with a single contact stands in for the phone's. */
    public static class OneContact extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER});
                c.addRow(new Object[]{"1", "Pat Jones", "0"});
                return c;
            }
            if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email._ID, ContactsContract.CommonDataKinds.Email.DATA1});
                c.addRow(new Object[]{"7", "pat@example.com"});
                return c;
            }
            return null;
        }

        /**
         * onCreate returns true so the provider counts as loaded; the write methods change
         * nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void inviteAContactSendsTheInviteAndReturnsToTheApp() {
        MainActivity activity = signedIn("sarahk", "sharks2024");
        // READ_CONTACTS is granted and the provider registered under the contacts authority before
        // the invite screen is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(OneContact.class, ContactsContract.AUTHORITY);
        drawer(activity, "Invite Fans");
        // The drawer row's launch is only recorded by Robolectric, so InviteActivity is built by
        // hand from that intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class, started).setup().get();
        ListView contacts = (ListView) invite.findViewById(R.id.lst_contacts_chooser);
        AppTestSupport.waitFor("the contact", () -> contacts.getAdapter().getCount() == 1);
        View next = invite.findViewById(R.id.btn_next);
        // Next stays disabled until at least one contact is chosen.
        assertFalse(next.isEnabled());
        // getView builds a fresh row for position 0; clicking its top_level view selects the
        // contact even though that view is not attached to the list.
        contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.top_level).performClick();
        assertTrue(next.isEnabled());
        next.performClick();

        Intent message = shadowOf(invite).getNextStartedActivity();
        InviteMessageActivity send = Robolectric.buildActivity(InviteMessageActivity.class, message).setup().get();
        assertEquals("Pat Jones", ((TextView) send.findViewById(R.id.to_text_view)).getText().toString());
        ((EditText) send.findViewById(R.id.custom_message)).setText("Come watch with us");
        send.findViewById(R.id.btn_send).performClick();
        // The server row must hold user 102, the typed message and the address from the provider's
        // email row as its one email.
        AppTestSupport.waitFor("the invite on the server", () -> hasRow("invites", "userId", 102, "message", "Come watch with us",
                "emails", Collections.singletonList("pat@example.com")));
        // getNextStartedActivity removes each recorded intent as it is read, so this drains them
        // until one targets MainActivity; intents for other components are discarded.
        AppTestSupport.waitFor("back to the app", () -> {
            for (Intent back = shadowOf(send).getNextStartedActivity(); back != null; back = shadowOf(send).getNextStartedActivity()) {
                if (back.getComponent() != null && MainActivity.class.getName().equals(back.getComponent().getClassName())) return true;
            }
            return false;
        });
    }

    /** Dan's team chat: Sarah's post offers report and mute; a muted user's row hides her post; his own post offers delete. */
    @Test
    public void muteUnmuteAndReportFromAPostAndDeleteMyOwnPost() {
        // User 101 opens team 201's chat, where one post is another user's and one is his own.
        MainActivity activity = signedIn("coachdan", "tigers2024");
        TeamScreen team = myTeam(activity, 201, "Springfield Central");
        RecyclerView list = (RecyclerView) JobSupport.child(team, TeamChatFragment.class).getView().findViewById(R.id.chat_list);
        AppTestSupport.waitFor("the posts", () -> row(list, "Good luck this week!") != null && row(list, "Practice moves to 4pm on Thursday.") != null);

        row(list, "Good luck this week!").findViewById(R.id.more_button).performClick();
        tapMore(activity, "Report Post");
        // The report row must name reporter 101 and the post id found by its text.
        AppTestSupport.waitFor("the report", () -> hasRow("reports", "reporterUserId", 101, "gamePostId", postId("Good luck this week!")));
        // The "more_dialog" fragment may be missing or may not have a view yet, so each is checked
        // before its text is searched for the report-done title.
        AppTestSupport.waitFor("thanks for the report", () -> activity.getSupportFragmentManager().findFragmentByTag("more_dialog") != null
                && activity.getSupportFragmentManager().findFragmentByTag("more_dialog").getView() != null
                && text(activity.getSupportFragmentManager().findFragmentByTag("more_dialog").getView(), activity.getString(R.string.more_report_done_title)) != null);

        row(list, "Practice moves to 4pm on Thursday.").findViewById(R.id.more_button).performClick();
        // The menu for one's own post must not offer Report Post.
        assertFalse(moreTitles(activity).contains("Report Post"));
        tapMore(activity, "Delete Post");
        int mine = postId("Practice moves to 4pm on Thursday.");
        // Deleting sets the server post's hideLevel to 2 and removes its row from the chat list.
        AppTestSupport.waitFor("deleted", () -> Integer.valueOf(2).equals(table("posts").get(mine).get("hideLevel"))
                && row(list, "Practice moves to 4pm on Thursday.") == null);

        row(list, "Good luck this week!").findViewById(R.id.more_button).performClick();
        tapMore(activity, "Mute User");
        // The server's muted table must list 102 under 101, and MuteManager must agree locally.
        AppTestSupport.waitFor("muted", () -> muted(101).contains(102) && MuteManager.getInstance().isMuted(102));
        // her row says she is muted, without her post; her name opens her profile, which unmutes her
        AppTestSupport.waitFor("the muted row", () -> row(list, "Good luck this week!") == null
                && JobSupport.showing(list, "This user is muted") != null);
        ((View) JobSupport.showing(list, "This user is muted").getParent()).findViewById(R.id.user_name).performClick();
        NewProfileScreen sarah = AppTestSupport.waitForScreen(activity, NewProfileScreen.class);
        AppTestSupport.waitFor("the header", () -> sarah.getView().findViewById(R.id.more_btn) != null);
        sarah.getView().findViewById(R.id.more_btn).performClick();
        tapMore(activity, "Unmute User");
        // Unmuting from the profile removes 102 from the server set and from MuteManager.
        AppTestSupport.waitFor("unmuted", () -> !muted(101).contains(102) && !MuteManager.getInstance().isMuted(102));
    }

    /** Sarah's media, seen by Dan who muted her, shows her post as a muted card whose button unmutes her. */
    @Test
    public void aMutedUsersCardUnmutesHer() {
        MainActivity activity = signedIn("coachdan", "tigers2024");
        // The mute is made through MuteManager directly, so this test starts from an already muted
        // user without using the chat menu.
        MuteManager.getInstance().muteUser(activity, 102);
        AppTestSupport.waitFor("muted", () -> muted(101).contains(102) && MuteManager.getInstance().isMuted(102));
        Bundle sarah = new Bundle();
        sarah.putInt("profile_id", 102);
        // ProfileMediaScreen is activated with profile_id 102 so it shows that user's media.
        ScreenManager.activateScreen(activity, new ProfileMediaScreen(), sarah);
        View media = AppTestSupport.waitForScreen(activity, ProfileMediaScreen.class).getView();
        AppTestSupport.waitFor("the muted card", () -> media.findViewById(R.id.unmute_user) != null);
        media.findViewById(R.id.unmute_user).performClick();
        AppTestSupport.waitFor("unmuted", () -> !muted(101).contains(102) && !MuteManager.getInstance().isMuted(102));
    }

    private static View row(RecyclerView list, String userText) {
        return JobSupport.chatRow(list, userText);
    }

    /**
     * Returns the first post whose userText matches exactly; with no match it throws an
     * AssertionError naming the text, failing the test.
     */
    private static int postId(String userText) {
        for (Map<String, Object> p : table("posts").values()) if (userText.equals(p.get("userText"))) return (Integer) p.get("gamePostId");
        throw new AssertionError("no post " + userText);
    }

    @SuppressWarnings("unchecked")
    private static Set<Integer> muted(int userId) {
        // The table is cast raw to a map from muter id to muted ids. An absent user yields an
        // empty set, so contains() is false rather than a NullPointerException; for example, {101:
        // [102]} gives [102] for 101 and an empty set for 103.
        Map<Integer, Set<Integer>> muted = (Map) table("muted");
        return muted.containsKey(userId) ? muted.get(userId) : Collections.emptySet();
    }

    /** Opens a follower's profile from the signed-in user's "started following you" notification. */
    private static NewProfileScreen followersProfile(MainActivity activity, String name) {
        drawer(activity, "Notifications");
        NotificationsScreen screen = AppTestSupport.waitForScreen(activity, NotificationsScreen.class);
        RecyclerView list = (RecyclerView) screen.getView().findViewById(R.id.notifications_list);
        // The notification text is built as name plus " started following you.", and the row is
        // tapped by that exact text.
        AppTestSupport.waitFor("the notification", () -> JobSupport.showing(list, name + " started following you.") != null);
        JobSupport.tapText(list, JobSupport.showing(list, name + " started following you.").getText().toString());
        // Both conditions are needed: the current screen must be a NewProfileScreen and must show
        // the given name.
        AppTestSupport.waitFor(name + "'s profile", () -> ScreenManager.getCurrentScreen(activity) instanceof NewProfileScreen
                && text(ScreenManager.getCurrentScreen(activity).getView(), name) != null);
        return (NewProfileScreen) ScreenManager.getCurrentScreen(activity);
    }

    @Test
    public void reportAUserFromTheirProfileWithAReasonAndNote() {
        MainActivity activity = signedIn("coachdan", "tigers2024");
        NewProfileScreen mike = followersProfile(activity, "Mike Lopez");
        mike.getView().findViewById(R.id.more_btn).performClick();
        tapMore(activity, "Report User");
        // After Report User, the reason list appears in the same menu, and Spam is chosen from it.
        tapMore(activity, "Spam");
        // The note form lives in the same "more_dialog" fragment as the menu.
        View form = activity.getSupportFragmentManager().findFragmentByTag("more_dialog").getView();
        ((EditText) form.findViewById(R.id.report_note)).setText("same post ten times");
        form.findViewById(R.id.report_button).performClick();
        // The report row must carry reporter 101, reported user 103, the reason and the note.
        AppTestSupport.waitFor("the report", () -> hasRow("reports", "reporterUserId", 101, "userId", 103, "reason", "Spam",
                "note", "same post ten times"));
    }

    @Test
    public void moderatorSuspendsAndUnsuspendsAUser() {
        MainActivity activity = signedIn("coachdan", "tigers2024");
        NewProfileScreen mike = followersProfile(activity, "Mike Lopez");
        mike.getView().findViewById(R.id.more_btn).performClick();
        tapMore(activity, "Suspend User");
        // The server's users row for 103 must get suspended true.
        AppTestSupport.waitFor("suspended", () -> Boolean.TRUE.equals(table("users").get(103).get("suspended")));
        Map<String, Object> mikeId = new HashMap<>();
        mikeId.put("userId", 103);
        // String.valueOf turns any stored value, including null, into text, so the check passes
        // only once the app's collection manager holds "1" at "user/suspended" for user 103.
        AppTestSupport.waitFor("the app has the suspension", () -> "1".equals(String.valueOf(
                activity.getApp().getApi().collectionMan.getValue("user/suspended", mikeId))));
        mike.getView().findViewById(R.id.more_btn).performClick();
        tapMore(activity, "Unsuspend User");
        // Unsuspending must store an explicit false; a null would not satisfy
        // Boolean.FALSE.equals.
        AppTestSupport.waitFor("unsuspended", () -> Boolean.FALSE.equals(table("users").get(103).get("suspended")));
    }

    @Test
    public void ownProfileMenuOpensPoliciesUpdatesInterestsAndSignsOut() {
        // User 103 signs in and opens his own profile from the drawer.
        MainActivity activity = signedIn("mikefan", "eagles2024");
        drawer(activity, "Profile");
        NewProfileScreen profile = AppTestSupport.waitForScreen(activity, NewProfileScreen.class);
        AppTestSupport.waitFor("the header", () -> profile.getView().findViewById(R.id.more_btn) != null);
        profile.getView().findViewById(R.id.more_btn).performClick();
        // not signed in with Facebook: no Facebook reset
        assertFalse(moreTitles(activity).contains("Reset Facebook Data"));
        tapMore(activity, "Privacy Policy");
        WebScreen web = AppTestSupport.waitForScreen(activity, WebScreen.class);
        assertEquals("https://velnemex.com/privacy", web.getArguments().getString("url"));
        // Back returns to a new profile screen, so the header is found again before its menu is
        // opened.
        activity.onBackPressed();

        NewProfileScreen back = AppTestSupport.waitForScreen(activity, NewProfileScreen.class);
        AppTestSupport.waitFor("the header", () -> back.getView().findViewById(R.id.more_btn) != null);
        back.getView().findViewById(R.id.more_btn).performClick();
        tapMore(activity, "Terms of Service");
        AppTestSupport.waitForScreen(activity, WebScreen.class);
        activity.onBackPressed();

        NewProfileScreen again = AppTestSupport.waitForScreen(activity, NewProfileScreen.class);
        AppTestSupport.waitFor("the header", () -> again.getView().findViewById(R.id.more_btn) != null);
        again.getView().findViewById(R.id.more_btn).performClick();
        tapMore(activity, "Update Interests");
        // Update Interests shows the interests panel at once, without a new screen.
        assertTrue(activity.showingInterestsPanel());
        RecyclerView interests = (RecyclerView) activity.findViewById(R.id.interests_list);
        AppTestSupport.waitFor("the interests", () -> text(interests, "Soccer") != null);
        JobSupport.tapText(interests, "Soccer");
        activity.findViewById(R.id.interests_done).performClick();
        assertFalse(activity.showingInterestsPanel());
        // After Done closes the panel, the server's interest set for user 103 must contain 13.
        AppTestSupport.waitFor("saved", () -> interestsOf(103).contains(13));

        // The panel did not change screens, so the current screen is still the profile.
        NewProfileScreen last = (NewProfileScreen) ScreenManager.getCurrentScreen(activity);
        last.getView().findViewById(R.id.more_btn).performClick();
        tapMore(activity, "Sign Out");
        AppTestSupport.waitForScreen(activity, SigninScreen.class);
        // Signing out must leave no registered user and show the sign-in screen.
        assertFalse(activity.getApp().getApi().isRegisteredUser());
        // The count check keeps getItemAtPosition(1) in range; that drawer row is a map whose
        // "name" must read "Sign In!".
        AppTestSupport.waitFor("the drawer's Sign In row", () -> ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount() > 1
                && "Sign In!".equals(((Map) ((ListView) activity.findViewById(R.id.left_drawer)).getItemAtPosition(1)).get("name")));
    }

    @SuppressWarnings("unchecked")
    private static Set<Integer> interestsOf(int userId) {
        // Same lookup as muted: the table maps user id to interest ids, and an absent user yields
        // an empty set.
        Map<Integer, Set<Integer>> all = (Map) table("userInterests");
        return all.containsKey(userId) ? all.get(userId) : Collections.emptySet();
    }

    /** The billing stand-in answers unpaid: the app shows its connection error and the user stays no booster. */
    @Test
    public void boosterSignupWithoutAPaymentShowsTheErrorAndStaysNoBooster() {
        MainActivity activity = signedIn("sarahk", "sharks2024");
        drawer(activity, "Become a VelneMex Booster!");
        assertTrue(activity.isBoosterPanelVisible());
        // The billing reply is unpaid, so subscribing must end with the error view shown and the
        // panel still open.
        activity.findViewById(R.id.booster_subscribe).performClick();
        AppTestSupport.waitFor("the connection error", () -> activity.findViewById(R.id.booster_error).getVisibility() == View.VISIBLE);
        assertTrue(activity.isBoosterPanelVisible());
        // Neither the app nor the server may record a booster: Booster.isBooster is false and
        // hasBoosterClubUntil stays null for user 102.
        assertFalse(Booster.isBooster(activity));
        assertNull(table("users").get(102).get("hasBoosterClubUntil"));
        // Close hides the booster panel.
        activity.findViewById(R.id.booster_close).performClick();
        assertFalse(activity.isBoosterPanelVisible());
    }
}
