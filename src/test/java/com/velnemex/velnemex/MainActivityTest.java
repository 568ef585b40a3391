/*
 * Drives MainActivity against the backend that the class rule starts: the splash screen then
 * Featured games on launch, onboarding on first run, and a signed-in drawer whose rows each open
 * their screen. AppTestSupport starts the activity and pumps the main looper until a screen or
 * condition appears. signIn goes through the drawer and the sign-in screen, and is public so other
 * tests can sign in the same way. Drawer rows are matched to screens by their type value, and
 * drawer positions are one higher than adapter positions because of the header.
 */
package com.velnemex.velnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.velnemex.velnemex.invite.InviteActivity;
import com.velnemex.velnemex.screens.AppScreen;
import com.velnemex.velnemex.screens.NewProfileScreen;
import com.velnemex.velnemex.screens.ScoreScreen;
import com.velnemex.velnemex.screens.SigninScreen;
import com.velnemex.velnemex.screens.TeamScreen;

import com.velnemex.standin.server.StandInServerRule;
import com.velnemex.velnemex.screens.OnboardIntroScreen;
import com.velnemex.velnemex.screens.RecommendedGamesScreen;
import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.screens.SplashScreen;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The start: the launcher shows the splash screen, then the Featured games from the server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The server must be running before any test starts the activity, since the launch loads its
     * data through the app's socket and HTTP threads.
     */
    @ClassRule
    public static StandInServerRule server = new StandInServerRule();

    @Test
    public void startShowsSplashThenFeaturedGamesFromTheServer() {
        MainActivity activity = AppTestSupport.startMain(true);
        // Right after setup, before the looper has run, the splash screen is current.
        assertTrue(ScreenManager.getCurrentScreen(activity) instanceof SplashScreen);

        RecommendedGamesScreen featured = AppTestSupport.waitForScreen(activity, RecommendedGamesScreen.class);
        ListView cards = (ListView) featured.getView().findViewById(R.id.RGF_listView);
        // The list exists before its data does, so the wait is on the adapter holding at least one
        // card.
        AppTestSupport.waitFor("cards from the server", () -> cards.getAdapter() != null && cards.getAdapter().getCount() > 0);
    }

    @Test
    public void firstRunStartsTheOnboarding() {
        MainActivity activity = AppTestSupport.startMain(false);
        assertEquals(OnboardIntroScreen.class, ScreenManager.getCurrentScreen(activity).getClass());
    }

    /** Signs in through the drawer's Sign In row and the sign-in screen, as a user does. */
    public static void signIn(MainActivity activity, String username, String password) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, 1, 0); // the first row under the header: Sign In!
        SigninScreen signin = AppTestSupport.waitForScreen(activity, SigninScreen.class);
        ((EditText) signin.getView().findViewById(R.id.SI_username)).setText(username);
        ((EditText) signin.getView().findViewById(R.id.SI_password)).setText(password);
        signin.getView().findViewById(R.id.SI_velnemexSignin).performClick();
        // Sign-in finishes on the app's own threads, so success is read from the API's
        // registered-user flag rather than from a screen.
        AppTestSupport.waitFor("signed in", () -> activity.getApp().getApi().isRegisteredUser());
    }

    @Test
    public void drawerRowsOpenTheirScreens() {
        MainActivity activity = AppTestSupport.startMain(true);
        AppTestSupport.waitForScreen(activity, RecommendedGamesScreen.class);
        signIn(activity, "sarahk", "sharks2024");
        PersistentNavAdapter nav = activity.pnavAdapter;
        // the drawer lists the user's own rows once the server has sent them: profile, games, teams
        AppTestSupport.waitFor("the user's rows", () -> expectedScreens(nav).contains(ScoreScreen.class)
                && expectedScreens(nav).contains(TeamScreen.class) && expectedScreens(nav).contains(NewProfileScreen.class));

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        int opened = 0;
        for (int i = 0; i < nav.getCount(); i++) {
            // Rows are read live from the adapter. A row whose type has no screen gives null and
            // is skipped.
            Class expected = expectedScreen((Map) nav.getItem(i));
            // InviteActivity is a separate activity rather than a screen, so the check is on the
            // intent Robolectric recorded as started.
            if (expected == InviteActivity.class) {
                drawer.performItemClick(null, i + 1, 0);
                Intent started = shadowOf(activity).getNextStartedActivity();
                assertEquals(InviteActivity.class.getName(), started.getComponent().getClassName());
            } else if (expected != null) {
                // i + 1 skips the header; each click starts from whatever screen the previous row
                // opened.
                drawer.performItemClick(null, i + 1, 0);
                AppTestSupport.waitForScreen(activity, expected);
                opened++;
            }
        }
        assertTrue(opened >= 8);
    }

    private static java.util.List<Class> expectedScreens(PersistentNavAdapter nav) {
        java.util.List<Class> screens = new java.util.ArrayList<>();
        for (int i = 0; i < nav.getCount(); i++) screens.add(expectedScreen((Map) nav.getItem(i)));
        return screens;
    }

    /** The screen a drawer row opens, by its type (PersistentNavAdapter's CELL_ values). */
    private static Class expectedScreen(Map item) {
        // Unboxing the "type" value throws NullPointerException for a row that has no type.
        switch ((Integer) item.get("type")) {
            // Types 0, 1 and 9 carry their AppScreen, whose screen class is used; the other listed
            // types each open a fixed class.
            case 0: case 1: case 9: return ((AppScreen) item.get("appScreen")).getScreenClass();
            case 5: return NewProfileScreen.class;
            case 6: return TeamScreen.class;
            case 7: return ScoreScreen.class;
            case 8: return InviteActivity.class;
            default: return null;
        }
    }
}
