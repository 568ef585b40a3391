/*
 * doReencode builds a Track for the video and, if asked, one for the audio, then steps them in
 * turn until each encoder has passed end of stream. In each step a Track moves one extractor
 * sample into its decoder, hands decoded frames or PCM to its encoder, and drains the encoded
 * output toward the shared muxer. onTrackFormat is the only place the muxer is started, and
 * muxerStarted tells drainEncoder whether to write a sample now or keep it in pending.
 */
package com.velnemex.velnemex.reencode;

import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Transcodes a video into an H.264 (+ AAC) MP4 whose frames are upright and width x height. The
 * source's rotation is turned into the pixels, so players need no rotation hint. Each track runs
 * through its own extractor, decoder and encoder; encoded samples are held back until every
 * encoder has reported its format and the muxer has started.
 */
public class Reencode {
    private static final String VIDEO_MIME = "video/avc";
    private static final String AUDIO_MIME = "audio/mp4a-latm";
    private static final int VIDEO_BIT_RATE = 4000000;
    private static final int AUDIO_BIT_RATE = 128000;
    private static final int IFRAME_INTERVAL = 1;
    /**
     * Decoder and encoder input waits use this 10 ms timeout; encoder output polling uses 0.
     */
    private static final int TIMEOUT_USEC = 10000;

    private MediaMuxer muxer;
    private boolean muxerStarted;
    private final List<Track> tracks = new ArrayList<>();

