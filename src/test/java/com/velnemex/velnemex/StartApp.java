/*
 * Starts the main activity through AppTestSupport.startMain(true) under Robolectric's native
 * graphics, on a fixed 360x640dp xhdpi screen, with StandInServerRule serving the class, and
 * writes two PNG snapshots of the window. The single method waits on conditions in a fixed order
 * before each snapshot: first a laid-out decor view, then the recommended-games screen, then its
 * list adapter filled from the server, then rows created for it. save renders the decor view into
 * a bitmap and writes it under target/.
 */
package com.velnemex.velnemex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.velnemex.standin.server.StandInServerRule;
import com.velnemex.velnemex.screens.RecommendedGamesScreen;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Not a test: the README's start command (mvn test -Dtest=StartApp). It starts the app from its
 * launcher under Robolectric, against the stand-in server, and saves pictures of the window in
 * target/: start-splash.png as it starts, start.png once the first screen shows its games.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * A class rule is applied once around the whole class, so one server instance serves the test
     * method rather than being rebuilt per method.
     */
    @ClassRule
    public static StandInServerRule server = new StandInServerRule();

    @Test
    public void start() throws IOException {
        MainActivity activity = AppTestSupport.startMain(true);
        // A zero width means the decor view has not been laid out yet, and Bitmap.createBitmap in
        // save rejects a zero width or height, so snapshotting earlier would throw.
        AppTestSupport.waitFor("the splash screen drawn", () -> activity.getWindow().getDecorView().getWidth() > 0);
        save(activity, "start-splash.png");

        RecommendedGamesScreen featured = AppTestSupport.waitForScreen(activity, RecommendedGamesScreen.class);
        ListView cards = (ListView) featured.getView().findViewById(R.id.RGF_listView);
        // The adapter can be set before any reply arrives, so the list counts as loaded only once
        // the adapter is non-null and also holds at least one game.
        AppTestSupport.waitFor("games from the server", () -> cards.getAdapter() != null && cards.getAdapter().getCount() > 0);
        // Child views exist only after a layout pass, so this confirms the cards are drawn in the
        // list and not just held by the adapter.
        AppTestSupport.waitFor("the cards laid out", () -> cards.getChildCount() > 0);
        save(activity, "start.png");
    }

    private static void save(MainActivity activity, String name) throws IOException {
        View window = activity.getWindow().getDecorView();
        // Sized to the decor view; drawing the whole view tree into it makes the PNG show the
        // window as it is laid out.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File out = new File("target", name);
        // Creates target/ when a run starts without it; the result is ignored, because mkdirs also
        // returns false when the directory already exists.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // The quality argument does not matter here, because PNG is lossless.
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("saved " + out.getAbsolutePath());
    }
}
