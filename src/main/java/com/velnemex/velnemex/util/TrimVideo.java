/*
 * Cuts a time range out of a video in two ways, neither of which re-encodes. trim2 copies
 * compressed audio and video samples from a MediaExtractor into a MediaMuxer. It starts at the
 * sync sample closest to the start time, stops at the first sample past the end time, and then
 * deletes the source file. trim rebuilds the movie with mp4parser instead, clipping each track to
 * the samples that start inside the range before writing a new container.
 * correctTimeToNextSyncSample maps a time onto the sync samples of an mp4parser track.
 */
package com.velnemex.velnemex.util;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.mp4parser.Container;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.ClippedTrack;

public class TrimVideo {
    private static final String TAG = TrimVideo.class.getSimpleName();
    /**
     * Fallback size of the read buffer (1 MiB), used when no selected track reports
     * KEY_MAX_INPUT_SIZE.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 1024;

    /**
     * Both times are multiplied by 1000 twice on the way to microseconds, so they are read as
     * seconds: startMs 2.5 becomes 2500 here and seeks to 2,500,000 µs. An endMs of zero or less
     * makes trimEnd 0, which turns the end check off and copies to the end of the source.
     */
    public static void trim2(String path, String destination, double startMs, double endMs) {
        int startTime = (int)(startMs * 1000);
        try {
            int trimEnd = (int)(endMs * 1000);

            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(path);
            int trackCount = extractor.getTrackCount();
            MediaMuxer muxer = new MediaMuxer(destination, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // Set up the tracks.
            HashMap<Integer, Integer> indexMap = new HashMap<>(trackCount);
            // Keeps the largest KEY_MAX_INPUT_SIZE of the selected tracks, so the one shared
            // buffer can hold a sample from any of them; -1 means no track reported a size.
            int maxInputSize = -1;
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                boolean selectedTrack = false;
                if (mime.startsWith("audio/")) {
                    selectedTrack = true;
                } else if (mime.startsWith("video/")) {
                    selectedTrack = true;
                }
                if (selectedTrack) {
                    // The extractor returns samples only from selected tracks, so every sample
                    // read later has an entry in indexMap.
                    extractor.selectTrack(i);
                    int dstIndex = muxer.addTrack(format);
                    indexMap.put(i, dstIndex);
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        int newSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                        maxInputSize = newSize > maxInputSize ? newSize : maxInputSize;
                    }
                }
            }

            // Set up the orientation and starting time for extractor.
            if(maxInputSize < 0) {
                maxInputSize = DEFAULT_BUFFER_SIZE;
            }
            MediaMetadataRetriever retrieverSrc = new MediaMetadataRetriever();
            retrieverSrc.setDataSource(path);
            String degreesString = retrieverSrc.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            retrieverSrc.release();

            int degrees = 0;
            if (degreesString != null) {
                degrees = Integer.parseInt(degreesString);
                if (degrees >= 0) {
                    // MediaMuxer accepts an orientation hint only before start(), so the rotation
                    // metadata is copied here.
                    muxer.setOrientationHint(degrees);
                }
            }
            if (startTime > 0) {
                // SEEK_TO_CLOSEST_SYNC lands on the nearest key frame, which can fall before or
                // after the requested time.
                extractor.seekTo(startTime * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            }

            ByteBuffer buffer = ByteBuffer.allocate(maxInputSize);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            boolean sawEOS = false;

            try {
                muxer.start();
                while (!sawEOS) {
                    bufferInfo.offset = 0;
                    bufferInfo.size = extractor.readSampleData(buffer, bufferInfo.offset);
                    if (bufferInfo.size < 0) {
                        Log.d(TAG, "Saw input EOS.");
                        sawEOS = true;
                        bufferInfo.size = 0;
                    } else {
                        bufferInfo.presentationTimeUs = extractor.getSampleTime();
                        // The first sample past trimEnd ends the copy and is not written; the
                        // sample times come from all selected tracks, interleaved.
                        if (trimEnd > 0 && bufferInfo.presentationTimeUs > trimEnd*1000L) {
                            Log.d(TAG, "The current sample is over the trim end time.");
                            sawEOS = true;
                        } else {
                            bufferInfo.flags = extractor.getSampleFlags();
                            int trackIndex = extractor.getSampleTrackIndex();
                            muxer.writeSampleData(indexMap.get(trackIndex), buffer, bufferInfo);
                            extractor.advance();
                        }
                    }
                }

                muxer.stop();
                // The delete is reached only when stop() returns normally, so a failed trim leaves
                // the input file in place.
                new File(path).delete();
            } catch (IllegalStateException e) {
                Log.w(TAG, "The source video file is malformed");
                // The exception is rethrown after logging, and the finally block still releases
                // the muxer and the extractor.
                throw e;
            } finally {
                muxer.release();
                extractor.release();
            }
        } catch (IOException e) {
            // An IOException is only logged, so the caller gets no signal and the destination may
            // be missing or partial.
            Log.e(TAG, "Error trimming video: " + e);
        }
    }