    /**
     * Blocks until the output file is complete. channelCount or sampleRate 0 leaves the audio out.
     * Throws when the input has no video track or a codec fails.
     */
    public void doReencode(int width, int height, int frameRate, int channelCount, int sampleRate,
                           String inPath, String outPath) throws IOException {
        muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
            MediaFormat videoFormat = MediaFormat.createVideoFormat(VIDEO_MIME, width, height);
            // The flexible YUV format lets the encoder hand out its input buffers as Images, which
            // copyUpright writes plane by plane.
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BIT_RATE);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
            // The video track comes first and is required: its constructor throws IOException when
            // the input has none, after releasing what it had opened.
            tracks.add(new Track(inPath, "video/", videoFormat));
            // Both values must be positive; e.g. channelCount 2 with sampleRate 0 gives a
            // video-only file.
            if (channelCount > 0 && sampleRate > 0) {
                MediaFormat audioFormat = MediaFormat.createAudioFormat(AUDIO_MIME, sampleRate, channelCount);
                audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE);
                tracks.add(new Track(inPath, "audio/", audioFormat));
            }
            boolean done;
            // Each pass gives every track one step, and done stays true only if every encoder has
            // finished. The tracks are stepped together because the muxer does not start until all
            // of them have a format.
            do {
                done = true;
                for (Track track : tracks) {
                    track.step();
                    done &= track.encoderDone;
                }
            } while (!done);
            muxer.stop();
        } finally {
            // Runs on success and on failure, so the codecs, the extractors and the muxer are
            // released even when a codec throws midway.
            for (Track track : tracks) {
                track.release();
            }
            muxer.release();
        }
    }

    /** Called when a track's encoder has reported its format: starts the muxer once all have. */
    private void onTrackFormat() {
        for (Track track : tracks) {
            if (track.outputFormat == null) return;
        }
        for (Track track : tracks) {
            // addTrack is allowed only before start, so every track's format must be known first;
            // e.g. if video reports first, the call returns above until audio reports, and then
            // both tracks are added together.
            track.muxerTrack = muxer.addTrack(track.outputFormat);
        }
        muxer.start();
        muxerStarted = true;
        for (Track track : tracks) {
            for (Sample sample : track.pending) {
                muxer.writeSampleData(track.muxerTrack, sample.data, sample.info);
            }
            track.pending.clear();
        }
    }

    /**
     * A private copy of one encoded buffer, needed because the codec reuses its output buffer once
     * it is released.
     */
    private static class Sample {
        final ByteBuffer data;
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        Sample(ByteBuffer source, MediaCodec.BufferInfo sourceInfo) {
            data = ByteBuffer.allocate(sourceInfo.size);
            // The source's position and limit were set to the sample's bytes, so put copies
            // exactly size bytes; flip then makes the copy readable from 0.
            data.put(source);
            data.flip();
            info.set(0, sourceInfo.size, sourceInfo.presentationTimeUs, sourceInfo.flags);
        }
    }

    private class Track {
        final boolean video;
        final MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder;
        MediaCodec encoder;
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int rotation;
        /**
         * Used to advance audio timestamps: 2 bytes per sample times channels times rate, e.g. 2 *
         * 2 * 44100 = 176400.
         */
        long pcmBytesPerSecond;
        boolean extractorDone, decoderDone, encoderDone;
        MediaFormat outputFormat;
        int muxerTrack = -1;
        final List<Sample> pending = new ArrayList<>();

        Track(String inPath, String mimePrefix, MediaFormat encoderFormat) throws IOException {
            video = mimePrefix.startsWith("video");
            if (!video) {
                pcmBytesPerSecond = 2L * encoderFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        * encoderFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            }
            try {
            extractor.setDataSource(inPath);
            MediaFormat inputFormat = null;
            // The loop stops at the first track whose MIME type starts with the prefix, so later
            // matching tracks are ignored.
            for (int i = 0; i < extractor.getTrackCount() && inputFormat == null; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                if (format.getString(MediaFormat.KEY_MIME).startsWith(mimePrefix)) {
                    extractor.selectTrack(i);
                    inputFormat = format;
                }
            }
            if (inputFormat == null) {
                throw new IOException("no " + mimePrefix + " track in " + inPath);
            }
            if (video) {
                if (inputFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                    rotation = inputFormat.getInteger(MediaFormat.KEY_ROTATION);
                }
                // Asks the decoder for flexible YUV output so that getOutputImage returns planes
                // copyUpright can read.
                inputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            }
            decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            decoder.configure(inputFormat, null, null, 0);
            decoder.start();
            encoder = MediaCodec.createEncoderByType(encoderFormat.getString(MediaFormat.KEY_MIME));
            encoder.configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            } catch (IOException | RuntimeException e) {
                release();
                throw e;
            }
        }

        /** Feeds the decoder one sample and passes on what the decoder and the encoder have ready. */
        void step() {
            if (!extractorDone) {
                int in = decoder.dequeueInputBuffer(TIMEOUT_USEC);
                if (in >= 0) {
                    int size = extractor.readSampleData(decoder.getInputBuffer(in), 0);
                    // A negative size means the extractor has no more samples; an empty buffer
                    // flagged end of stream tells the decoder so.
                    if (size < 0) {
                        decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        extractorDone = true;
                    } else {
                        decoder.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }
            while (!decoderDone) {
                int out = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
                if (out == MediaCodec.INFO_TRY_AGAIN_LATER) break;
                if (out < 0) continue;
                boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                if (video) {
                    if (info.size > 0) {
                        Image image = decoder.getOutputImage(out);
                        int in = dequeueEncoderInput();
                        // The whole input buffer is queued because the frame was written through
                        // the Image planes, not by moving the buffer's position.
                        int size = encoder.getInputBuffer(in).capacity();
                        copyUpright(image, encoder.getInputImage(in));
                        encoder.queueInputBuffer(in, 0, size, info.presentationTimeUs, 0);
                    }
                } else {
                    ByteBuffer pcm = decoder.getOutputBuffer(out);
                    pcm.position(info.offset);
                    pcm.limit(info.offset + info.size);
                    long presentationTimeUs = info.presentationTimeUs;
                    // One decoded PCM buffer may be larger than an encoder input buffer, so it is
                    // split across as many inputs as needed.
                    while (pcm.hasRemaining()) {
                        int in = dequeueEncoderInput();
                        ByteBuffer buffer = encoder.getInputBuffer(in);
                        int chunk = Math.min(buffer.remaining(), pcm.remaining());
                        // A slice limited to chunk keeps put from copying more than the encoder
                        // buffer holds; the slice has its own position, so pcm is advanced by
                        // hand.
                        ByteBuffer slice = pcm.slice();
                        slice.limit(chunk);
                        buffer.put(slice);
                        pcm.position(pcm.position() + chunk);
                        encoder.queueInputBuffer(in, 0, chunk, presentationTimeUs, 0);
                        // Each chunk is stamped where the previous one ended; e.g. 4096 bytes at
                        // 176400 bytes per second add 4096000000 / 176400 = 23219 microseconds.
                        presentationTimeUs += chunk * 1000000L / pcmBytesPerSecond;
                    }
                }
                decoder.releaseOutputBuffer(out, false);
                if (end) {
                    // An empty end-of-stream input, stamped with the last decoder timestamp, ends
                    // the encoder's stream after this buffer's own data was queued.
                    encoder.queueInputBuffer(dequeueEncoderInput(), 0, 0, info.presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    decoderDone = true;
                }
            }
            drainEncoder();
        }

        private int dequeueEncoderInput() {
            int in;
            // The encoder may hold every input buffer until its output is taken, so it is drained
            // between tries; without that this wait could never end.
            while ((in = encoder.dequeueInputBuffer(TIMEOUT_USEC)) < 0) {
                drainEncoder();
            }
            return in;
        }

        private void drainEncoder() {
            // A separate BufferInfo keeps the decoder's info intact: this runs inside the decoder
            // loop through dequeueEncoderInput, and step reads info afterwards.
            MediaCodec.BufferInfo encoded = new MediaCodec.BufferInfo();
            while (!encoderDone) {
                int out = encoder.dequeueOutputBuffer(encoded, 0);
                if (out == MediaCodec.INFO_TRY_AGAIN_LATER) return;
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    outputFormat = encoder.getOutputFormat();
                    onTrackFormat();
                } else if (out >= 0) {
                    ByteBuffer data = encoder.getOutputBuffer(out);
                    // Codec-config buffers are skipped because the muxer takes that data from the
                    // format given to addTrack; empty buffers are skipped too.
                    if ((encoded.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && encoded.size > 0) {
                        data.position(encoded.offset);
                        data.limit(encoded.offset + encoded.size);
                        if (muxerStarted) {
                            muxer.writeSampleData(muxerTrack, data, encoded);
                        } else {
                            pending.add(new Sample(data, encoded));
                        }
                    }
                    encoder.releaseOutputBuffer(out, false);
                    encoderDone = (encoded.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
        }

        /**
         * Writes the decoded frame, turned by the source's rotation and scaled to the encoder's
         * size (nearest pixel), into the encoder's input image.
         */
        private void copyUpright(Image src, Image dst) {
            Rect crop = src.getCropRect();
            // For 90 and 270 the width and height swap in the upright picture; e.g. a 1920x1080
            // crop rotated by 90 becomes 1080 wide and 1920 tall.
            boolean sideways = rotation == 90 || rotation == 270;
            int uprightWidth = sideways ? crop.height() : crop.width();
            int uprightHeight = sideways ? crop.width() : crop.height();
            for (int plane = 0; plane < 3; plane++) {
                int shift = plane == 0 ? 0 : 1; // chroma planes are half size both ways
                Image.Plane from = src.getPlanes()[plane];
                Image.Plane to = dst.getPlanes()[plane];
                ByteBuffer fromBuffer = from.getBuffer();
                ByteBuffer toBuffer = to.getBuffer();
                int w = dst.getWidth() >> shift;
                int h = dst.getHeight() >> shift;
                for (int y = 0; y < h; y++) {
                    // Chroma rows are doubled back to the luma grid before scaling, and the long
                    // keeps the product from overflowing int. E.g. with an upright height of 1920
                    // and a destination height of 1280, luma row 640 maps to 960.
                    int uy = (int) ((long) (y << shift) * uprightHeight / dst.getHeight());
                    for (int x = 0; x < w; x++) {
                        int ux = (int) ((long) (x << shift) * uprightWidth / dst.getWidth());
                        int sx, sy;
                        switch (rotation) {
                            // E.g. with a 1920x1080 crop, output pixel (0, 0) reads source (0,
                            // 1079).
                            case 90: sx = uy; sy = crop.height() - 1 - ux; break;
                            case 180: sx = crop.width() - 1 - ux; sy = crop.height() - 1 - uy; break;
                            case 270: sx = crop.width() - 1 - uy; sy = ux; break;
                            default: sx = ux; sy = uy; break;
                        }
                        // The crop offset is added in luma units, then shifted down to the chroma
                        // plane's half-size grid.
                        sx = (crop.left + sx) >> shift;
                        sy = (crop.top + sy) >> shift;
                        // Row and pixel strides make the same indexing work for planar and
                        // interleaved chroma layouts; absolute get and put leave the buffers'
                        // positions unchanged.
                        toBuffer.put(y * to.getRowStride() + x * to.getPixelStride(),
                                fromBuffer.get(sy * from.getRowStride() + sx * from.getPixelStride()));
                    }
                }
            }
        }

        void release() {
            extractor.release();
            if (decoder != null) decoder.release();
            if (encoder != null) encoder.release();
        }
    }
}
