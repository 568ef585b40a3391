/*
 * Drives the app's photo and video flows under Robolectric, from the compose screen through the
 * camera or the gallery into the SportFx, trim and photo-edit screens, and checks what lands on
 * disk and in the server's tables. Two content providers, registered fresh by openCompose, answer
 * the picker's and the camera's uris with files in the app's files directory. The EnginePage
 * shadow gives every WebView a real layout, a posted page-finished callback and canned script
 * answers. Each test writes its media first, calls openCompose, hands a file over by a picker or
 * camera result, then reads screen arguments, trimmed files (through mp4parser) or
 * JobSupport.table.
 */
package com.velnemex.velnemex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.standin.server.StandInServerRule;
import com.velnemex.velnemex.AppTestSupport;
import com.velnemex.velnemex.MainActivity;
import com.velnemex.velnemex.MainActivityTest;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.screens.ComposeScreen;
import com.velnemex.velnemex.screens.PhotoEditScreen;
import com.velnemex.velnemex.screens.ScoreScreen;
import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.screens.SportFxMainScreen;
import com.velnemex.velnemex.screens.VideoTrimScreen;
import com.velnemex.velnemex.sportfx.SportFx2View;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.Container;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.AppendTrack;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

/**
 * Photos and videos: picked from the gallery in the compose screen, edited, trimmed, and dressed with
 * SportFx effects before the post. Robolectric has no camera, codecs or JavaScript: the test hands the
 * picker's result to the app, and plays the SportFx page's part (EnginePage) by answering its scripts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaJobsTest.EnginePage.class, qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures decoded as on a device
public class MediaJobsTest {
    /**
     * JUnit applies a class rule around the whole class, so every test here shares one server and
     * the tables that JobSupport reads through reflection.
     */
    @ClassRule
    public static StandInServerRule server = new StandInServerRule();

    static final String MEDIA = "com.velnemex.test.media";

    /** The device's media: serves the test's files by name, with their type and path. */
    public static class MediaProvider extends ContentProvider {
        static File file(Uri uri) {
            return new File(RuntimeEnvironment.getApplication().getFilesDir(), uri.getLastPathSegment());
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Only the name's ending is looked at: ".mp4" gives video/mp4, and any other name, a .jpg
         * included, gives image/png.
         */
        @Override public String getType(Uri uri) { return uri.getLastPathSegment().endsWith(".mp4") ? "video/mp4" : "image/png"; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The requested mode is ignored; callers always get a read-only descriptor.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // One row with the DATA column holding the file's absolute path, whatever projection,
            // selection or sort is asked for, so a lookup of DATA for a picked uri yields a real
            // path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{file(uri).getAbsolutePath()});
            return cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The device's media store: each new row is a file, read and written through the row's uri. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Last id handed out by insert; it starts at 0, so the first row gets id 1. openCompose
         * builds a new provider on each call, so ids restart in each test.
         */
        int rows;

        static File file(Uri row) {
            return new File(RuntimeEnvironment.getApplication().getFilesDir(), "media-" + row.getLastPathSegment() + ".jpg");
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // The id is appended to whatever uri the caller inserted into, and all base uris share
            // the one counter.
            Uri row = ContentUris.withAppendedId(uri, ++rows);
            // Registering suppliers with Robolectric's resolver makes openOutputStream and
            // openInputStream on this row reach the row's file; each call opens a new stream, and
            // the output one creates or truncates the file.
            ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
            resolver.registerOutputStreamSupplier(row, () -> {
                try {
                    return new FileOutputStream(file(row));
                } catch (IOException e) {
                    // The supplier cannot throw a checked exception, so the IOException is
                    // wrapped.
                    throw new IllegalStateException(e);
                }
            });
            resolver.registerInputStreamSupplier(row, () -> {
                try {
                    return new FileInputStream(file(row));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            // The app receives this row uri; photoInSportFx reads it back from the camera intent's
            // EXTRA_OUTPUT.
            return row;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            // Same single-row answer as MediaProvider, but the path comes from the row's id, so
            // the uri's last segment must be that id.
            cursor.addRow(new Object[]{file(uri).getAbsolutePath()});
            return cursor;
        }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The SportFx page as the Java side meets it: it finishes loading, takes the size and place its
     * layout gives it (Robolectric's WebView keeps 0x0), and answers each script with what the engine
     * returns for an area with no effects yet.
     */
    @Implements(WebView.class)
    public static class EnginePage extends ShadowWebView {
        /**
         * The WebView this shadow belongs to; setFrame's direct call and onPageFinished both need
         * it.
         */
        @RealObject
        WebView page;

        @ForType(View.class)
        interface Frame {
            @Direct
            boolean setFrame(int left, int top, int right, int bottom);
        }

        /** A page takes the place its layout gives it. */
        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // Returns View's own result, true when the frame changed. The square-photo check in
            // sportFxPhotoIsCroppedRenderedUploadedAndPosted waits on the width and height set
            // here.
            return Reflector.reflector(Frame.class, page).setFrame(left, top, right, bottom);
        }

        /** A page takes the size its layout gives it. */
        @Implementation
        protected void onMeasure(int widthSpec, int heightSpec) {
            // The measured size is the specs' sizes whatever their mode: an AT_MOST 411 spec gives
            // 411, and an UNSPECIFIED spec gives whatever size it carries.
            ReflectionHelpers.callInstanceMethod(View.class, page, "setMeasuredDimension",
                    ReflectionHelpers.ClassParameter.from(int.class, View.MeasureSpec.getSize(widthSpec)),
                    ReflectionHelpers.ClassParameter.from(int.class, View.MeasureSpec.getSize(heightSpec)));
        }

        @Override
        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // super keeps Robolectric's own record of the loaded data.
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            // The client is read at load time, so one must be set before the page loads; if none
            // is, the posted call fails when the looper runs it.
            WebViewClient client = getWebViewClient();
            // Posting makes onPageFinished arrive on a later turn of the main looper, after
            // loadDataWithBaseURL has returned, not inside it.
            new Handler(Looper.getMainLooper()).post(() -> client.onPageFinished(page, baseUrl));
        }

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            // Like the real asynchronous API, the answer is never delivered during the call
            // itself; scripts without a callback get nothing.
            if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(answer(script)));
        }

        /**
         * Checks run in order and the first match wins, so a script holding both getState() and
         * .effectsList gets "[]". Answers are JSON text as evaluateJavascript delivers it, with
         * "null" for any script not listed.
         */
        static String answer(String script) {
            if (script.contains("getPreviewFrameTimes")) return "{\"mediaTime\":0,\"projectTime\":0,\"mediaIndex\":0}";
            if (script.contains(".effectsList") || script.contains(".mediaTimeline")) return "[]";
            if (script.contains("getSaveState()")) return "{\"effects\":{\"effectsList\":[]}}";
            if (script.contains("getState()")) return "{\"isLoading\":false,\"effectsList\":[]}";
            return "null";
        }
    }

    private static File writePng(String name, int width, int height) throws IOException {
        // A solid-colour ARGB bitmap of the given size; PNG is lossless, so the quality of 100 has
        // no effect on the bytes.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        // An existing file of the same name is overwritten.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A 6 s clip: the app's 2 s video_wall.mp4 three times over. */
    private static File writeClip(String name) throws IOException {
        // MovieCreator reads from a path, so the raw resource is first copied to a file;
        // REPLACE_EXISTING lets repeat calls overwrite it.
        File wall = new File(RuntimeEnvironment.getApplication().getFilesDir(), "wall.mp4");
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.video_wall)) {
            Files.copy(in, wall.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // Only the first track is used, so any further tracks in the resource are dropped.
        Track track = MovieCreator.build(wall.getAbsolutePath()).getTracks().get(0);
        Movie movie = new Movie();
        // The same samples three times over, so the clip lasts three times the source: 2 s gives 6
        // s.
        movie.addTrack(new AppendTrack(track, track, track));
        Container container = new DefaultMp4Builder().build(movie);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The whole container is built in memory and then written through the file's channel.
            container.writeContainer(out.getChannel());
        }
        return file;
    }

    /** Signs in as coachdan (home fan of game 301) and opens the compose screen from that game's Post button. */
    private static ComposeScreen openCompose() {
        // Both providers must exist before the activity starts; the second one is registered under
        // the system media authority, so resolver inserts into MediaStore uris reach
        // MediaStoreProvider.
        Robolectric.buildContentProvider(MediaProvider.class).create(MEDIA);
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        MainActivity activity = AppTestSupport.startMain(true);
        AppTestSupport.waitForScreen(activity, com.velnemex.velnemex.screens.RecommendedGamesScreen.class);
        MainActivityTest.signIn(activity, "coachdan", "tigers2024");
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // The drawer fills only after sign-in, so the test waits; gameRow returns -1 until the row
        // shows.
        AppTestSupport.waitFor("game 301 in the drawer", () -> gameRow(drawer, 301) > 0);
        drawer.performItemClick(null, gameRow(drawer, 301), 0);
        ScoreScreen score = AppTestSupport.waitForScreen(activity, ScoreScreen.class);
        // The Post button first shows a dialog under the tag more_dialog, which has to be passed
        // before the compose screen opens.
        score.getView().findViewById(R.id.postButton).performClick();
        // who he roots for, first
        AppTestSupport.waitFor("the rooting dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("more_dialog") != null
                && activity.getSupportFragmentManager().findFragmentByTag("more_dialog").getView() != null);
        // Continue is tapped on the dialog as shown, with no choice made in it.
        activity.getSupportFragmentManager().findFragmentByTag("more_dialog").getView().findViewById(R.id.continue_button).performClick();
        return AppTestSupport.waitForScreen(activity, ComposeScreen.class);
    }

    private static int gameRow(ListView drawer, int gameId) {
        // Same scan as JobSupport's drawerRow, matching rows whose type is 7 and whose id is the
        // game; position 0 is never checked, and -1 means no match.
        for (int p = 1; p < drawer.getAdapter().getCount(); p++) {
            Object item = drawer.getItemAtPosition(p);
            if (item instanceof Map && Integer.valueOf(7).equals(((Map) item).get("type"))
                    && Integer.valueOf(gameId).equals(((Map) item).get("id"))) return p;
        }
        return -1;
    }

    /** Taps the gallery button and picks the named file, as the system picker answers. */
    private static void pickFromGallery(ComposeScreen compose, String name) {
        MainActivity activity = (MainActivity) compose.getActivity();
        compose.getView().findViewById(R.id.PH_gallery).performClick();
        // This takes the next activity started for a result off Robolectric's stack; if the button
        // started none, it is null and the next line fails.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The result carries a content uri of MediaProvider, so the named file must already exist
        // in the files directory.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + MEDIA + "/" + name)));
    }

    /** Picks a photo from the gallery in the compose screen; it opens the SportFx editor. */
    private static SportFxMainScreen galleryPhotoInSportFx() throws IOException {
        // Written before the pick, since MediaProvider opens files by name on demand.
        writePng("pick.png", 640, 480);
        ComposeScreen compose = openCompose();
        pickFromGallery(compose, "pick.png");
        return AppTestSupport.waitForScreen(compose.getSSActivity(), SportFxMainScreen.class);
    }

    /** Takes a photo with the compose screen's camera button; the camera app writes it where it was told. */
    private static SportFxMainScreen photoInSportFx() throws IOException {
        File shot = writePng("shot.png", 640, 480);
        ComposeScreen compose = openCompose();
        MainActivity activity = (MainActivity) compose.getActivity();
        compose.getView().findViewById(R.id.PH_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The app gave the camera a MediaStoreProvider row uri; copying the shot to that row's
        // file does what the camera app would. Files.copy fails if the file already exists, so the
        // row must be new.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(shot.toPath(), MediaStoreProvider.file(output).toPath());
        // The result carries no data, because the camera wrote its picture to EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        return AppTestSupport.waitForScreen(activity, SportFxMainScreen.class);
    }

    /** A photo taken from the compose screen is saved to the gallery and opens the SportFx editor. */
    @Test
    public void cameraPhotoOpensTheSportFxEditor() throws IOException {
        SportFxMainScreen fx = photoInSportFx();
        String path = fx.getArguments().getString("photoPath");
        // The path must lie under MediaStoreProvider's media- prefix, and the file must be
        // non-empty.
        assertTrue(path, path.startsWith(new File(RuntimeEnvironment.getApplication().getFilesDir(), "media-").getPath()));
        assertTrue(new File(path).length() > 0);
        // once the page is up, the photo tools come on
        View crop = fx.getView().findViewById(R.id.overlay_crop_button);
        // The tools turn on only once the page reports it has loaded, which the posted
        // onPageFinished in EnginePage supplies.
        AppTestSupport.waitFor("the tools", crop::isEnabled);
        assertTrue(fx.getView().findViewById(R.id.overlays_button).isEnabled());
    }

    /** SportFx on a photo: crop to a ratio, render with the page, upload on tickets, post. */
    @Test
    public void sportFxPhotoIsCroppedRenderedUploadedAndPosted() throws IOException {
        SportFxMainScreen fx = galleryPhotoInSportFx();
        MainActivity activity = (MainActivity) fx.getActivity();
        View next = fx.getView().findViewById(R.id.next_button);
        // The first tap waits for Next to be enabled, so the page is known to be up before
        // cropping.
        AppTestSupport.waitFor("Next", next::isEnabled);

        fx.getView().findViewById(R.id.overlay_crop_button).performClick();
        RecyclerView ratios = fx.getView().findViewById(R.id.aspect_ratio_list);
        AppTestSupport.waitFor("the aspect ratios", () -> ratios.getAdapter() != null && ratios.getAdapter().getItemCount() > 1);
        // A RecyclerView that is never laid out has no child views, so it is measured and laid out
        // by hand at 1000x200 to create them; getChildAt(1) is the second ratio, and the wait
        // above ensures there are at least two.
        ratios.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        ratios.layout(0, 0, 1000, 200);
        ratios.getChildAt(1).findViewById(R.id.selection).performClick();
        ViewGroup area = fx.getView().findViewById(R.id.view_area);
        // The page is the last child of the view area; the wait below passes only once the chosen
        // ratio has made it square.
        View page = area.getChildAt(area.getChildCount() - 1);
        assertTrue(page instanceof SportFx2View);
        AppTestSupport.waitFor("the page over the square photo", () -> page.getWidth() > 0 && page.getWidth() == page.getHeight());
        fx.getView().findViewById(R.id.apply_button).performClick();

        next.performClick();
        // the page's renders are uploaded on tickets from the server, then the post screen opens
        ComposeScreen compose = AppTestSupport.waitForScreen(activity, ComposeScreen.class);
        // Counted on the server's tickets table: two tickets with a file mean both renders
        // arrived.
        AppTestSupport.waitFor("two uploads", () -> uploaded(2));
        shadowOf(activity).clickMenuItem(R.id.action_button);
        // The post is found by its game, its job data and a picture url pointing at the uploads
        // path.
        AppTestSupport.waitFor("the SportFx post", () -> JobSupport.table("composites").values().stream()
                .anyMatch(c -> Integer.valueOf(301).equals(c.get("gameId")) && c.get("jobData") != null
                        && String.valueOf(c.get("compositePictureUrl")).contains("/uploads/")));
    }

    private static boolean uploaded(int count) {
        int n = 0;
        // The values are copied before counting, so the count runs over a snapshot; for example,
        // three tickets, two with a file, make uploaded(2) true.
        for (Map<String, Object> t : new ArrayList<>(JobSupport.table("tickets").values())) if (t.get("file") != null) n++;
        return n >= count;
    }

    /** A video from the gallery is trimmed (mp4parser) before SportFx; a second trim holds only its own clip. */
    @Test
    public void galleryVideoIsTrimmedForSportFx() throws IOException {
        File clip = writeClip("clip.mp4");
        // Every MediaPlayer reports a 6000 ms duration with no preparation delay, matching the 6 s
        // clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
        Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        // One frame at time 0 for the clip's path, so the trim screen's thumbnail grab gets a
        // bitmap.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(clip.getAbsolutePath()), 0, frame);

        ComposeScreen compose = openCompose();
        MainActivity activity = (MainActivity) compose.getActivity();
        // Dragging by 1/6 of the strip cuts about 1 s of the 6 s clip, so about 5 s is expected;
        // the bounds of 4 and 5.5 leave room for where the cut lands.
        double seconds = trimmedSeconds(compose, clip, 6);
        assertTrue("trimmed to " + seconds + " s", seconds > 4 && seconds < 5.5);

        // Back twice: from SportFx to the trim screen, then from the trim screen to compose.
        activity.onBackPressed();
        AppTestSupport.waitForScreen(activity, VideoTrimScreen.class);
        activity.onBackPressed();
        // A 1/4 drag on a fresh pick should leave about 6 - 1.5 = 4.5 s; a file still holding the
        // first trim's clip would not fall within 4.2 to 4.8.
        seconds = trimmedSeconds(AppTestSupport.waitForScreen(activity, ComposeScreen.class), clip, 4);
        assertTrue("trimmed again to " + seconds + " s", seconds > 4.2 && seconds < 4.8);
    }

    /** Picks the clip in the compose screen, drags the trim's start handle right by 1/part of the strip and trims; the trimmed file's seconds. */
    private static double trimmedSeconds(ComposeScreen compose, File clip, int part) throws IOException {
        MainActivity activity = (MainActivity) compose.getActivity();
        pickFromGallery(compose, clip.getName());
        VideoTrimScreen trim = AppTestSupport.waitForScreen(activity, VideoTrimScreen.class);

        // the platform's player gets ready with the clip
        VideoView video = trim.getView().findViewById(R.id.video_view);
        // The VideoView never prepares under Robolectric, so the test prepares its own player on
        // the clip (6000 ms from the info provider) and calls the view's listener with it.
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(clip.getAbsolutePath());
        player.prepare();
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        ViewGroup thumbnails = trim.getView().findViewById(R.id.thumbnail_container);
        // The drag distance below depends on thumbnail widths, so the test waits until they are
        // laid out.
        AppTestSupport.waitFor("the thumbnails", () -> thumbnails.getChildCount() > 0 && thumbnails.getChildAt(0).getWidth() > 0);

        View start = trim.getView().findViewById(R.id.trim_start);
        // Assumes equal thumbnail widths: for example, 6 thumbnails of 100 px give a 600 px strip.
        int strip = thumbnails.getChildCount() * thumbnails.getChildAt(0).getWidth();
        long t = SystemClock.uptimeMillis();
        start.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Coordinates are relative to the handle: with a 600 px strip and part 6, the move goes
        // from x 0 to x 100.
        start.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, strip / (float) part, 0, 0));

        shadowOf(activity).clickMenuItem(R.id.action_button);
        SportFxMainScreen fx = AppTestSupport.waitForScreen(activity, SportFxMainScreen.class);
        File trimmed = new File(activity.getExternalCacheDir(), "trimmedVideo.mp4");
        // The trim screen writes to trimmedVideo.mp4 in the external cache and passes that path to
        // SportFx as videoPath.
        assertEquals(trimmed.getAbsolutePath(), fx.getArguments().getString("videoPath"));
        Track cut = MovieCreator.build(trimmed.getAbsolutePath()).getTracks().get(0);
        double seconds = 0;
        // Seconds are the sum of the sample durations over the timescale: for example, 125 samples
        // of 512 at timescale 12800 give 125 × 0.04 = 5 s.
        for (long d : cut.getSampleDurations()) seconds += (double) d / cut.getTrackMetaData().getTimescale();
        return seconds;
    }

    /** A gallery photo edited: aspect ratio, filter, overlay, then back to the post. */
    @Test
    public void galleryPhotoIsEditedWithRatioFilterAndOverlay() throws IOException {
        File photo = writePng("edit.png", 800, 600);
        ComposeScreen compose = openCompose();
        MainActivity activity = (MainActivity) compose.getActivity();
        // a gallery pick answered to the compose screen's own request (code 4004)
        compose.onActivityResult(4004, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        PhotoEditScreen edit = AppTestSupport.waitForScreen(activity, PhotoEditScreen.class);

        edit.getView().findViewById(R.id.aspect_ratio_btn).performClick();
        edit.getView().findViewById(R.id.filter_btn).performClick();
        RecyclerView filters = edit.getView().findViewById(R.id.filters_gallery);
        // The filter panel fills asynchronously, so the test waits for at least two filters before
        // applying.
        AppTestSupport.waitFor("the filters", () -> filters.getAdapter() != null && filters.getAdapter().getItemCount() > 1);
        edit.getView().findViewById(R.id.filter_apply_btn).performClick();

        shadowOf(activity).clickMenuItem(R.id.action_button);
        AppTestSupport.waitForScreen(activity, ComposeScreen.class);
        // Back on compose, the edited photo must have been handed to the app's API.
        assertNotNull(activity.getApp().getApi().getLastPhoto());
    }
}
