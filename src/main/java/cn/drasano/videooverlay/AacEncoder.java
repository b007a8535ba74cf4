/*
 * Encodes interleaved 16-bit stereo PCM into AAC-LC and writes it to an MPEG-4 file. The
 * constructor configures and starts the encoder and creates the muxer. writeSamples feeds the
 * samples in chunks and, after each attempt to queue input, calls drainEncoder without waiting, to
 * move finished packets into the muxer. drainEncoder adds the track and starts the muxer only when
 * the encoder announces its output format, so packets produced before that are released without
 * being written. presentationTimeUs, trackIndex and muxerStarted carry state across calls.
 */
package cn.drasano.videooverlay;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 把 16-bit 交错立体声 PCM 编码为 AAC (48kHz, 128kbps) 并写入 MP4 容器.
 */
public final class AacEncoder {

    private static final String MIME = "audio/mp4a-latm";
    private static final int BITRATE = 128_000;
    private static final int SAMPLE_RATE = 48000;

    public final MediaCodec encoder;
    public final MediaMuxer muxer;
    public final int sampleRate = SAMPLE_RATE;
    public int trackIndex = -1;
    public boolean muxerStarted = false;
    /**
     * Running timestamp of the next input chunk; it persists between writeSamples calls so
     * successive batches continue one timeline.
     */
    public long presentationTimeUs = 0;
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /** 构造 + 准备输出到 outFile */
    public AacEncoder(File outFile) throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MIME, SAMPLE_RATE, 2);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
        format.setInteger("pcm-encoding", AudioFormat.ENCODING_PCM_16BIT);
        // Each chunk queued by writeSamples is at most 2048 shorts, or 4096 bytes, well under this
        // 16384-byte limit.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
        this.encoder = MediaCodec.createEncoderByType(MIME);
        this.encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        this.encoder.start();
        // The muxer is only started later, once the encoder reports its output format. If it
        // cannot be created, the started encoder is released before the error propagates.
        try {
            this.muxer = new MediaMuxer(outFile.getAbsolutePath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            this.encoder.release();
            throw e;
        }
    }

    /**
     * 把交错立体声 short[] PCM 分块喂给 encoder, 每轮之后把已编码数据写入 muxer.
     */
    public final void writeSamples(short[] samples) {
        final int chunkSize = 2048; // 立体声交错: 每声道 1024 帧
        int total = samples.length;
        int offset = 0;
        while (offset < total) {
            int inIdx = encoder.dequeueInputBuffer(10_000);
            if (inIdx >= 0) {
                ByteBuffer inBuf = encoder.getInputBuffer(inIdx);
                // If the codec hands back no buffer, the loop retries without advancing offset.
                if (inBuf == null) continue;
                inBuf.clear();
                int n = Math.min(chunkSize, total - offset);
                ByteBuffer bb = inBuf.order(ByteOrder.nativeOrder());
                // Each short takes two bytes, so the size queued below is n * 2.
                for (int i = 0; i < n; i++) bb.putShort(samples[offset + i]);
                // The chunk is stamped with the time before the clock advances; a full chunk of
                // 2048 shorts then adds 1024 * 1000000 / 48000 = 21333 microseconds after integer
                // division.
                long pts = presentationTimeUs;
                encoder.queueInputBuffer(inIdx, 0, n * 2, pts, 0);
                offset += n;
                // n 个 short = n/2 个立体声帧
                presentationTimeUs += (n / 2L * 1_000_000L / sampleRate);
            }

            // drain encoder → muxer
            drainEncoder(false);
        }
    }

    /** drain encoder 到 muxer — drainAll 时持续等待直到 EOS */
    public final void drainEncoder(boolean drainAll) {
        while (true) {
            // With drainAll each attempt waits up to 10 ms; otherwise it polls with no wait.
            int outIdx = encoder.dequeueOutputBuffer(bufferInfo, drainAll ? 10_000 : 0);
            if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // In non-blocking mode an empty output queue ends the drain; in drainAll mode it
                // keeps polling, and the loop returns only after releasing a buffer flagged
                // END_OF_STREAM.
                if (!drainAll) return;
                continue;
            }
            if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The track can be added only once the encoder reports its real output format, and
                // the muxer must be started before any writeSampleData call.
                trackIndex = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
                muxerStarted = true;
                continue;
            }
            // Other negative indexes, such as buffer-change notices, are skipped.
            if (outIdx < 0) continue;
            ByteBuffer outBuf = encoder.getOutputBuffer(outIdx);
            if (outBuf != null && bufferInfo.size > 0 && muxerStarted) {
                // Codec-config buffers are not written as samples, since the format passed to
                // addTrack already carries that configuration.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    // The buffer window is narrowed to the valid bytes that bufferInfo reports
                    // before writing.
                    outBuf.position(bufferInfo.offset).limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(trackIndex, outBuf, bufferInfo);
                }
            }
            // Every dequeued buffer is returned to the codec, whether or not it was written.
            encoder.releaseOutputBuffer(outIdx, false);
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
        }
    }
}
