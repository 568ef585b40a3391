/*
 * Encodes one still Bitmap into an H.264 MP4 file that lasts a set number of seconds. render
 * starts a background thread that prepares the MediaCodec encoder and MediaMuxer and converts the
 * bitmap once to YUV420 semi-planar bytes. The thread then feeds that same frame again and again
 * with rising timestamps while draining encoded output into the muxer. setDuration must be called
 * before render, because render turns the duration into a frame count at 30 fps. Whether encoding
 * succeeds or throws, the encoder and muxer are released and onDone runs on that background
 * thread.
 */
package com.velnemex.velnemex.sportfx;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SportFxFrameRenderer {
    private static final String TAG = SportFxFrameRenderer.class.getSimpleName();
    private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video Coding
    private static final int FRAMES_PER_SECOND = 30;
    private static final int IFRAME_INTERVAL = 10; // 10 seconds between I-frames
    private static final int TIMEOUT_USEC = 10000;
    private static final int VIDEO_BIT_RATE = 2000000;  // 2M
    private Bitmap bitmap;
    private MediaFormat mediaFormat;
    private MediaCodec mediaCodec;
    private int[] argb;
    private byte[] yuv;
    private MediaCodec.BufferInfo bufferInfo;
    private int trackIndex;
    private int currentFrame;
    private boolean running;
    private float duration;
    private int frames;
    private Runnable bufferRunnable;
    private String outputFilename;
    private MediaMuxer mediaMuxer;

    public SportFxFrameRenderer(Bitmap bitmap, String outputFilename) {
        this.bitmap = bitmap;
        this.outputFilename = outputFilename;
    }


    /**
     * Converts a frame index to microseconds at 30 fps; the long literal keeps the product from
     * overflowing int. Example: frame 45 gives 45,000,000 / 30 = 1,500,000 µs.
     */
    private static long computePresentationTime(int frameIndex) {
        return frameIndex * 1000000L / FRAMES_PER_SECOND;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }


    /**
     * Configures a 2 Mbit/s, 30 fps encoder sized to the bitmap with a 10 s key-frame interval,
     * starts it, and then opens the MP4 muxer. An IOException from either creation is only logged,
     * and the failed field stays null for later steps.
     */
    private void prepareEncoder() {

        try {
            bufferInfo = new MediaCodec.BufferInfo();
            mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
            mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, bitmap.getWidth(), bitmap.getHeight());
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BIT_RATE);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAMES_PER_SECOND);
            // This color format must match the byte layout that encodeYUV420SP writes.
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            mediaCodec.start();
            try {
                mediaMuxer = new MediaMuxer(outputFilename, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            } catch (IOException ioe) {
                Log.i(TAG, "MediaMuxer creation failed: " + ioe);
            }


        } catch (IOException e) {
            Log.i(TAG, "MediaCodec error: " + e);
        }

    }

    /**
     * Example: a duration of 2.5 s gives frames = 75, so timestamps run from 0 to 2,466,666 µs. A
     * duration under 1/30 s truncates to 0 frames, and encode then still queues one frame.
     */
    public void render(final OnDoneListener onDoneListener) {

        frames = (int) (duration * FRAMES_PER_SECOND);
        currentFrame = 0;
        running = true;

        bufferRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    prepareEncoder();
                    prepareYuv();
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    // Calling getPixels with a stride equal to the width fills argb row by row
                    // with no gaps, and encodeYUV420SP walks it in that order.
                    bitmap.getPixels(argb, 0, width, 0, 0, width, height);
                    encodeYUV420SP(argb, yuv);
                    // the same still frame is fed to the encoder until the duration is filled
                    while (running) {
                        encode();
                    }
                    encode();

                } catch (Exception e) {
                    Log.i(TAG, "problem: " + e);
                } finally {
                    release();
                    if (onDoneListener != null) onDoneListener.onDone();
                }

            }
        };

        new Thread(bufferRunnable).start();

    }

    /**
     * Each pass queues at most one input frame and then dequeues at most one output buffer. It
     * returns only once running is false, after the encoder emits a buffer flagged end of stream.
     */
    public void encode() {
        while (running) {
            // the last queued frame carries the end of stream flag; at least one frame is queued
            int inputBufIndex = currentFrame < Math.max(frames, 1) ? mediaCodec.dequeueInputBuffer(TIMEOUT_USEC) : -1;
            long pts = computePresentationTime(currentFrame);
            if (inputBufIndex >= 0) {
                ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inputBufIndex);
                inputBuffer.clear();
                inputBuffer.put(yuv);
                // Example with frames = 75: at currentFrame 74 the test 74 + 1 ≥ 75 holds, so that
                // frame is flagged end of stream and no further input is queued.
                int flags = currentFrame + 1 >= frames ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0;
                mediaCodec.queueInputBuffer(inputBufIndex, 0, yuv.length, pts, flags);
                currentFrame++;
            }
            int encoderStatus = mediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) { // no frames right now
                Log.d(TAG, "encoderStatus: MediaCodec.INFO_TRY_AGAIN_LATER" );
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = mediaCodec.getOutputFormat();
                trackIndex = mediaMuxer.addTrack(newFormat);
                mediaMuxer.start();
            } else if (encoderStatus < 0) {
                Log.i(TAG, "encoder.dequeueOutputBuffer: " + encoderStatus);
            } else if (bufferInfo.size != 0) {
                // writeSampleData
                ByteBuffer encoderOutputBuffer = mediaCodec.getOutputBuffer(encoderStatus);
                if (encoderOutputBuffer == null) {
                    Log.i(TAG, "encoderOutputBuffer " + encoderStatus + " was null");
                } else {
                    encoderOutputBuffer.position(bufferInfo.offset);
                    encoderOutputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    mediaMuxer.writeSampleData(trackIndex, encoderOutputBuffer, bufferInfo);
                    mediaCodec.releaseOutputBuffer(encoderStatus, false);
                }
            }

            // Encoding stops once the encoder hands back the end of stream buffer.
            if (encoderStatus >= 0 && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                running = false;
            }
        }
    }

    /**
     * Allocates one int per pixel and width × height × 3/2 bytes, which holds a full luma plane
     * plus interleaved chroma at quarter resolution. Example: 640x360 gives 230,400 luma bytes
     * plus 115,200 chroma bytes, 345,600 in all.
     */
    private void prepareYuv() {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int[] argb = new int[width * height];
        this.argb = argb;
        yuv = new byte[width * height * 3 / 2];

    }

    /**
     * Converts packed ARGB pixels with the common BT.601 integer formulas, ignoring alpha, into a
     * luma plane followed by U,V pairs. Each value is clamped to 0..255 before the byte cast.
     */
    private void encodeYUV420SP(int[] rgba, byte[] yuv420sp) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        final int frameSize = width * height;
        int yIndex = 0;
        int uvIndex = frameSize;
        int R, G, B, Y, U, V;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                R = (rgba[index] & 0xff0000) >> 16;
                G = (rgba[index] & 0xff00) >> 8;
                B = rgba[index] & 0xff;
                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
                yuv420sp[yIndex++] =
                        (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                // Writes one U,V pair per 2x2 block, taken from even rows and even pixels. With an
                // odd width or height the last column or row gets no pair of its own.
                if (j % 2 == 0 && i % 2 == 0 && i + 1 < width && j + 1 < height) {
                    yuv420sp[uvIndex++] = (byte) ((U < 0) ? 0
                            : ((U > 255) ? 255 : U));
                    yuv420sp[uvIndex++] = (byte) ((V < 0) ? 0
                            : ((V > 255) ? 255 : V));
                }
                index++;
            }
        }
    }


    /**
     * Stops and releases the encoder, then the muxer. MediaMuxer.stop throws IllegalStateException
     * if the muxer was never started, for example when no output format change arrived, so that
     * case is only logged before release.
     */
    private void release() {
        if (mediaCodec != null) {
            mediaCodec.stop();
            mediaCodec.release();
            mediaCodec = null;
        }
        if (mediaMuxer != null) {
            try {
                mediaMuxer.stop();
            } catch (IllegalStateException e) {
                Log.i(TAG, "MediaMuxer stop failed: " + e);
            }
            mediaMuxer.release();
            mediaMuxer = null;

        }
    }

    public interface OnDoneListener {
        void onDone();
    }

}
