package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.MediaFormat;

import cn.drasano.videooverlay.ClipInfo;
import cn.drasano.videooverlay.PcmSamples;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** The export's narration mix: ducking and clamping rules, decode to 48 kHz stereo, AAC muxing. */
@RunWith(RobolectricTestRunner.class)
public class NarrationMixTest {

    static short[] stereo(int frames, int value) {
        short[] s = new short[frames * 2];
        Arrays.fill(s, (short) value);
        return s;
    }

    static byte[] bytes(short[] samples) {
        ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.nativeOrder());
        for (short s : samples) b.putShort(s);
        return b.array();
    }

    /** Registers a raw 16-bit PCM audio track for path with Robolectric's extractor (the fake decoder copies it). */
    static void audioTrack(String path, int rate, int channels, short[] samples) {
        MediaFormat f = MediaFormat.createAudioFormat("audio/raw", rate, channels);
        f.setLong(MediaFormat.KEY_DURATION, samples.length / channels * 1_000_000L / rate);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), f, bytes(samples));
    }

    @Test
    public void mixDucksAroundTheNarrationAndClampsTheSum() {
        // 10000 frames of base, a 1000-frame narration at 0.1 s (frame 4800)
        PcmSamples base = new PcmSamples(stereo(10000, 30000));
        AppUtils.mixNarrationInto(base, new PcmSamples(stereo(1000, 20000)), 0.1);
        short[] b = base.samples;
        assertEquals(30000, b[2 * 2399]);          // before the 2400-frame lead-in
        assertEquals(21000, b[2 * 2400]);          // ducked to 0.7
        assertEquals(32767, b[2 * 4800]);          // 21000 + 20000 clamps
        assertEquals(32767, b[2 * 5799 + 1]);
        assertEquals(21000, b[2 * 5800]);          // after the narration, still ducked
        assertEquals(21000, b[2 * 8199]);
        assertEquals(30000, b[2 * 8200]);          // 2400 frames after it ends

        // a chunk that starts 0.01 s (480 frames) into a narration gets the narration's tail
        PcmSamples chunk = new PcmSamples(stereo(3000, -30000));
        AppUtils.mixNarrationChunk(chunk, new PcmSamples(stereo(1000, -20000)), -0.01);
        assertEquals(-32768, chunk.samples[0]);
        assertEquals(-32768, chunk.samples[2 * 519]);
        assertEquals(-21000, chunk.samples[2 * 520]);
        assertEquals(-21000, chunk.samples[2 * 2919]);
        assertEquals(-30000, chunk.samples[2 * 2920]);
    }

    @Test
    public void decodesMonoAt24kHzToStereoAt48kHz() throws Exception {
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mono.m4a").getPath();
        audioTrack(path, 24000, 1, new short[]{1000, 2000, 3000, 4000});
        PcmSamples pcm = AppUtils.decodeAudioPcm(RuntimeEnvironment.getApplication(), "file://" + path, 0, Long.MAX_VALUE);
        // each frame doubled to both channels, then linear steps of half a source frame; the
        // last source frame has no successor and is repeated
        assertArrayEquals(new short[]{1000, 1000, 1500, 1500, 2000, 2000, 2500, 2500, 3000, 3000, 3500, 3500,
                4000, 4000, 4000, 4000}, pcm.samples);
    }

    @Test
    public void decodingFromALaterStartSkipsTheSamplesBeforeIt() throws Exception {
        // The seek lands on the first sample (time 0), many samples before the 0.5 s start.
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "long.m4a").getPath();
        audioTrack(path, 48000, 2, stereo(48000, 1000));
        ExecutorService decoding = Executors.newSingleThreadExecutor();
        Future<PcmSamples> pcm = decoding.submit(() ->
                AppUtils.decodeAudioPcm(RuntimeEnvironment.getApplication(), "file://" + path, 500_000, 100_000));
        assertEquals(0, pcm.get(30, TimeUnit.SECONDS).samples.length);
        decoding.shutdown();
    }

    @Test
    public void mixesClipsIntoTheSourceAudioAndMuxesIt() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File dir = ctx.getCacheDir();
        String video = new File(dir, "ride.mp4").getPath();
        audioTrack(video, 48000, 2, stereo(9600, 1000));
        File clip = new File(dir, "narr_000.mp3");
        Files.write(clip.toPath(), new byte[]{1});
        audioTrack(clip.getPath(), 48000, 1, stereo(480, 5000));
        // a clip whose file is missing is reported and left out; the others are still mixed
        List<ClipInfo> clips = Arrays.asList(new ClipInfo(clip, 0.05, 0.02, "Brake", "coach"),
                new ClipInfo(new File(dir, "narr_001.mp3"), 0.1, 0.02, "Turn in", "coach"));
        // the AAC encoder is a pass-through with room for the 4096-byte input chunks
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        File out = new File(dir, "mix.mp4");
        AppUtils.mixAndEncodeToFile(ctx, "file://" + video, clips, out, 0, 200_000);

        short[] expected = stereo(9600, 1000);
        AppUtils.mixNarrationInto(new PcmSamples(expected), new PcmSamples(stereo(960, 5000)), 0.05);
        assertEquals(700, expected[0]);
        assertEquals(5700, expected[2 * 2400]);
        assertArrayEquals(bytes(expected), Files.readAllBytes(out.toPath()));
    }
}
