/*
 * Keeps one ExoPlayer per NewGamePostMediaAdapter in a single shared instance. createPlayer builds
 * a player for a video URL, binds it to the given PlayerView, starts preparing it and stores both
 * the player and the view under that adapter. getPlayer and getFrameLayout later look them up by
 * the same adapter. releasePlayer frees one adapter's player, and releaseAll releases every stored
 * player and empties both maps.
 */
package com.velnemex.velnemex.video;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.adapters.NewGamePostMediaAdapter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VideoManager {
    private static VideoManager instance = null;
    private final String TAG = getClass().getSimpleName();

    private VideoManager() {

    }

    /**
     * Created on the first call and returned unchanged afterwards.
     */
    public static VideoManager getInstance() {
        if (instance == null) {
            instance = new VideoManager();
        }

        return instance;
    }

    /**
     * Keyed by the adapter's equals and hashCode, so each adapter has one entry; a later
     * createPlayer for the same adapter replaces the stored entry.
     */
    private final HashMap<NewGamePostMediaAdapter, SimpleExoPlayer> videoMap = new HashMap<>();
    private final HashMap<NewGamePostMediaAdapter, FrameLayout> frameMap = new HashMap<>();

    public SimpleExoPlayer getPlayer(NewGamePostMediaAdapter adapter) {
        return videoMap.get(adapter);
    }

    public FrameLayout getFrameLayout(NewGamePostMediaAdapter adapter) {
        return frameMap.get(adapter);
    }

    public void releasePlayer(NewGamePostMediaAdapter adapter) {
        SimpleExoPlayer player = videoMap.get(adapter);

        Log.i(TAG, "releasePlayer (player=" + player + "; adapter: " + adapter + ")");

        // The entry is removed before the player is paused and released, so getPlayer returns null
        // afterwards; an adapter with no player only logs.
        if (player != null) {
            videoMap.remove(adapter);

            player.pause();
            player.release();
        }
    }

    public void releaseAll() {
        for (Iterator<Map.Entry<NewGamePostMediaAdapter, SimpleExoPlayer>> it = videoMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry<NewGamePostMediaAdapter, SimpleExoPlayer> entry = it.next();
            Object obj = entry.getValue();
            // The instanceof test also skips null values, which are still removed from the map by
            // it.remove().
            if (obj != null && obj instanceof SimpleExoPlayer)
                ((SimpleExoPlayer)obj).release();
            it.remove();
        }

        //if iterating over videoMap then calling videoMap.clear() will cause ConcurrentModificationException
        videoMap.clear();
        frameMap.clear();
    }

    public SimpleExoPlayer createPlayer(
            final NewGamePostMediaAdapter adapter,
            final SSActivity activity,
            final String videoUrl,
            final long compositeId,
            final PlayerView simpleExoPlayerView,
            final String cacheId,
            final float aspect,
            final int position)
    {
        Log.i(TAG, "createPlayer (videoUrl=" + videoUrl + "; compositeId: " + compositeId + ")");

        // Uses the application context and the PREFER extension mode set in buildRenderersFactory.
        RenderersFactory renderersFactory = buildRenderersFactory(activity, true);

        // Default track selection parameters built for this context.
        DefaultTrackSelector.Parameters trackParameters = new DefaultTrackSelector.ParametersBuilder(
                activity).build();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(activity);
        trackSelector.setParameters(trackParameters);
        MediaItem mediaItem = MediaItem.fromUri(videoUrl);

        SimpleExoPlayer exoPlayer = new SimpleExoPlayer.Builder(activity, renderersFactory)
                .setTrackSelector(trackSelector)
                .build();

        // The media item must be set before prepare so prepare has something to load.
        exoPlayer.setMediaItem(mediaItem);

        simpleExoPlayerView.setPlayer(exoPlayer);

        // prepare starts loading; playback does not begin here because playWhenReady keeps its
        // default of false.
        exoPlayer.prepare();

        Log.i(TAG, "createPlayer (exoPlayer=" + exoPlayer + "; adapter: " + adapter + ")");

        Log.i(TAG, "createPlayer (map size: " + videoMap.size());
        videoMap.put(adapter, exoPlayer);
        // PlayerView is a FrameLayout, which is why it can be stored in frameMap.
        frameMap.put(adapter, simpleExoPlayerView);

        return exoPlayer;
    }

    public static RenderersFactory buildRenderersFactory(Context context, boolean preferExtensionRenderer) {
        @DefaultRenderersFactory.ExtensionRendererMode int extensionRendererMode =
                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER;

        // The application context stops the factory from holding the activity, and PREFER mode
        // ranks extension renderers ahead of the built-in ones.
        return new DefaultRenderersFactory(context.getApplicationContext())
                .setExtensionRendererMode(extensionRendererMode);
    }
}
