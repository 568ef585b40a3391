/*
 * Drives the social screens through the UI against the server that the class rule starts. The
 * tests cover a team page's follow button and tabs, and team chat replies, cheers and threads.
 * They also cover edit mode in Manage My Games and Manage My Teams, the own profile's cards,
 * profile editing, and following users and their lists. Each test signs in through signedIn and
 * navigates with the JobSupport drawer helpers. It then polls with AppTestSupport.waitFor on both
 * the views and the server's tables, read through table and hasRow. Cheer counts are read before
 * and after an action, and the difference is compared, so counts left by earlier tests do not
 * matter.
 */
package com.velnemex.velnemex.jobs;

import static com.velnemex.velnemex.jobs.JobSupport.child;
import static com.velnemex.velnemex.jobs.JobSupport.drawer;
import static com.velnemex.velnemex.jobs.JobSupport.hasRow;
import static com.velnemex.velnemex.jobs.JobSupport.table;
import static com.velnemex.velnemex.jobs.JobSupport.tapText;
import static com.velnemex.velnemex.jobs.JobSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.velnemex.standin.server.StandInServerRule;
import com.velnemex.velnemex.AppTestSupport;
import com.velnemex.velnemex.MainActivity;
import com.velnemex.velnemex.MainActivityTest;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.fragments.GameCollectionFragment;
import com.velnemex.velnemex.fragments.PhotoCollectionFragment;
import com.velnemex.velnemex.fragments.TeamChatFragment;
import com.velnemex.velnemex.fragments.TeamFanCollectionFragment;
import com.velnemex.velnemex.screens.ManageGamesScreen;
import com.velnemex.velnemex.screens.ManageTeamsScreen;
import com.velnemex.velnemex.screens.NewEditProfileScreen;
import com.velnemex.velnemex.screens.NewProfileScreen;
import com.velnemex.velnemex.screens.ProfileFollowersScreen;
import com.velnemex.velnemex.screens.RecommendedGamesScreen;
import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.screens.TeamChatDetailScreen;
import com.velnemex.velnemex.screens.TeamScreen;
import com.velnemex.velnemex.widgets.FollowButton;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** Team page and chat, managing games and teams, profiles, editing and following. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {
    /**
     * One server instance serves every test in the class, so rows changed by one test can still be
     * present in the next.
     */
    @ClassRule
    public static StandInServerRule server = new StandInServerRule();

    /**
     * Waits for RecommendedGamesScreen before signing in, so the sign-in starts from the landing
     * screen rather than during start-up.
     */
    static MainActivity signedIn(String user, String password) {
        MainActivity activity = AppTestSupport.startMain(true);
        AppTestSupport.waitForScreen(activity, RecommendedGamesScreen.class);
        MainActivityTest.signIn(activity, user, password);
        return activity;
    }

    /** Opens the signed-in user's first team from the drawer's MY TEAMS rows. */
    static TeamScreen myTeam(MainActivity activity, int teamId, String name) {
        JobSupport.drawerTeam(activity, teamId);
        TeamScreen team = AppTestSupport.waitForScreen(activity, TeamScreen.class);
        // Waiting for the team's name means the screen has its team data before the caller reads
        // or taps it.
        AppTestSupport.waitFor("the team's name", () -> text(team.getView(), name) != null);
        return team;
    }

    @Test
    public void teamPageShowsTheTeamFollowsAndUnfollowsAndListsGamesPhotosAndFans() {
        MainActivity activity = signedIn("sarahk", "sharks2024");
        TeamScreen team = myTeam(activity, 202, "Shelbyville High");
        assertNotNull(text(team.getView(), "Home of the Sharks"));
        FollowButton follow = (FollowButton) team.getView().findViewById(R.id.button);
        // The button's follow state arrives after the screen opens; clicking before it shows as
        // followed would start from the wrong state.
        AppTestSupport.waitFor("shown as followed", follow::getIsFollowing);

        follow.performClick();
        // Checks both the button and the server's teamSubs row, so the unfollow reached the server
        // and not only the view. 102 is sarahk's id.
        AppTestSupport.waitFor("unfollowed", () -> !follow.getIsFollowing() && !hasRow("teamSubs", "userId", 102, "teamId", 202));
        follow.performClick();
        AppTestSupport.waitFor("followed again", () -> follow.getIsFollowing() && hasRow("teamSubs", "userId", 102, "teamId", 202));

        tapText(team.getView(), "GAMES");
        // Counts use >= so rows from other tests or seeded data beyond the minimum do not fail the
        // check.
        AppTestSupport.waitFor("the team's games", () -> count(child(team, GameCollectionFragment.class), R.id.listView) >= 2);
        tapText(team.getView(), "PHOTOS");
        AppTestSupport.waitFor("the team's photos", () -> count(child(team, PhotoCollectionFragment.class), R.id.listView) >= 1);
        tapText(team.getView(), "FANS");
        AppTestSupport.waitFor("the team's fans", () -> {
            TeamFanCollectionFragment fans = child(team, TeamFanCollectionFragment.class);
            // The fans tab uses a RecyclerView, which count() cannot read, so its adapter's item
            // count is checked here; null fragment, view or adapter keep the poll going.
            RecyclerView list = fans == null || fans.getView() == null ? null : (RecyclerView) fans.getView().findViewById(R.id.fans_list);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() >= 1;
        });
    }

    private static int count(androidx.fragment.app.Fragment page, int listId) {
        // Returns 0 while the tab's fragment or view is not built yet, so waitFor keeps polling
        // instead of failing on null.
        if (page == null || page.getView() == null) return 0;
        ListView list = (ListView) page.getView().findViewById(listId);
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** Springfield Central's chat on its team page, once it shows the team's posts. */
    private static RecyclerView teamChat(MainActivity activity) {
        // Team 201 is Springfield Central; callers must be signed in as a user who has it among
        // their teams.
        TeamScreen team = myTeam(activity, 201, "Springfield Central");
        RecyclerView list = (RecyclerView) child(team, TeamChatFragment.class).getView().findViewById(R.id.chat_list);
        // At least two child rows means the team's posts, including Sarah's, have been laid out.
        AppTestSupport.waitFor("the team's posts", () -> list.getChildCount() >= 2);
        return list;
    }

    @Test
    public void teamChatRepliesCheersAndOpensAThread() {
        MainActivity activity = signedIn("coachdan", "tigers2024");
        RecyclerView list = teamChat(activity);

        // reply to Sarah's post through the reply dialog
        View sarahs = rowWithText(list, "Good luck this week!");
        sarahs.findViewById(R.id.reply_button).performClick();
        // The reply button opens an AlertDialog whose view is the EditText for the reply.
        AlertDialog reply = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(reply).getView()).setText("Thanks Sarah!");
        reply.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        int sarahsPost = postId("Good luck this week!");
        // hasRow matches on parentGamePostId as well as the text, so the reply must be stored
        // under Sarah's post.
        AppTestSupport.waitFor("the reply on the server", () -> hasRow("posts", "userText", "Thanks Sarah!", "parentGamePostId", sarahsPost));

        // two cheers go out together once the taps stop
        int before = cheers(sarahsPost);
        // The row is looked up again because the reply can redraw the list and leave the earlier
        // row view stale.
        AppTestSupport.waitFor("Sarah's row after the reply", () -> rowWithText(list, "Good luck this week!") != null);
        View sarahsRow = rowWithText(list, "Good luck this week!");
        sarahsRow.findViewById(R.id.cheer_button).performClick();
        sarahsRow.findViewById(R.id.cheer_button).performClick();
        // Two taps must add exactly 2 on the server, per the comment above, once the tapping
        // stops.
        AppTestSupport.waitFor("the cheers on the server", () -> cheers(sarahsPost) == before + 2);

        rowWithText(list, "Good luck this week!").performClick();
        AppTestSupport.waitForScreen(activity, TeamChatDetailScreen.class);
    }

    /** Taps on a thread's post reach the server even when its rows are bound again before they go out. */
    @Test
    public void threadCheersSurviveARebindOfTheRows() {
        MainActivity activity = signedIn("coachdan", "tigers2024");
        RecyclerView list = teamChat(activity);
        rowWithText(list, "Good luck this week!").performClick();
        TeamChatDetailScreen thread = AppTestSupport.waitForScreen(activity, TeamChatDetailScreen.class);
        RecyclerView rows = (RecyclerView) thread.getView().findViewById(R.id.chat_list);
        AppTestSupport.waitFor("the thread's post", () -> rows.getAdapter() != null && rowWithText(rows, "Good luck this week!") != null);

        int post = postId("Good luck this week!");
        int before = cheers(post);
        View row = rowWithText(rows, "Good luck this week!");
        row.findViewById(R.id.cheer_button).performClick();
        row.findViewById(R.id.cheer_button).performClick();
        // Forces a rebind between the taps and their sending; the wait below proves both taps
        // still count.
        rows.getAdapter().notifyDataSetChanged(); // as a reply's refresh or another post's cheers reply does
        AppTestSupport.waitFor("the cheers on the server", () -> cheers(post) == before + 2);
    }

    /** A cheer tapped just before a reply is sent still reaches the server when the reply redraws the chat. */
    @Test
    public void cheerTappedBeforeAReplyStillReachesTheServer() {
        MainActivity activity = signedIn("coachdan", "tigers2024");
        RecyclerView list = teamChat(activity);
        int sarahsPost = postId("Good luck this week!");
        int before = cheers(sarahsPost);

        View sarahsRow = rowWithText(list, "Good luck this week!");
        sarahsRow.findViewById(R.id.cheer_button).performClick();
        sarahsRow.findViewById(R.id.reply_button).performClick();
        AlertDialog reply = ShadowAlertDialog.getLatestAlertDialog();
        // nanoTime makes the reply text unique, so hasRow cannot match a reply left by another
        // test on the same server.
        String text = "On our way " + System.nanoTime();
        ((EditText) shadowOf(reply).getView()).setText(text);
        reply.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor("the reply on the server", () -> hasRow("posts", "userText", text, "parentGamePostId", sarahsPost));
        // Exactly one added cheer shows the tap was sent even though the reply redrew the chat.
        AppTestSupport.waitFor("the cheer on the server", () -> cheers(sarahsPost) == before + 1);
    }

    private static View rowWithText(RecyclerView list, String userText) {
        return JobSupport.chatRow(list, userText);
    }

    private static int postId(String userText) {
        // Returns the first post whose userText matches and throws AssertionError when none does;
        // the seeded text is expected to be unique.
        for (Map<String, Object> p : table("posts").values()) if (userText.equals(p.get("userText"))) return (Integer) p.get("gamePostId");
        throw new AssertionError("no post " + userText);
    }

    private static int cheers(int postId) {
        // The posts table is keyed by post id; a missing cheers value counts as 0.
        Object c = table("posts").get(postId).get("cheers");
        return c == null ? 0 : (Integer) c;
    }

    @Test
    public void manageMyGamesUnsubscribesAGameInEditMode() {
        MainActivity activity = signedIn("mikefan", "eagles2024");
        drawer(activity, "Manage My Games");
        ManageGamesScreen screen = AppTestSupport.waitForScreen(activity, ManageGamesScreen.class);
        ListView list = (ListView) screen.getView().findViewById(R.id.RGF_listView);
        AppTestSupport.waitFor("mike's games", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 1);
        // The count before the delete, so the wait below can check for exactly one fewer row.
        int games = list.getAdapter().getCount();

        // Entering edit mode is what makes each row's delete button visible, as asserted next.
        shadowOf(activity).clickMenuItem(R.id.action_button); // Edit
        View delete = list.getAdapter().getView(0, null, list).findViewById(R.id.deleteButton);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // The delete button's tag holds the id of the row's game.
        int gameId = (Integer) delete.getTag();
        assertTrue(hasRow("gameSubs", "userId", 103, "gameId", gameId));
        delete.performClick();
        // Waits for both the server's gameSubs row to go and the list to shrink by one, so server
        // and view agree.
        AppTestSupport.waitFor("unsubscribed", () -> !hasRow("gameSubs", "userId", 103, "gameId", gameId)
                && list.getAdapter().getCount() == games - 1);
    }

    @Test
    public void manageMyTeamsUnfollowsATeam() {
        MainActivity activity = signedIn("mikefan", "eagles2024");
        ListView list = manageMyTeams(activity);
        // The first row is Capital City Eagles, team 203, whose subscription the delete removes.
        assertEquals("Capital City Eagles", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tc_name)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_button); // Edit
        list.getAdapter().getView(0, null, list).findViewById(R.id.deleteButton).performClick();
        AppTestSupport.waitFor("unfollowed", () -> !hasRow("teamSubs", "userId", 103, "teamId", 203));
    }

    @Test
    public void manageMyTeamsBadgesTheTeamTheUserManages() {
        MainActivity activity = signedIn("sarahk", "sharks2024");
        ListView list = manageMyTeams(activity);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Shelbyville High Sharks", ((TextView) row.findViewById(R.id.tc_name)).getText().toString());
        // gm_badge_view shows on the team sarahk manages.
        assertEquals(View.VISIBLE, row.findViewById(R.id.gm_badge_view).getVisibility());
    }

    /** Manage My Teams from the drawer, once it lists the user's one team. */
    private static ListView manageMyTeams(MainActivity activity) {
        drawer(activity, "Manage My Teams");
        ManageTeamsScreen screen = AppTestSupport.waitForScreen(activity, ManageTeamsScreen.class);
        ListView list = (ListView) screen.getView().findViewById(R.id.RGF_listView);
        // Waits for exactly one row; a user with more teams would never pass this wait.
        AppTestSupport.waitFor("the user's team", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        return list;
    }

    /** The own profile from the drawer: header, stats, activity, teams and the follows card. */
    @Test
    public void profileShowsHeaderStatsActivityTeamsAndFollows() {
        MainActivity activity = signedIn("coachdan", "tigers2024");
        drawer(activity, "Profile");
        NewProfileScreen profile = AppTestSupport.waitForScreen(activity, NewProfileScreen.class);
        View root = profile.getView();
        AppTestSupport.waitFor("the header", () -> text(root, "Dan Rivera") != null && text(root, "Springfield") != null);
        AppTestSupport.waitFor("the stats", () -> root.findViewById(R.id.posts) != null
                && !((TextView) root.findViewById(R.id.posts)).getText().toString().isEmpty());
        RecyclerView cards = (RecyclerView) root.findViewById(R.id.profile_list);
        // Cards are addressed by adapter position: 2 holds the teams and 3 the follows.
        waitShowing(cards, 2, "Springfield Central"); // teams
        waitShowing(cards, 3, "Users following Dan Rivera •"); // follows: Sarah and Mike
        // -1 searches from position 5 to the last card, as the activity post's exact position is
        // not fixed.
        waitShowing(cards, 5, -1, "Tight one going into the 4th"); // activity: his post
    }

    /** Waits until card `position` of a profile's list shows the text. */
    static View waitShowing(RecyclerView cards, int position, String part) {
        return waitShowing(cards, position, position, part);
    }

    /** Waits until one of the cards first..last (-1: the end) of a profile's list shows the text. */
    static View waitShowing(RecyclerView cards, int first, int last, String part) {
        // An array lets the lambda hand back the last card it looked at.
        View[] card = new View[1];
        StringBuilder seen = new StringBuilder();
        try {
            AppTestSupport.waitFor(part, () -> {
                // Cleared at each poll, so the error message lists only the last pass over the
                // cards.
                seen.setLength(0);
                // last < 0 means the last adapter position; for example, with 8 items, -1 becomes
                // 7.
                int end = last < 0 ? cards.getAdapter().getItemCount() - 1 : last;
                for (int position = first; position <= end; position++) {
                    cards.scrollToPosition(position);
                    // Scrolling and then idling the main looper lays out the card;
                    // findViewHolderForAdapterPosition gives null for a card that is not laid out.
                    shadowOf(android.os.Looper.getMainLooper()).idle();
                    RecyclerView.ViewHolder holder = cards.findViewHolderForAdapterPosition(position);
                    card[0] = holder == null ? null : holder.itemView;
                    if (card[0] != null && JobSupport.showing(card[0], part) != null) return true;
                    seen.append(position).append(": ").append(card[0] == null ? null : JobSupport.texts(card[0])).append(' ');
                }
                return false;
            });
        } catch (AssertionError e) {
            // Rethrows with each card's texts from the last pass, so a failure shows what the
            // cards held instead.
            throw new AssertionError(e.getMessage() + " in cards " + seen);
        }
        return card[0];
    }

    @Test
    public void editOwnProfileSavesThroughUsersUpdateAndTheProfileShowsIt() {
        MainActivity activity = signedIn("sarahk", "sharks2024");
        drawer(activity, "Profile");
        NewProfileScreen profile = AppTestSupport.waitForScreen(activity, NewProfileScreen.class);
        AppTestSupport.waitFor("the header", () -> profile.getView().findViewById(R.id.follow_button) != null);
        // On one's own profile, follow_button opens Edit Profile instead of following.
        profile.getView().findViewById(R.id.follow_button).performClick(); // Edit Profile on one's own profile

        NewEditProfileScreen edit = AppTestSupport.waitForScreen(activity, NewEditProfileScreen.class);
        EditText slogan = (EditText) edit.getView().findViewById(R.id.EP_slogan);
        EditText city = (EditText) edit.getView().findViewById(R.id.EP_city);
        // Waits for the loaded city, so the edits below are not overwritten when the fields are
        // filled.
        AppTestSupport.waitFor("the fields filled", () -> "Shelbyville".equals(city.getText().toString()));
        slogan.setText("Go Sharks!");
        city.setText("Ogdenville");
        ((EditText) edit.getView().findViewById(R.id.EP_fullName)).setText("Sarah K. Lee");
        shadowOf(activity).clickMenuItem(R.id.action_button); // Save

        NewProfileScreen back = AppTestSupport.waitForScreen(activity, NewProfileScreen.class);
        // users row 102 is sarahk; its city changes only after the Save reaches the server.
        AppTestSupport.waitFor("saved", () -> "Ogdenville".equals(table("users").get(102).get("city")));
        assertEquals("Go Sharks!", table("users").get(102).get("slogan"));
        // The returned profile must show all three new values, not only the server.
        AppTestSupport.waitFor("the profile shows it", () -> text(back.getView(), "Go Sharks!") != null
                && text(back.getView(), "Ogdenville") != null && text(back.getView(), "Sarah K. Lee") != null);
    }

    @Test
    public void followAndUnfollowAUserAndSeeTheFollowersLists() {
        MainActivity activity = signedIn("mikefan", "eagles2024");
        drawer(activity, "Profile");
        NewProfileScreen mine = AppTestSupport.waitForScreen(activity, NewProfileScreen.class);
        RecyclerView cards = (RecyclerView) mine.getView().findViewById(R.id.profile_list);
        // the follows card: Mike follows Dan; tapping him opens Dan's profile
        View follows = waitShowing(cards, 3, "Users Mike Lopez follows • 1");
        ((RecyclerView) follows.findViewById(R.id.followed_list)).getChildAt(0).performClick();
        // The current screen must be a different NewProfileScreen from Mike's, and show Dan's
        // name.
        AppTestSupport.waitFor("Dan's profile", () -> ScreenManager.getCurrentScreen(activity) != mine
                && ScreenManager.getCurrentScreen(activity) instanceof NewProfileScreen
                && text(ScreenManager.getCurrentScreen(activity).getView(), "Dan Rivera") != null);
        View dan = ScreenManager.getCurrentScreen(activity).getView();
        FollowButton follow = (FollowButton) dan.findViewById(R.id.follow_button);
        AppTestSupport.waitFor("shown as followed", follow::getIsFollowing);

        follow.performClick();
        // 103 is mikefan and 101 is Dan; the followers row must be gone on the server before the
        // button state is checked.
        AppTestSupport.waitFor("unfollowed", () -> !hasRow("followers", "userId", 103, "followingUserId", 101));
        AppTestSupport.waitFor("shown as not followed", () -> !follow.getIsFollowing());
        follow.performClick();
        AppTestSupport.waitFor("followed", () -> follow.getIsFollowing() && hasRow("followers", "userId", 103, "followingUserId", 101));

        View danFollows = waitShowing((RecyclerView) dan.findViewById(R.id.profile_list), 3, "Users following Dan Rivera •");
        // The panel opens the full lists of Dan's followers.
        danFollows.findViewById(R.id.see_all_panel).performClick();
        ProfileFollowersScreen followers = AppTestSupport.waitForScreen(activity, ProfileFollowersScreen.class);
        // the followers tab lists Dan's followers by username
        AppTestSupport.waitFor("Dan's followers", () -> text(followers.getView(), "mikefan") != null
                && text(followers.getView(), "sarahk") != null);
    }

    /** From the list of users one follows to a profile and back; the list keeps its two pages and shows the users again. */
    @Test
    public void theFollowsListShowsItsUsersAgainAfterAProfile() {
        MainActivity activity = signedIn("mikefan", "eagles2024");
        drawer(activity, "Profile");
        NewProfileScreen mine = AppTestSupport.waitForScreen(activity, NewProfileScreen.class);
        View follows = waitShowing((RecyclerView) mine.getView().findViewById(R.id.profile_list), 3, "Users Mike Lopez follows • 1");
        follows.findViewById(R.id.see_all_panel).performClick();
        ProfileFollowersScreen list = AppTestSupport.waitForScreen(activity, ProfileFollowersScreen.class);
        AppTestSupport.waitFor("the users Mike follows", () -> text(list.getView(), "coachdan") != null);
        tapText(list.getView(), "coachdan");
        AppTestSupport.waitForScreen(activity, NewProfileScreen.class);
        // Going back must rebuild the list screen, which is then checked for its users and page
        // count again.
        activity.onBackPressed();

        ProfileFollowersScreen back = AppTestSupport.waitForScreen(activity, ProfileFollowersScreen.class);
        AppTestSupport.waitFor("the users Mike follows again", () -> text(back.getView(), "coachdan") != null);
        // The pager must still have both of its pages after the return.
        assertEquals(2, ((ViewPager) back.getView().findViewById(R.id.pager)).getAdapter().getCount());
    }
}
