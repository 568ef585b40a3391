/*
 * Drives SSAPI directly in Robolectric against the server that the class rule starts. The tests
 * cover held and expired requests across a dropped socket and a disconnect, how score phrases are
 * chosen and how tweets are held to length, and how a registered user is told apart. A last test
 * checks the order of a late anonymous log-in reply against a form log-in. Each test gets the API
 * from a started MainActivity through api(). Replies are caught by keep() in an AtomicReference,
 * and the test polls that reference with AppTestSupport.waitFor. formLogIn switches the session to
 * a known seeded user the way the Sign In form does.
 */
package com.velnemex.velnemex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velnemex.standin.server.BackendState;
import com.velnemex.standin.server.StandInServerRule;
import com.velnemex.velnemex.AppTestSupport;
import com.velnemex.velnemex.MainActivity;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.apiCallback;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** SSAPI's rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SSAPITest {
    /**
     * One server instance is started for the whole class, so every test here talks to the same
     * backend.
     */
    @ClassRule
    public static StandInServerRule server = new StandInServerRule();

    /** Keeps the first whole reply {method, params, response} a request gets, or the first result a method listener hears. */
    private static apiCallback keep(AtomicReference<SSMap> reply) {
        return new apiCallback() {
            @Override
            public void apiCallback(SSMap map) {
                // compareAndSet from null keeps only the first reply, so a later token check or
                // repeated result cannot overwrite what the test asserts on.
                reply.compareAndSet(null, map);
            }

            @Override
            public void methodCallback(SSMap map) {
                reply.compareAndSet(null, map);
            }

            // Collection rows are ignored; only request replies and method results fill the
            // reference.
            @Override
            public void collectionCallback(String name, SSMap map) {
            }
        };
    }

    /** Logs in as the Sign In form does: the current token cleared, then users.login by HTTP; returns once the reply is taken. */
    private static void formLogIn(SSAPI api, String username, String password) {
        Map params = new HashMap();
        params.put("emailOrUsername", username);
        params.put("password", password);
        AtomicReference<SSMap> reply = new AtomicReference<>();
        api.clearAccessToken();
        api.addBinaryRequest("users.login", params, null, 0, keep(reply));
        // Blocks until keep() has stored the login reply, so callers can read getUserId or
        // isRegisteredUser right after this returns.
        AppTestSupport.waitFor("log-in reply", () -> reply.get() != null);
    }

    private static SSAPI api() {
        MainActivity activity = AppTestSupport.startMain(true);
        return activity.getApp().getApi();
    }

    @Test
    public void requestsWaitForTheSessionAndAPassedDeadlineEndsThem() throws InterruptedException {
        SSAPI api = api();
        // getUserId reads -1 until a session exists, so the first log-in must finish before the id
        // is taken.
        AppTestSupport.waitFor("a session", () -> api.getUserId() != -1);
        Integer user = api.getUserId();
        // the server drops the socket: the app connects again (at once, 2 s after its last try) and gets its session back
        AtomicReference<SSMap> back = new AtomicReference<>(), again = new AtomicReference<>();
        apiCallback sessionBack = keep(back);
        // The listener is registered before the socket is dropped, so the token check that the
        // reconnect sends cannot be missed.
        api.notifyMeOfMethodResult(sessionBack, "users.checkAccessToken", null);
        // Waiting 2 s puts the drop past the app's delay after its last try, so per the comment
        // above it reconnects at once rather than after a wait.
        Thread.sleep(2000);
        BackendState.closeSockets(user);
        AppTestSupport.waitFor("the session back", () -> back.get() != null);
        // Removed so that later token checks in this test do not reach a listener that has already
        // fired.
        api.stopNotifyingOfMethodResult(sessionBack, "users.checkAccessToken");
        api.addRequestWhenConnected("colors.list", new HashMap(), keep(again));
        AppTestSupport.waitFor("a reply on the new socket", () -> again.get() != null);
        // The same id after the reconnect shows the session came back, rather than a new anonymous
        // user being made.
        assertEquals(user, api.getUserId());

        api.disconnect(); // as the app does 30 s in the background
        AtomicReference<SSMap> held = new AtomicReference<>(), expired = new AtomicReference<>();
        api.addRequestWhenConnected("colors.list", new HashMap(), keep(held));
        // A deadline 1 ms in the past means this request has already expired when it is queued.
        api.addRequestWhenConnected("colors.list", new HashMap(), System.currentTimeMillis() - 1, keep(expired));
        // While disconnected, the held request gets no reply during the call itself.
        assertNull(held.get());
        // Idling the main looper runs the posted work that answers the expired request with a
        // timeout error. The held request stays queued until a connection exists again.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(expired.get());
        assertEquals("Request timed out", expired.get().getMap("response").getMap("error").getString("message"));
        // The held request is sent once the API connects again, and its reply carries a result
        // rather than an error.
        AppTestSupport.waitFor("the held request's reply", () -> held.get() != null);
        assertNotNull(held.get().getMap("response").getMap("result"));
    }

    /**
     * Each phrase map carries only a "text" key, which is the shape that setScoreText and
     * postWithObject are given here.
     */
    private static ArrayList phrases(String... texts) {
        ArrayList list = new ArrayList();
        for (String text : texts) {
            Map phrase = new HashMap();
            phrase.put("text", text);
            list.add(phrase);
        }
        return list;
    }

    private static String repeat(char c, int n) {
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    @Test
    public void scoreTextFollowsThePhraseChoice() {
        SSAPI api = api();
        String longest = repeat('x', 200);
        ArrayList texts = phrases("Tigers lead 41-38", "Tigers up by 3", longest);
        Map game = new HashMap();

        // A choice of -1 asks for no phrase, so the score text is empty.
        game.put("_scorePhraseChoice", -1);
        api.setScoreText(game, texts, "", null);
        assertEquals("", game.get("_scoreText"));

        game.put("_scorePhraseChoice", 1);
        // The true-then-false pair shows that setScoreText reports whether _scoreText changed: the
        // second call gives the same text again.
        assertTrue(api.setScoreText(game, texts, "", null));
        assertEquals("Tigers up by 3", game.get("_scoreText"));
        assertFalse(api.setScoreText(game, texts, "", null));

        // no choice: the longest phrase that still fits the tweet with the user's text and the link
        game.remove("_scorePhraseChoice");
        // With empty user text, the 200-character phrase fits, so the longest phrase wins.
        api.setScoreText(game, texts, "", null);
        assertEquals(longest, game.get("_scoreText"));
        // With 100 user characters the 200-character phrase no longer fits. "Tigers lead 41-38"
        // (17 chars) beats "Tigers up by 3" (14 chars) as the longest one that still fits.
        api.setScoreText(game, texts, repeat('u', 100), null);
        assertEquals("Tigers lead 41-38", game.get("_scoreText"));
    }

    @Test
    public void aTooLongTweetIsNotPosted() {
        SSAPI api = api();
        Map game = new HashMap();
        game.put("gameId", 301);
        game.put("_scorePhraseChoice", -1);
        game.put("_userText", repeat('w', 260));
        game.put("_shareOnTW", "twitter-account-token");
        // 260 characters of user text, no score phrase (choice -1) and the game's link together go
        // over the limit, so nothing is posted and the call returns false.
        assertFalse(api.postWithObject(game, phrases(), true));

        // without the game's link it fits
        game.put("_includeUrl", "0");
        game.remove("_shareOnTW");
        assertTrue(api.postWithObject(game, phrases(), true));
    }

    @Test
    public void aRegisteredUserIsOneWhoseCachedRowHasAUsername() {
        SSAPI api = api();
        AppTestSupport.waitFor("an anonymous session", () -> api.getUserId() != -1);
        // The first session is anonymous, whose cached row has no username.
        assertFalse(api.isRegisteredUser());

        formLogIn(api, "mikefan", "eagles2024");
        // 103 is mikefan's id in the server's seeded users.
        assertEquals(Integer.valueOf(103), api.getUserId());
        assertTrue(api.isRegisteredUser());
    }

    /** Signed out, the user signs in again: the form's log-in is answered while the new socket's anonymous log-in still waits for its reply. */
    @Test
    public void aLateAnonymousLogInReplyDoesNotReplaceTheSignedInUser() throws InterruptedException {
        SSAPI api = api();
        AppTestSupport.waitFor("an anonymous session", () -> api.getUserId() != -1);
        Integer firstAnonymous = api.getUserId();
        // the socket's thread stops at the next anonymous user's row, before SSAPI takes that reply
        CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
        apiCallback holdAnonymous = new apiCallback() {
            @Override
            public void apiCallback(SSMap map) {
            }

            @Override
            public void methodCallback(SSMap map) {
            }

            @Override
            public void collectionCallback(String name, SSMap row) {
                // Holds only the first row with no username whose id differs from the first
                // anonymous user, which is the new socket's anonymous user. held's count stops a
                // second hold, and the socket thread waits up to 20 s for release.
                if (row.getString("username") == null && !firstAnonymous.equals(row.getInteger("userId")) && held.getCount() > 0) {
                    held.countDown();
                    try {
                        release.await(20, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the socket thread still sees the
                        // interruption.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
        api.getCollectionManager().notifyMeOfCollectionObject(holdAnonymous, "userCollection", null);
        api.clearUserSettings(); // signed out: the new socket starts with an anonymous log-in
        AppTestSupport.waitFor("the anonymous reply held", () -> held.getCount() == 0);

        // The form log-in is answered while the anonymous reply is still held on the socket
        // thread.
        formLogIn(api, "mikefan", "eagles2024");
        AtomicReference<SSMap> anonymous = new AtomicReference<>(), last = new AtomicReference<>();
        apiCallback anonymousDone = keep(anonymous);
        // Registered after the form log-in, so the first users.login result it hears is the late
        // anonymous one.
        api.notifyMeOfMethodResult(anonymousDone, "users.login", null);
        // Lets the socket thread go on; SSAPI now takes the anonymous reply after the signed-in
        // one.
        release.countDown();
        AppTestSupport.waitFor("the anonymous reply handled", () -> anonymous.get() != null);
        api.addRequest("colors.list", new HashMap(), keep(last)); // answered after every token check sent before it
        AppTestSupport.waitFor("the last reply", () -> last.get() != null);
        // The signed-in user 103 is still current after the late anonymous reply and the token
        // checks before the last request.
        assertEquals(Integer.valueOf(103), api.getUserId());
        assertTrue(api.isRegisteredUser());
    }
}
