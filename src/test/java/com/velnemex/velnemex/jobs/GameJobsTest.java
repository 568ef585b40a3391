/*
 * Drives the signed-in app through game features end to end under Robolectric, against one
 * StandInServerRule kept for the whole class, and checks the results both on screen and on the
 * server. UI steps go through AppTestSupport and JobSupport waits. Server state is read and
 * changed directly over HTTPS through serverCall, by way of game, lastScore, serverPost and fan,
 * and through asCoachDan for a second account's actions. Because all tests share the server's
 * data, assertions compare against values read at the start of a test (before + 3, home + points)
 * rather than fixed numbers.
 */
package com.velnemex.velnemex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.velnemex.standin.server.StandInServerRule;
import com.velnemex.velnemex.AppTestSupport;
import com.velnemex.velnemex.BoxScoreView;
import com.velnemex.velnemex.MainActivity;
import com.velnemex.velnemex.MainActivityTest;
import com.velnemex.velnemex.PeriodAdapter;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.adapters.CardInfo;
import com.velnemex.velnemex.screens.ComposeScreen;
import com.velnemex.velnemex.screens.ContactGroupScreen;
import com.velnemex.velnemex.screens.ContactsListScreen;
import com.velnemex.velnemex.screens.FindGamesTeamsScreen;
import com.velnemex.velnemex.screens.NewGamePostScreen;
import com.velnemex.velnemex.screens.RecommendedGamesScreen;
import com.velnemex.velnemex.screens.ScoreScreen;
import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.screens.WebScreen;
import com.velnemex.velnemex.util.LinkSpan;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/** The game jobs (jobs.md §2, 15-24): following, scoring, cheering, rooting, posting and sharing. */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
    /**
     * One server serves all tests, so the scores, cheers and posts a test adds remain for the next
     * test; the tests therefore read current values first.
     */
    @ClassRule
    public static StandInServerRule server = new StandInServerRule();

    /** A fan opens a game from MY GAMES and follows it: score, box score, chat, scores and fans. */
    @Test
    public void followAGameLive() {
        MainActivity activity = signedIn();
        ScoreScreen score = openFromDrawer(activity, 301);
        View v = score.getView();

        // The home team name is checked without a wait, unlike the score, which is waited for
        // below.
        assertEquals("Springfield Central", ((TextView) v.findViewById(R.id.homeScoreTeam)).getText().toString());
        Map last = lastScore(301);
        // Score buttons keep their text in a private score field read by reflection, so this
        // matches what the button draws against the server's current lastScore.
        waitShown("the score from the server", v.findViewById(R.id.homeScoreButton), "" + last.get("homeTeamScore"));
        assertEquals("" + last.get("awayTeamScore"), field(v.findViewById(R.id.awayScoreButton), "score"));
        // At least three box-score entries are expected, read from BoxScoreView's private
        // boxScores field.
        assertTrue(((List) field(find(v, BoxScoreView.class), "boxScores")).size() >= 3);

        // another fan scores from their phone: the screen follows
        int home = (Integer) last.get("homeTeamScore") + 2;
        // Sent as a second signed-in account over HTTPS, outside the app, so the screen can only
        // show it by picking up the server's change.
        asCoachDan("games.scores.add", "gameId", 301, "homeTeamScore", home);
        waitShown("the other fan's score", v.findViewById(R.id.homeScoreButton), "" + home);

        ViewPager tabs = (ViewPager) v.findViewById(R.id.tabs_pager);
        // The chat is checked while the pager is still on its first page; the score list and the
        // fans are on pages 1 and 2.
        AppTestSupport.waitFor("the chat", () -> chatRow(v, "Sharks fighting back") != null);
        tabs.setCurrentItem(1);
        ListView scores = (ListView) v.findViewById(R.id.scoreTable);
        // The score table must reach at least four rows.
        AppTestSupport.waitFor("the score list", () -> scores.getAdapter() != null && scores.getAdapter().getCount() >= 4);
        tabs.setCurrentItem(2);
        AppTestSupport.waitFor("the fans", () -> {
            // The fans list is looked up inside the wait, so a view that appears only after the
            // page change is still found.
            RecyclerView fans = (RecyclerView) v.findViewById(R.id.fans_list);
            return fans != null && fans.getAdapter() != null && fans.getAdapter().getItemCount() > 0;
        });
    }

    /** A fan keeps score: a quick-score button, then a period change confirmed in its dialog. */
    @Test
    public void keepScoreLive() {
        MainActivity activity = signedIn();
        View v = openFromDrawer(activity, 301).getView();
        int home = (Integer) lastScore(301).get("homeTeamScore");
        waitShown("the score", v.findViewById(R.id.homeScoreButton), "" + home);

        // Tapping the home score button shows the quick-score actions; the tag on SCR_action1
        // holds the points that action adds.
        v.findViewById(R.id.homeScoreButton).performClick();
        View plus = v.findViewById(R.id.SCR_action1);
        // Points are read from the tag rather than fixed, so the expected score is home + points.
        int points = (Integer) plus.getTag();
        plus.performClick();
        waitShown("the quick score on the board", v.findViewById(R.id.homeScoreButton), "" + (home + points));
        // Both the board and the server must show the new score; the server check compares Integer
        // with Integer through equals.
        AppTestSupport.waitFor("games.scores.add on the server", () -> lastScore(301).get("homeTeamScore").equals(home + points));

        v.findViewById(R.id.periodButton).performClick();
        ListView periods = (ListView) v.findViewById(R.id.SCI_periodListView);
        PeriodAdapter adapter = (PeriodAdapter) periods.getAdapter();
        // Picks the row after the currently selected period, along with the segment id that row
        // maps to.
        int row = adapter.getSelectedRow() + 1;
        int segment = adapter.getGameSegmentForRow(row);
        periods.performItemClick(null, row, 0);
        // The test accepts either outcome: if a confirmation is showing it is confirmed with
        // SCPC_yes, and otherwise the picker is closed with SCH_exit.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        if (confirm != null && confirm.isShowing()) {
            confirm.findViewById(R.id.SCPC_yes).performClick();
        } else {
            v.findViewById(R.id.SCH_exit).performClick();
        }
        AppTestSupport.waitFor("the new period on the server", () -> lastScore(301).get("gameSegmentId").equals(segment));
    }

    /** From halftime into the third quarter the period changes without a second halftime prompt. */
    @Test
    public void keepScoreFromHalftimeIntoTheThirdQuarter() {
        // Sets segment 10025 on the server before the app opens the game, so the screen starts at
        // the segment the wait below calls halftime.
        asCoachDan("games.scores.add", "gameId", 301, "gameSegmentId", 10025);
        MainActivity activity = signedIn();
        View v = openFromDrawer(activity, 301).getView();
        v.findViewById(R.id.periodButton).performClick();
        ListView periods = (ListView) v.findViewById(R.id.SCI_periodListView);
        PeriodAdapter adapter = (PeriodAdapter) periods.getAdapter();
        // Waits until the picker's selected row maps to 10025; the null check covers the picker
        // before the score has loaded.
        AppTestSupport.waitFor("halftime on the screen", () -> adapter.getSelectedRow() != null
                && Integer.valueOf(10025).equals(adapter.getGameSegmentForRow(adapter.getSelectedRow())));
        int row = adapter.getSelectedRow() + 1;
        // The next row must be segment 10030, which the wait below calls the third quarter.
        assertEquals(Integer.valueOf(10030), adapter.getGameSegmentForRow(row));
        periods.performItemClick(null, row, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Passes when no dialog was ever shown or when the latest one is already closed.
        assertTrue("no second halftime prompt", confirm == null || !confirm.isShowing());
        // With no dialog to confirm, SCH_exit closes the picker, and the wait then expects the new
        // segment on the server.
        v.findViewById(R.id.SCH_exit).performClick();
        AppTestSupport.waitFor("the third quarter on the server", () -> lastScore(301).get("gameSegmentId").equals(10030));
    }

    /** A fan taps the home finger; the cheers reach the server and the count shown. */
    @Test
    public void cheerForATeam() {
        MainActivity activity = signedIn();
        View v = openFromDrawer(activity, 301).getView();
        // The server count is read first, since earlier tests may already have added cheers.
        int before = (Integer) game(301).get("homeTeamCheers");
        // Three taps must add exactly three cheers on the server.
        for (int i = 0; i < 3; i++) v.findViewById(R.id.homeFinger).performClick();
        AppTestSupport.waitFor("games.cheers.add on the server", () -> game(301).get("homeTeamCheers").equals(before + 3));
        // The expected label is built from the app's plural resource, so the text matches for any
        // count.
        String shown = activity.getResources().getQuantityString(R.plurals.cheer_count, before + 3, before + 3);
        AppTestSupport.waitFor("the cheer count", () -> shown.equals(((TextView) v.findViewById(R.id.homeCheer)).getText().toString()));
    }

    /** Game options from "more", then Change rooting: home team, at the game; the game joins MY GAMES. */
    @Test
    public void chooseRootingFromGameOptions() {
        MainActivity activity = signedIn();
        // a game she doesn't follow yet, found by a team's name
        JobSupport.drawer(activity, "Find Games");
        // The team name is typed into the toolbar SearchView; false leaves the query unsubmitted,
        // so results must come from the typed text alone.
        FindGamesTeamsScreen find = AppTestSupport.waitForScreen(activity, FindGamesTeamsScreen.class);
        ((SearchView) activity.getSearchItem().getActionView()).setQuery("Ogdenville", false);
        ListView games = (ListView) find.getView().findViewById(R.id.TGSF_listView);
        AppTestSupport.waitFor("the game found", () -> games.getAdapter().getCount() > 0);
        // The first result must be game 302, checked through the ScoreScreen arguments.
        games.performItemClick(null, 0, 0);
        ScoreScreen score = AppTestSupport.waitForScreen(activity, ScoreScreen.class);
        assertEquals(302, score.getArguments().getInt("gameId"));
        View v = score.getView();
        v.findViewById(R.id.moreButton).performClick();
        // The options open in the fragment tagged more_dialog, and its view is taken once the
        // fragment has one.
        View options = dialogView(activity);
        assertEquals("Capital City Eagles", ((TextView) options.findViewById(R.id.home_name)).getText().toString());
        RecyclerView actions = (RecyclerView) options.findViewById(R.id.action_list);
        // Position 2 of the action list is Change rooting; findViewHolderForAdapterPosition finds
        // only holders that are already laid out.
        actions.findViewHolderForAdapterPosition(2).itemView.performClick(); // change rooting

        // A fresh lookup under the same tag gets the rooting view.
        View rooting = dialogView(activity);
        rooting.findViewById(R.id.home_button).performClick();
        ((CompoundButton) rooting.findViewById(R.id.at_the_game)).setChecked(true);
        // Home team and at-the-game are set, and continue sends them; the wait reads the server's
        // fan row for user 102.
        rooting.findViewById(R.id.continue_button).performClick();
        AppTestSupport.waitFor("the rooting on the server", () -> "home".equals(fan(302, 102).get("rootingFor")));
        AppTestSupport.waitFor("the dialog closed", () -> activity.getSupportFragmentManager().findFragmentByTag("more_dialog") == null);
        // openFromDrawer fails its wait unless game 302 is now listed in the drawer's games.
        openFromDrawer(activity, 302);
    }

    /** A fan writes a post; it reaches the server and shows in the game chat, its URL a link to the web screen. */
    @Test
    public void postToAGame() {
        MainActivity activity = signedIn();
        View v = openFromDrawer(activity, 301).getView();
        v.findViewById(R.id.postButton).performClick();
        // Before composing, the post flow asks whom the user roots for, and continue accepts the
        // shown choice.
        dialogView(activity).findViewById(R.id.continue_button).performClick(); // who she roots for, first
        ComposeScreen compose = AppTestSupport.waitForScreen(activity, ComposeScreen.class);
        // nanoTime makes the text unique on the shared server, so chatRow and serverPost find this
        // post and not an older one.
        String text = "Post from the stands " + System.nanoTime() + " see www.example.com/seats.";
        ((EditText) compose.getView().findViewById(R.id.PT_textEdit)).setText(text);
        // Posts through the activity's action menu item; the same id serves other screens for
        // different actions.
        shadowOf(activity).clickMenuItem(R.id.action_button);

        ScoreScreen back = AppTestSupport.waitForScreen(activity, ScoreScreen.class);
        // The app returns to ScoreScreen after posting, and the post must then appear in its chat.
        AppTestSupport.waitFor("the post in the chat", () -> chatRow(back.getView(), text) != null);
        Spanned shown = (Spanned) ((TextView) chatRow(back.getView(), text).findViewById(R.id.user_text)).getText();
        // Exactly one LinkSpan must cover the host and path, without the trailing period.
        LinkSpan[] links = shown.getSpans(0, shown.length(), LinkSpan.class);
        assertEquals(1, links.length);
        assertEquals("www.example.com/seats", shown.subSequence(shown.getSpanStart(links[0]), shown.getSpanEnd(links[0])).toString());
        // Clicking the span opens WebScreen, which loads the link with an http scheme added, as
        // the last assertion shows.
        links[0].onClick(null);
        WebScreen web = AppTestSupport.waitForScreen(activity, WebScreen.class);
        assertEquals("http://www.example.com/seats", shadowOf((WebView) web.getView().findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    /** Quick share with no Twitter or SMS sharing set up for the game explains what it needs. */
    @Test
    public void quickShareTheScore() {
        MainActivity activity = signedIn();
        View v = openFromDrawer(activity, 301).getView();
        // Game 301 has no sharing set up, so quick share shows an alert with the quickshare_error
        // text instead of sharing.
        v.findViewById(R.id.quickShareButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.quickshare_error), shadowOf(dialog).getMessage().toString());
    }

    /** A post shared by SMS to a contact: the post reaches the server, then the SMS app is asked. */
    @Test
    public void shareByTextWhilePosting() {
        // Registers the Contacts provider below under the contacts authority and grants
        // READ_CONTACTS, so the contact list reads without a permission prompt.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity activity = signedIn();
        View v = openFromDrawer(activity, 301).getView();
        v.findViewById(R.id.postButton).performClick();
        dialogView(activity).findViewById(R.id.continue_button).performClick();
        ComposeScreen compose = AppTestSupport.waitForScreen(activity, ComposeScreen.class);
        String text = "Texting this one " + System.nanoTime();
        ((EditText) compose.getView().findViewById(R.id.PT_textEdit)).setText(text);

        // SPT_messages leads to the contact group screen, whose action item opens the contact
        // list.
        compose.getView().findViewById(R.id.SPT_messages).performClick();
        AppTestSupport.waitForScreen(activity, ContactGroupScreen.class);
        shadowOf(activity).clickMenuItem(R.id.action_button); // Add Contact
        ContactsListScreen contacts = AppTestSupport.waitForScreen(activity, ContactsListScreen.class);
        ListView list = (ListView) contacts.getView().findViewById(R.id.CL_listView);
        // The provider yields exactly one contact; picking it returns to the group screen, and
        // back then returns to compose.
        AppTestSupport.waitFor("the contacts", () -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        AppTestSupport.waitForScreen(activity, ContactGroupScreen.class);
        activity.onBackPressed();
        AppTestSupport.waitForScreen(activity, ComposeScreen.class);
        // Posting with an SMS recipient starts a chooser, and chosen unwraps the intent the
        // chooser offers.
        shadowOf(activity).clickMenuItem(R.id.action_button); // Post

        Intent sms = chosen(activity);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The contact's mobile number becomes the smsto: target, and the post text is carried in
        // sms_body.
        assertEquals("smsto:5550100", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains(text));
    }

    /** A fan cheers a post in the chat and replies to it. */
    @Test
    public void cheerAndReplyToAPost() {
        MainActivity activity = signedIn();
        View v = openFromDrawer(activity, 301).getView();
        AppTestSupport.waitFor("the post in the chat", () -> chatRow(v, "Sharks fighting back") != null);
        // The server's post is read once; its id is reused later to match the reply's parent.
        Map post = serverPost(301, "Sharks fighting back");
        int cheers = (Integer) post.get("cheers");

        // A cheer sent from the row must raise the server count by exactly one.
        chatRow(v, "Sharks fighting back").findViewById(R.id.cheers_button).performClick();
        AppTestSupport.waitFor("games.posts.cheers.add", () -> serverPost(301, "Sharks fighting back").get("cheers").equals(cheers + 1));

        chatRow(v, "Sharks fighting back").findViewById(R.id.reply_button).performClick();
        AlertDialog reply = ShadowAlertDialog.getLatestAlertDialog();
        String text = "Agreed " + System.nanoTime();
        // The reply dialog's EditText is found by type within its window.
        find(reply.getWindow().getDecorView(), EditText.class).setText(text);
        reply.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new reply is found by its unique text and must name the original post as its parent.
        AppTestSupport.waitFor("the reply on the server", () -> post.get("gamePostId").equals(serverPost(301, text).get("parentGamePostId")));
    }

    /** Cheers on a post, then on the next post shown in the same row, each reach their own post. */
    @Test
    public void cheersOnTwoPostsSharingARowGoToEach() {
        String other = "Sharks by 3 " + System.nanoTime();
        // A second, unique post from the other account, so two posts appear in the chat.
        asCoachDan("games.posts.add", "gameId", 301, "teamSelection", "away", "userText", other);
        MainActivity activity = signedIn();
        View v = openFromDrawer(activity, 301).getView();
        AppTestSupport.waitFor("the posts in the chat", () -> chatRow(v, "Sharks fighting back") != null && chatRow(v, other) != null);
        int first = (Integer) serverPost(301, "Sharks fighting back").get("cheers");
        int second = (Integer) serverPost(301, other).get("cheers");
        ListView chat = (ListView) v.findViewById(R.id.chatTable);
        int postId = (Integer) serverPost(301, other).get("gamePostId");
        // Finds the other post's chat position by comparing adapter item ids with its gamePostId.
        int position = 0;
        while (chat.getAdapter().getItemId(position) != postId) position++;

        // chatRow builds a row for the first post; this same view object is rebound below.
        View row = chatRow(v, "Sharks fighting back");
        row.findViewById(R.id.cheers_button).performClick();
        // the chat scrolls before the cheer is sent, and the row now shows the other post
        row = chat.getAdapter().getView(position, row, chat);
        row.findViewById(R.id.cheers_button).performClick();
        // Each count rises by exactly one, so neither cheer was sent to the wrong post.
        AppTestSupport.waitFor("one cheer on each post", () -> serverPost(301, "Sharks fighting back").get("cheers").equals(first + 1)
                && serverPost(301, other).get("cheers").equals(second + 1));
    }

    /** A fan opens the playlist card on Featured and sees its posts full screen. */
    @Test
    public void viewAPlaylistFullScreen() {
        // Runs without signing in.
        MainActivity activity = AppTestSupport.startMain(true);
        RecommendedGamesScreen featured = AppTestSupport.waitForScreen(activity, RecommendedGamesScreen.class);
        ListView cards = (ListView) featured.getView().findViewById(R.id.RGF_listView);
        int[] row = {-1};
        AppTestSupport.waitFor("the playlist card", () -> {
            // Looks for a CardInfo of type PLAYLIST; row stays -1 until one is found, and the loop
            // also guards against a null adapter.
            for (int i = 0; cards.getAdapter() != null && i < cards.getAdapter().getCount(); i++) {
                Object card = cards.getAdapter().getItem(i);
                if (card instanceof CardInfo && ((CardInfo) card).type == CardInfo.Type.PLAYLIST) {
                    row[0] = i;
                    return true;
                }
            }
            return false;
        });
        cards.performItemClick(null, row[0], 0);
        NewGamePostScreen screen = AppTestSupport.waitForScreen(activity, NewGamePostScreen.class);
        ViewPager pages = (ViewPager) screen.getView().findViewById(R.id.view_pager);
        // The playlist's posts are pages of the view pager: two pages are expected, and the first
        // must show the known chat post.
        AppTestSupport.waitFor("the playlist's two posts", () -> pages.getAdapter().getCount() == 2);
        AppTestSupport.waitFor("the first post's text", () -> JobSupport.showing(pages, "Sharks fighting back") != null);
    }

    /** On a post's page, a reply's menu reports that reply. */
    @Test
    public void aReplysMenuOnAPostPageReportsThatReply() {
        MainActivity activity = signedIn();
        int postId = (Integer) serverPost(301, "Sharks fighting back").get("gamePostId");
        int replyId = (Integer) serverPost(301, "What a game").get("gamePostId");
        Bundle args = new Bundle();
        // The post id goes into the screen's arguments as a long.
        args.putLong("gamePostId", postId);
        // Opens the post page directly through ScreenManager rather than by a tap.
        ScreenManager.activateScreen(activity, new NewGamePostScreen(), args);
        View page = AppTestSupport.waitForScreen(activity, NewGamePostScreen.class).getView();
        AppTestSupport.waitFor("the reply", () -> replyRow(page, "What a game") != null);
        replyRow(page, "What a game").findViewById(R.id.more_button).performClick();
        JobSupport.tapMore(activity, "Report Post");
        // The report is checked in the server's reports table, pairing reporter 102 with the
        // reply's id rather than the parent post's id.
        AppTestSupport.waitFor("the reply reported", () -> JobSupport.hasRow("reports", "reporterUserId", 102, "gamePostId", replyId));
    }

    /** The post page's reply row showing the text, scrolled into view; null if none shows it. */
    private static View replyRow(View page, String text) {
        // Each position is scrolled into view and the main looper idled, so RecyclerView lays out
        // that holder before findViewHolderForAdapterPosition, which returns null for positions
        // not laid out.
        RecyclerView list = find(page, RecyclerView.class);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            TextView reply = holder == null ? null : (TextView) holder.itemView.findViewById(R.id.reply);
            // Matches by contains on the reply text view; holders without a reply view are
            // skipped.
            if (reply != null && reply.getText().toString().contains(text)) return holder.itemView;
        }
        return null;
    }

    /** Share a game from its options, and copy a chat post's link. */
    @Test
    public void shareAGameAndCopyAPostLink() {
        MainActivity activity = signedIn();
        View v = openFromDrawer(activity, 301).getView();
        v.findViewById(R.id.moreButton).performClick();
        RecyclerView actions = (RecyclerView) dialogView(activity).findViewById(R.id.action_list);
        // Position 0 is share game; the chooser wraps an ACTION_SEND whose text is the matchup
        // followed by the game URL on a new line.
        actions.findViewHolderForAdapterPosition(0).itemView.performClick(); // share game
        Intent share = chosen(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Shelbyville High @ Springfield Central\n" + game(301).get("url"), share.getStringExtra(Intent.EXTRA_TEXT));

        AppTestSupport.waitFor("the post in the chat", () -> chatRow(v, "Sharks fighting back") != null);
        chatRow(v, "Sharks fighting back").findViewById(R.id.more_button).performClick();
        RecyclerView postActions = (RecyclerView) dialogView(activity).findViewById(R.id.action_list);
        // Position 1 of a post's actions copies its link; the clipboard's first item must equal
        // the post's URL on the server.
        postActions.findViewHolderForAdapterPosition(1).itemView.performClick(); // copy link
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(serverPost(301, "Sharks fighting back").get("url"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** The phone's contacts: one person with a mobile number. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers any query with one row built for the requested columns: a name, a number,
            // the mobile type, and 1 for every other column.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case ContactsContract.Data.DISPLAY_NAME: row[i] = "Ann Lee"; break;
                    case ContactsContract.CommonDataKinds.Phone.NUMBER: row[i] = "5550100"; break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE: row[i] = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE; break;
                    default: row[i] = 1;
                }
            }
            cursor.addRow(row);
            return cursor;
        }
        /**
         * Writes and type lookups do nothing; only query returns data.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    // ---- helpers ----

    private static MainActivity signedIn() {
        MainActivity activity = AppTestSupport.startMain(true);
        // Waits for the first screen before signing in, so sign-in starts from a settled app.
        AppTestSupport.waitForScreen(activity, RecommendedGamesScreen.class);
        MainActivityTest.signIn(activity, "sarahk", "sharks2024");
        return activity;
    }

    /** Taps the game's row under MY GAMES in the drawer, once the server has listed it. */
    private static ScoreScreen openFromDrawer(MainActivity activity, int gameId) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        int[] row = {-1};
        AppTestSupport.waitFor("game " + gameId + " in the drawer", () -> {
            // Scans items 1 to count-1, skipping item 0, for a map of type 7 with this game's id;
            // row keeps the absolute position for the click.
            for (int i = 0; i < drawer.getAdapter().getCount() - 1; i++) {
                Object item = drawer.getAdapter().getItem(i + 1);
                if (item instanceof Map && Integer.valueOf(7).equals(((Map) item).get("type"))
                        && Integer.valueOf(gameId).equals(((Map) item).get("id"))) {
                    row[0] = i + 1;
                    return true;
                }
            }
            return false;
        });
        drawer.performItemClick(null, row[0], 0);
        return AppTestSupport.waitForScreen(activity, ScoreScreen.class);
    }

    /** Another fan's phone: signs in as coachdan over HTTPS, makes one call and returns its result. */
    private static Map asCoachDan(String method, Object... params) {
        // Logs in afresh on every call, then appends the token as an accessToken name/value pair
        // after the given params.
        String token = (String) serverCall("users.login", "emailOrUsername", "coachdan", "password", "tigers2024").get("accessToken");
        Object[] withToken = Arrays.copyOf(params, params.length + 2);
        withToken[params.length] = "accessToken";
        withToken[params.length + 1] = token;
        return serverCall(method, withToken);
    }

    /** One request to the server's HTTPS API, as the app's multipart requests send it. */
    private static Map serverCall(String method, Object... params) {
        Map<String, Object> p = new HashMap<>();
        // params must come as name, value pairs.
        for (int i = 0; i < params.length; i += 2) p.put((String) params[i], params[i + 1]);
        try {
            ObjectMapper json = new ObjectMapper();
            Map<String, Object> req = new HashMap<>();
            req.put("method", method);
            req.put("id", 1);
            req.put("params", p);
            // A single form part named request holds the JSON call; boundary b matches the
            // Content-Type header.
            String body = "--b\r\nContent-Disposition: form-data; name=\"request\"\r\n\r\n"
                    + json.writeValueAsString(req) + "\r\n--b--\r\n";
            HttpsURLConnection http = (HttpsURLConnection) new URL("https://androidapiv2.example:443/api").openConnection();
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
            http.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            // Parses the reply as a JSON map; anything other than a map under result fails the
            // test with the server's error.
            Map answer = json.readValue(http.getInputStream(), Map.class);
            assertTrue("server error: " + answer.get("error"), answer.get("result") instanceof Map);
            return (Map) answer.get("result");
        } catch (java.io.IOException e) {
            // I/O failures become assertion errors, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    /** The game's last score as the server has it now (tests share the server's data). */
    private static Map lastScore(int gameId) {
        return (Map) game(gameId).get("lastScore");
    }

    private static Map game(int gameId) {
        Map result = serverCall("games.get", "gameIds", Collections.singletonList(gameId));
        // Takes the first entry of the game collection, because games.get is asked for exactly one
        // id.
        return (Map) ((List) ((Map) ((Map) result.get("collections")).get("gameCollection")).get("list")).get(0);
    }

    /** The game's post (newest first) whose text has the given words, as the server has it. */
    private static Map serverPost(int gameId, String words) {
        // Fetches up to 1000 posts, and the first whose userText contains the words wins, which is
        // why test texts are made unique; with no match, the empty map's get returns null.
        Map result = serverCall("games.posts.search", "gameId", gameId, "count", 1000);
        for (Object row : (List) ((Map) ((Map) result.get("collections")).get("gamePostCollection")).get("list")) {
            if (String.valueOf(((Map) row).get("userText")).contains(words)) return (Map) row;
        }
        return Collections.emptyMap();
    }

    /** The user's row among the game's fans on the server. */
    private static Map fan(int gameId, int userId) {
        Map result = serverCall("games.fans.search", "gameIds", Collections.singletonList(gameId));
        // Matches userId with Integer equals; when no row matches, the result is an empty map.
        for (Object row : (List) ((Map) ((Map) result.get("collections")).get("gameFanCollection")).get("list")) {
            if (Integer.valueOf(userId).equals(((Map) row).get("userId"))) return (Map) row;
        }
        return Collections.emptyMap();
    }

    /** What the chooser the app started next offers (other started activities are passed over). */
    private static Intent chosen(MainActivity activity) {
        Intent[] found = {null};
        AppTestSupport.waitFor("a chooser", () -> {
            // Drains started activities, discarding the others, until a chooser appears; the
            // result is the chooser's EXTRA_INTENT.
            for (Intent i; found[0] == null && (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_CHOOSER.equals(i.getAction())) found[0] = i.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The view of the MoreDialog now shown. */
    private static View dialogView(MainActivity activity) {
        AppTestSupport.waitFor("the dialog", () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("more_dialog");
            return f != null && f.getView() != null;
        });
        // Looked up again after the wait, which has already ensured the fragment has a view.
        return activity.getSupportFragmentManager().findFragmentByTag("more_dialog").getView();
    }

    /** The chat row (as the list draws it) whose text has the given words, or null. */
    private static View chatRow(View scoreView, String words) {
        ListView chat = (ListView) scoreView.findViewById(R.id.chatTable);
        if (chat == null || chat.getAdapter() == null) return null;
        for (int i = 0; i < chat.getAdapter().getCount(); i++) {
            // Each row is inflated fresh with no convertView, so it reflects the adapter's data
            // rather than the visible list.
            View row = chat.getAdapter().getView(i, null, chat);
            TextView text = (TextView) row.findViewById(R.id.user_text);
            if (text != null && text.getText().toString().contains(words)) return row;
        }
        return null;
    }

    /** The first view of the given type under root. */
    private static <T> T find(View root, Class<T> type) {
        // Depth-first, each parent before its children, returning the first match in child order.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The text a score or period button draws. */
    private static void waitShown(String what, View button, String text) {
        // Compares against the button's private score field rather than any TextView text.
        AppTestSupport.waitFor(what, () -> text.equals(field(button, "score")));
    }

    private static Object field(Object o, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses, so the
            // field must be declared there.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