    /**
     * Sample start times are summed in seconds (duration divided by timescale) and compared
     * directly with startMs and endMs. Example: with timescale 1000 and samples of 500 units, the
     * starts are 0, 0.5, 1.0, 1.5, 2.0, 2.5. Then startMs 1.0 and endMs 2.0 give startSample 2 and
     * endSample 4, and the loop breaks at the sample starting at 2.5.
     */
    public static void trim(String originalVideoPath, String croppedVideoPath, double startMs, double endMs) throws IOException {
        Movie movie = MovieCreator.build(originalVideoPath);

        List<Track> tracks = movie.getTracks();
        // The movie's track list is emptied so that only the clipped copies added below get built.
        movie.setTracks(new LinkedList<Track>());

        for (Track track : tracks) {
            double trackTime = 0;
            long startSample = -1;
            long endSample = -1;

            long currentSample = 0;
            for (int i = 0; i < track.getSampleDurations().length; i++) {
                long delta = track.getSampleDurations()[i];
                if (trackTime <= startMs) {
                    startSample = currentSample;
                } else if(trackTime <= endMs){
                    endSample = currentSample;
                } else {
                    // Start times only grow, so once one passes endMs no later sample can fall in
                    // the range.
                    break;
                }
                trackTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
                currentSample++;
            }
            movie.addTrack(new ClippedTrack(track, startSample, endSample));
        }

        Container out = new DefaultMp4Builder().build(movie);

        try {
            File f = new File(croppedVideoPath);
            try (FileOutputStream fos = new FileOutputStream(f)) {
                FileChannel fc = fos.getChannel();
                out.writeContainer(fc);

                fc.close();
                fos.close();
            }
        } catch (Exception e) {
            // Write failures are wrapped unchecked, while failures from MovieCreator.build
            // propagate as the declared IOException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Records the start time in seconds of each sync sample. It then returns the first of these
     * that is strictly after cutHere, or the last one when none is later. Example: sync samples 1
     * and 31 in a track of 1/30 s samples start at 0 and 1.0, so cutHere 0.5 returns 1.0, and
     * cutHere 3 also returns 1.0.
     */
    private static double correctTimeToNextSyncSample(Track track, double cutHere) {
        double[] timeOfSyncSamples = new double[track.getSyncSamples().length];
        long currentSample = 0;
        double currentTime = 0;
        for (int i = 0; i < track.getSampleDurations().length; i++) {
            long delta = track.getSampleDurations()[i];

            if (Arrays.binarySearch(track.getSyncSamples(), currentSample + 1) >= 0) {
                // samples always start with 1 but we start with zero therefore +1
                timeOfSyncSamples[Arrays.binarySearch(track.getSyncSamples(), currentSample + 1)] = currentTime;
            }
            currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
            currentSample++;

        }
        for (double timeOfSyncSample : timeOfSyncSamples) {
            if (timeOfSyncSample > cutHere) {
                return timeOfSyncSample;
            }
        }
        return timeOfSyncSamples[timeOfSyncSamples.length - 1];
    }
}
