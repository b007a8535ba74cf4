/*
 * Drives VideoTranscoder.transcode end to end against Robolectric's shadow extractor, codecs and
 * muxer, with tracks registered in ShadowMediaExtractor for a cache-dir path. ShadowSurfaceEncoder
 * is installed so the encoder gets an input surface and can reach its end of stream. One test
 * expects a source with only an audio track to fail with a fixed message. The other checks the
 * returned duration, output bytes equal to the source audio, the lastError entry for a missing
 * narration clip, and that no kt_mixaudio_ files remain in the cache.
 */
package cn.drasano.videooverlay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** The export: transcode under Robolectric's codecs, extractor and muxer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSurfaceEncoder.class)
public class TranscodeTest {

    static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }

    static void track(String path, MediaFormat format, long durationUs, byte[] data) {
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, data);
    }

    @Test
    public void exportWithoutVideoTrackFails() throws Exception {
        String path = file("audio_only.mp4").getPath();
        // A one-second audio-only source of 64 bytes.
        track(path, MediaFormat.createAudioFormat("audio/raw", 48000, 2), 1_000_000, new byte[64]);
        try {
            VideoTranscoder.transcode(RuntimeEnvironment.getApplication(), "file://" + path, file("out.mp4"),
                    null, null, 0, Long.MAX_VALUE, 0, null, null);
            fail();
        } catch (IllegalStateException e) {
            // The exact message thrown when no video track is found.
            assertEquals("视频轨道未找到", e.getMessage());
        }
    }

    @Test
    public void exportRunsToTheEndAndKeepsTheOriginalAudioWhenNarrationCannotBeMixed() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String path = file("ride.mp4").getPath();
        // no video samples: the decoder's end of stream reaches the encoder at once, so no frame
        // waits on the GL surface, which Robolectric never fills
        track(path, MediaFormat.createVideoFormat("video/avc", 320, 180), 5_000_000, new byte[0]);
        byte[] audio = new byte[4000];
        // Byte i holds i cast to byte, so the pattern repeats every 256 and the output can be
        // compared byte for byte.
        for (int i = 0; i < audio.length; i++) audio[i] = (byte) i;
        track(path, MediaFormat.createAudioFormat("audio/raw", 48000, 2), 4_000_000, audio);
        // the narration clip's file is missing: the mix fails, the export goes on with the source audio
        ArrayList<ClipInfo> clips = new ArrayList<>();
        // narr_000.mp3 is never created, so mixing this clip must fail.
        clips.add(new ClipInfo(file("narr_000.mp3"), 1.0, 2.0, "Brake later", "coach"));
        File out = file("export.mp4");

        long duration = VideoTranscoder.transcode(ctx, "file://" + path, out, null, null, 0, 3_000_000, 0, null, clips);

        // The returned duration matches the 3_000_000 µs argument, not the 5 s video or 4 s audio
        // track.
        assertEquals(3_000_000, duration);
        // The file is expected to hold exactly the source audio samples, passed through unchanged.
        assertArrayEquals(audio, Files.readAllBytes(out.toPath()));
        assertTrue(VideoTranscoder.lastError, VideoTranscoder.lastError.contains("narr_000.mp3: FILE_NOT_FOUND"));
        // No kt_mixaudio_ files may remain in the cache even though the mix failed.
        String[] left = ctx.getCacheDir().list((d, name) -> name.startsWith("kt_mixaudio_"));
        assertEquals(0, left.length);
    }
}
