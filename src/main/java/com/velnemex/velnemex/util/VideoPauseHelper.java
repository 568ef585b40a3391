/*
 * Remuxes the audio and video tracks of a source file into a new MP4 without re-encoding. It
 * copies samples from the start until the extractor runs out or a sample lies past the source
 * duration plus durationMs. Track setup, buffer sizing and rotation copying follow the same steps
 * as the extractor path in TrimVideo.
 */
package com.velnemex.velnemex.util;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class VideoPauseHelper {
    private static final String TAG = VideoPauseHelper.class.getSimpleName();
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 1024;

    /**
     * An IllegalStateException during muxing is logged and not rethrown, so the method returns
     * normally and the destination may be incomplete.
     */
    public static void insertPause(String path, String destination, int timePaused, int durationMs) throws IOException{
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        int trackCount = extractor.getTrackCount();
        MediaMuxer muxer = new MediaMuxer(destination, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        // Set up the tracks.
        HashMap<Integer, Integer> indexMap = new HashMap<>(trackCount);
        int maxInputSize = -1;
        // Fallback frame rate used when no video track reports KEY_FRAME_RATE; a later video track
        // that has the key overwrites an earlier value.
        int videoFrameRate = 24;
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            boolean selectedTrack = false;
            if (mime.startsWith("audio/")) {
                selectedTrack = true;
            } else if (mime.startsWith("video/")) {
                selectedTrack = true;
                if(format.containsKey(MediaFormat.KEY_FRAME_RATE))
                    videoFrameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
            }
            if (selectedTrack) {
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

        // The cutoff in ms is the source duration plus durationMs. Example: a 10,000 ms source
        // with durationMs 2,000 keeps samples up to 12,000,000 µs.
        int trimEnd = Integer.parseInt(retrieverSrc.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) + durationMs;

        if (degreesString != null) {
            int degrees = Integer.parseInt(degreesString);
            if (degrees >= 0) {
                muxer.setOrientationHint(degrees);
            }

        }

        // Seeking to 0 starts the copy at the first sync sample of the file.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

        ByteBuffer buffer = ByteBuffer.allocate(maxInputSize);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        boolean sawEOS = false;

        try {
            muxer.start();

            // Frame spacing in microseconds, using integer division: 24 fps gives 41,666 and 30
            // fps gives 33,333.
            int interval = 1000000/videoFrameRate;

            while (!sawEOS) {
                bufferInfo.offset = 0;
                bufferInfo.size = extractor.readSampleData(buffer, bufferInfo.offset);
                if (bufferInfo.size < 0) {
                    Log.d(TAG, "Saw input EOS.");
                    sawEOS = true;
                    bufferInfo.size = 0;
                } else {
                    bufferInfo.presentationTimeUs = extractor.getSampleTime();
                    // trimEnd is scaled to microseconds to match presentationTimeUs. The check
                    // applies only while trimEnd is positive.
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
        } catch (IllegalStateException e) {
            Log.w(TAG, "The source video file is malformed");
        } finally {
            muxer.release();
            extractor.release();
            // The retriever stays open through the copy and is released here together with the
            // muxer and extractor, whether or not muxing failed.
            retrieverSrc.release();
        }
    }
}
