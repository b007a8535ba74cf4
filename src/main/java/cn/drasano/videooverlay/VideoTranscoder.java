/*
 * Burns a telemetry overlay into a video clip and writes the result as an MP4 file. The transcode
 * method decodes the first video track onto the compositor's surface. For each decoded frame it
 * calls renderOverlay, which reads the timeline, lap analysis and minimap and returns a bitmap;
 * the compositor draws the frame and that bitmap onto the AVC encoder's input surface, and the
 * encoder's output goes into a MediaMuxer. Once the video reaches end of stream, audio is copied
 * into the muxer, either from the source file or from a file pre-mixed with narration clips.
 * Static fields carry state from one frame to the next and are shared by every caller in the
 * process, so resetState clears them at the start of each transcode.
 */
package cn.drasano.videooverlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Surface;
import android.widget.ProgressBar;

import androidx.core.content.res.ResourcesCompat;
import app.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static members, so the class is used through VideoTranscoder.renderOverlay,
 * resetState and transcode and is never instantiated.
 */
public abstract class VideoTranscoder {

    /** Per "lap_sector" key: whether that sector was rated best on the previous frame. */
    public static final HashMap sectorBestFlags = new HashMap<>();
    /**
     * Minimap position projected on the most recent frame that had one. Frames with no position
     * reuse it. It stays NaN until the first projection.
     */
    public static float lastProjX = Float.NaN;
    public static float lastProjY = Float.NaN;
    /** Video time at which the sector pills switch over to a newly started lap; 0 when nothing is pending. */
    public static double lapSwitchAtS = 0.0d;
    /**
     * Lap whose sector times the pills show. The value -1 means no lap has been chosen yet, and
     * resetState restores it.
     */
    public static int activeLap = -1;
    /** Per "lap_sector" key: video time at which the best-sector flash started. */
    public static final HashMap sectorFlashStarts = new HashMap<>();
    /**
     * Number of lap rows built for the last rendered frame, capped at 6. It is volatile so threads
     * other than the encoding thread can read it.
     */
    public static volatile int rowCount = 0;
    /**
     * Text of the last audio-narration problem during transcode, such as a mixing failure or a
     * source with no audio track. It is set to null before each audio step.
     */
    public static volatile String lastError = null;

    /**
     * Works out one frame's telemetry values and passes them to renderer.renderFrame. The values
     * are speed, lap, lap time, delta, lap rows, minimap point, sector pills, banner and G forces.
     * Session time is video time plus syncOffsetS; for example 10 s with a 2.5 s offset gives 12.5
     * s. The function also updates the static per-frame state and the renderer's marker and
     * session fields.
     */
    public static Bitmap renderOverlay(OverlayRenderer renderer, OverlayTimeline timeline, MiniMapData minimap, AnalysisData analysis, double videoTimeS, double syncOffsetS) {
        double sessionTimeS = videoTimeS + syncOffsetS;
        // the timeline is queried at the shifted time only when it carries no offset of its own
        double queryTimeS;
        if (timeline != null && Math.abs(timeline.syncOffset) < 1.0E-6d) {
            queryTimeS = sessionTimeS;
        } else {
            queryTimeS = videoTimeS;
        }
        int curSectorId;
        float speedKmh;
        int lapNum;
        double lapTime;
        double deltaToBest;
        float progress;
        float lonG;
        float latG;
        float px;
        float py;
        // Every per-sample value below is read at index base, the sample findIndex picks for
        // queryTimeS.
        if (timeline != null && timeline.times.length > 0) {
            int base = timeline.findIndex(queryTimeS);
            speedKmh = timeline.speedAt(queryTimeS);
            lapNum = timeline.laps[base];
            // A lap number of zero or below becomes 0, which turns off the analysis lookups that
            // need lapNum > 0.
            if (lapNum <= 0) {
                lapNum = 0;
            }
            curSectorId = timeline.sectors[base];
            deltaToBest = Float.isNaN(timeline.deltaToBest[base]) ? Double.NaN : (double) timeline.deltaToBest[base];
            progress = timeline.progress[base];
            if (!Float.isNaN(timeline.lonG[base])) {
                lonG = timeline.lonG[base];
            } else if (base > 0) {
                float v1 = timeline.speeds[base] / 3.6f;
                float v0 = timeline.speeds[base - 1] / 3.6f;
                double dt = timeline.times[base] - timeline.times[base - 1];
                lonG = dt > 0.01d ? (float) ((v1 - v0) / dt / 9.8d) : 0.0f;
            } else {
                lonG = 0.0f;
            }
            latG = !Float.isNaN(timeline.latG[base]) ? timeline.latG[base] : 0.0f;
            lapTime = -1.0d;
            if (analysis != null && lapNum > 0) {
                AnalysisData.LapInfo wgLap = analysis.findLap(lapNum);
                if (wgLap != null && wgLap.startTS > 0.0d) {
                    // When the lap's duration is known and progress is in (0, 1.5], lap time is
                    // progress times that duration; for example 0.5 of a 60 s lap is 30 s.
                    // Otherwise it is session time minus the lap's start.
                    lapTime = wgLap.lapTimeS > 0.0d && progress > 0.0f && progress <= 1.5f ? progress * wgLap.lapTimeS : sessionTimeS - wgLap.startTS;
                    // The NaN-safe negated comparisons reject negative or NaN times and anything
                    // past the lap duration plus 5 s, or past 600 s when the duration is unknown.
                    // The result -1 then triggers the timeline fallback.
                    if (!(lapTime >= 0.0d) || !(lapTime <= (wgLap.lapTimeS > 0.0d ? wgLap.lapTimeS + 5.0d : 600.0d))) {
                        lapTime = -1.0d;
                    }
                }
            }
            // Fallback lap time: walk back through the contiguous run of samples with the same lap
            // number to the run's first sample, then measure elapsed query time from it. Only
            // values from 0 to 600 s are accepted, so lapTime can stay at -1.
            if (lapTime < 0.0d) {
                int lap = timeline.laps[base];
                double lapStartS = -1.0d;
                if (lap > 0) {
                    int s = base;
                    while (s > 0 && timeline.laps[s - 1] == lap) {
                        s--;
                    }
                    if (timeline.laps[s] == lap) {
                        lapStartS = timeline.times[s];
                    }
                }
                if (lapStartS >= 0.0d) {
                    double elapsed = queryTimeS - lapStartS;
                    if (elapsed >= 0.0d && elapsed <= 600.0d) {
                        lapTime = elapsed;
                    }
                }
            }
            float wx = timeline.curX[base];
            float wy = timeline.curY[base];
            if (Float.isNaN(wx) || Float.isNaN(wy)) {
                // borrow the nearest sample with a position, looking up to 100 samples each way
                int N = timeline.times.length;
                int bestA = Integer.MAX_VALUE;
                int bestAIdx = -1;
                // The backward search stops at the nearest earlier sample with a position. The
                // forward search replaces it only when strictly closer. For example, an earlier
                // sample 3 back and a later one 2 ahead picks the later one, while 3 and 3 keeps
                // the earlier one.
                for (int k = 1; k <= 100; k++) {
                    int p = base - k;
                    if (p >= 0 && !Float.isNaN(timeline.curX[p])) {
                        bestA = k;
                        bestAIdx = p;
                        break;
                    }
                }
                for (int k = 1; k <= 100; k++) {
                    int p2 = base + k;
                    if (p2 < N && !Float.isNaN(timeline.curX[p2])) {
                        if (k < bestA) {
                            bestAIdx = p2;
                        }
                        break;
                    }
                }
                if (bestAIdx >= 0) {
                    wx = timeline.curX[bestAIdx];
                    wy = timeline.curY[bestAIdx];
                }
            }
            // A fresh projection is cached in lastProjX/lastProjY for later frames. With neither a
            // projection nor a cache, the point is (-1, -1).
            if (!Float.isNaN(wx) && minimap != null && minimap.hasProj) {
                float[] pt = minimap.projectXY(wx, wy);
                px = pt[0];
                py = pt[1];
                lastProjX = px;
                lastProjY = py;
            } else if (!Float.isNaN(lastProjX)) {
                px = lastProjX;
                py = lastProjY;
            } else {
                py = -1.0f;
                px = -1.0f;
            }
            float sx = Float.NaN;
            float sy = Float.NaN;
            // The ghostX/ghostY marker is projected only when the sample has one and the minimap
            // can project. Otherwise the renderer gets NaN and no marker position.
            if (!Float.isNaN(timeline.ghostX[base]) && minimap != null && minimap.hasProj) {
                float[] pt2 = minimap.projectXY(timeline.ghostX[base], timeline.ghostY[base]);
                sx = pt2[0];
                sy = pt2[1];
            }
            renderer.markerX = sx;
            renderer.markerY = sy;
            String state = null;
            // State codes 0, 1 and 2 map to names. Any other code leaves the session state null.
            switch (timeline.states[base]) {
                case 0:
                    state = "racing";
                    break;
                case 1:
                    state = "non_racing";
                    break;
                case 2:
                    state = "between_laps";
                    break;
            }
            String label = null;
            // The label is the analysis lap's phase text. It stays null for lap 0 or a lap that
            // analysis cannot find.
            if (analysis != null && lapNum > 0) {
                AnalysisData.LapInfo wgLapForLabel = analysis.findLap(lapNum);
                if (wgLapForLabel != null) {
                    label = wgLapForLabel.phase;
                }
            }
            renderer.sessionState = state;
            renderer.sessionLabel = label;
        } else {
            // no timeline: animated demo values
            double t = videoTimeS;
            speedKmh = (float) (40.0d + (Math.sin((6.283185307179586d * t) / 5.0d) * 30.0d));
            int completedLaps = (int) (t / 30.0d);
            lapNum = completedLaps + 1;
            deltaToBest = Math.sin((6.283185307179586d * t) / 7.0d) * 0.3d;
            curSectorId = (int) ((t / 3.33d) % 3.0d);
            float[] simPos = MiniMapData.queryYouAt(t);
            px = simPos[0];
            py = simPos[1];
            renderer.markerX = Float.NaN;
            renderer.markerY = Float.NaN;
            renderer.sessionState = null;
            renderer.sessionLabel = null;
            lapTime = t - completedLaps * 30.0d;
            latG = 0.0f;
            progress = -1.0f;
            lonG = 0.0f;
        }
        // The frame counts as "in best sector" only when delta is at most 0.001 s and the state
        // code at the query time is 0. Without a timeline it is always false.
        boolean inBestSector = !Double.isNaN(deltaToBest) && deltaToBest <= 0.001d && timeline != null && timeline.times.length > 0 && timeline.states[timeline.findIndex(queryTimeS)] == 0;
        double bannerBestLapS = Double.POSITIVE_INFINITY;
        LapRow[] rows;
        if (analysis != null && analysis.laps.length > 0) {
            Map sectorBests = timeline != null ? timeline.sectorBests : null;
            ArrayList<LapRow> rowList = new ArrayList<>();
            double bgFastestLap = Double.POSITIVE_INFINITY;
            int fastestLapIdx = -1;
            for (AnalysisData.LapInfo wgLapForScan : analysis.laps) {
                // The strict < means that, among valid laps finished by session time with equal
                // times, the earliest keeps the fastest mark.
                if (wgLapForScan.isValid && wgLapForScan.lapTimeS > 0.0d && wgLapForScan.endTS > 0.0d && wgLapForScan.endTS <= sessionTimeS && wgLapForScan.lapTimeS < bgFastestLap) {
                    bgFastestLap = wgLapForScan.lapTimeS;
                    fastestLapIdx = wgLapForScan.index;
                }
            }
            for (AnalysisData.LapInfo wgLapForRow : analysis.laps) {
                // A lap is completed once its end time has passed and started while it is under
                // way. Row state 3 marks the running lap, 2 the fastest completed lap and 1 any
                // other completed lap. Only completed laps get sector dots, and the running lap's
                // time is -1.
                boolean hasCompleted = wgLapForRow.endTS > 0.0d && wgLapForRow.endTS <= sessionTimeS;
                boolean hasStarted = !hasCompleted && wgLapForRow.startTS > 0.0d && wgLapForRow.startTS <= sessionTimeS;
                if (hasCompleted || hasStarted) {
                    int state = hasStarted ? 3 : fastestLapIdx == wgLapForRow.index ? 2 : 1;
                    int[] sectorDots = null;
                    if (!hasStarted && analysis.sectors.length > 0) {
                        sectorDots = new int[analysis.sectors.length];
                        for (int s = 0; s < analysis.sectors.length; s++) {
                            sectorDots[s] = analysis.sectorDotColorForLap(s, wgLapForRow.index, sectorBests);
                        }
                    }
                    rowList.add(new LapRow(wgLapForRow.index, hasStarted ? -1.0d : wgLapForRow.lapTimeS, state, sectorDots));
                }
            }
            int total = rowList.size();
            // Only the newest six rows are kept; for example nine rows keep laps from indices 3 to
            // 8.
            if (total > 6) {
                rowList = new ArrayList<>(rowList.subList(total - 6, total));
            }
            rows = rowList.toArray(new LapRow[0]);
        } else {
            int lapClamp = lapNum;
            // Demo rows. The last, running row's lap number is at least 6 so it always follows the
            // five sample laps.
            rows = new LapRow[]{new LapRow(1, 30.45d, 1, new int[]{2, 3, 2}), new LapRow(2, 30.82d, 0, new int[]{3, 2, 3}), new LapRow(3, 29.91d, 2, new int[]{1, 1, 2}), new LapRow(4, 30.12d, 1, new int[]{2, 2, 3}), new LapRow(5, 30.68d, 0, new int[]{3, 3, 2}), new LapRow(Math.max(lapClamp, 6), -1.0d, 3, null)};
        }
        // rowCount records how many rows were built for this frame, capped at 6.
        rowCount = Math.min(rows != null ? rows.length : 0, 6);
        SectorPill[] sectors;
        if (analysis != null && analysis.sectors.length > 0) {
            Map bestSec = null;
            if (timeline != null) {
                bestSec = timeline.sectorBests;
            }
            HashMap flashStartMap = sectorFlashStarts;
            sectors = new SectorPill[analysis.sectors.length];
            int resolvedActiveLap = activeLap;
            // keep showing the finished lap's sectors for 4 s after a new lap starts
            if (lapNum > 0) {
                if (resolvedActiveLap != -1) {
                    if (lapNum == resolvedActiveLap) {
                        lapSwitchAtS = 0.0d;
                    } else {
                        // The switch deadline is set once per change, in video time. For example,
                        // with lap 3 active and lap 4 starting at 100 s, frames until 104 s still
                        // show lap 3, and from 104 s they show lap 4. The value 0 is the "nothing
                        // pending" marker.
                        if (lapSwitchAtS == 0.0d) {
                            lapSwitchAtS = videoTimeS + 4.0d;
                        }
                        if (videoTimeS >= lapSwitchAtS) {
                            lapSwitchAtS = 0.0d;
                            resolvedActiveLap = lapNum;
                        }
                    }
                } else {
                    resolvedActiveLap = lapNum;
                }
            }
            activeLap = resolvedActiveLap;
            // While locked, every pill shows the held lap's time and no pill is marked as in
            // progress.
            boolean lockSectorsToPreviousLap = resolvedActiveLap != -1 && resolvedActiveLap != lapNum;
            for (int s = 0; s < analysis.sectors.length; s++) {
                AnalysisData.SectorInfo sec = analysis.sectors[s];
                // The sector the car is in shows as in progress (style 4) with no time.
                if (!lockSectorsToPreviousLap && s == curSectorId) {
                    sectors[s] = new SectorPill(sec.id, "--:--", 4);
                } else if (lockSectorsToPreviousLap || (progress >= 0.0f && progress >= sec.toPct)) {
                    AnalysisData.SectorPerLap spl = analysis.findSectorLap(s, resolvedActiveLap);
                    if (spl != null && !Double.isNaN(spl.timeS)) {
                        Double timeBest = bestSec != null ? (Double) bestSec.get(sec.id) : null;
                        int perf = AnalysisData.classifySectorPerf(spl.timeS, spl.deltaToBestS, timeBest);
                        // Performance 1 and 2 are kept, and any other classification is drawn as
                        // style 3.
                        int pillPerf = perf == 1 ? 1 : perf == 2 ? 2 : 3;
                        String cacheKey = resolvedActiveLap + "_" + sec.id;
                        boolean isBest = pillPerf == 1;
                        // A flash starts when a pill turns best after not being best on the
                        // previous frame. Keys include the lap, so each lap's sectors flash on
                        // their own. Alpha ramps from 0 to 1 over 3 s, so 1.5 s after the start
                        // gives 0.5; outside that window it is NaN.
                        boolean wasBest = Boolean.TRUE.equals(sectorBestFlags.get(cacheKey));
                        if (isBest && !wasBest) {
                            flashStartMap.put(cacheKey, Double.valueOf(videoTimeS));
                        }
                        sectorBestFlags.put(cacheKey, Boolean.valueOf(isBest));
                        Double startObj = (Double) flashStartMap.get(cacheKey);
                        float flashAlpha = Float.NaN;
                        if (startObj != null) {
                            double dur = videoTimeS - startObj.doubleValue();
                            if (dur >= 0.0d && dur <= 3.0d) {
                                flashAlpha = (float) (dur / 3.0d);
                            }
                        }
                        // Locale.US keeps the decimal point as "." whatever the device locale.
                        sectors[s] = new SectorPill(sec.id, String.format(Locale.US, "%.2f", Double.valueOf(spl.timeS)), pillPerf, flashAlpha);
                    } else {
                        sectors[s] = new SectorPill(sec.id, "--:--", 0);
                    }
                } else {
                    sectors[s] = new SectorPill(sec.id, "--:--", 0);
                }
            }
        } else {
            // Demo pills: passed sectors get fixed times, with S2 styled as 1 and the rest as 2.
            sectors = new SectorPill[3];
            for (int s2 = 0; s2 < 3; s2++) {
                String id = "S" + (s2 + 1);
                if (s2 == curSectorId) {
                    sectors[s2] = new SectorPill(id, "--:--", 4);
                } else if (curSectorId > s2) {
                    String[] fakeTimes = {"10.32", "9.81", "10.45"};
                    sectors[s2] = new SectorPill(id, fakeTimes[s2], s2 == 1 ? 1 : 2);
                } else {
                    sectors[s2] = new SectorPill(id, "--:--", 0);
                }
            }
        }
        BannerState banner = null;
        if (analysis != null && analysis.laps.length > 0) {
            int bannerLapIdx = -1;
            double fastestLapTime = 0.0d;
            double fastestLapEndTS = 0.0d;
            for (AnalysisData.LapInfo wgLapForBanner : analysis.laps) {
                // bannerBestLapS tracks the running best among valid laps finished by now. A banner
                // is only raised by a lap that set a new best and ended at most 4 s ago, so a
                // later, slower lap never shows it.
                if (wgLapForBanner.isValid && !(wgLapForBanner.lapTimeS <= 0.0d) && !(wgLapForBanner.endTS <= 0.0d) && !(wgLapForBanner.endTS > sessionTimeS) && wgLapForBanner.lapTimeS < bannerBestLapS) {
                    double age = sessionTimeS - wgLapForBanner.endTS;
                    if (age >= 0.0d && age <= 4.0d) {
                        bannerLapIdx = wgLapForBanner.index;
                        fastestLapTime = wgLapForBanner.lapTimeS;
                        bannerBestLapS = fastestLapTime;
                        fastestLapEndTS = wgLapForBanner.endTS;
                    } else {
                        bannerBestLapS = wgLapForBanner.lapTimeS;
                    }
                }
            }
            if (bannerLapIdx > 0) {
                // Banner alpha falls from 1 when the lap ends to 0 four seconds later; for example
                // 1 s after the end gives 0.75. A lap with index 0 or below never raises a banner.
                banner = new BannerState("🏁 FASTEST LAP", "L" + bannerLapIdx + " · " + String.format(Locale.US, "%.2fs", Double.valueOf(fastestLapTime)), 1, (float) (1.0d - ((sessionTimeS - fastestLapEndTS) / 4.0d)));
            }
        } else if (videoTimeS >= 3.0d && videoTimeS <= 7.0d) {
            // Demo banner, shown between 3 s and 7 s of video time.
            banner = new BannerState("🏁 FASTEST LAP", "L" + Math.max(lapNum - 1, 1) + " · --.--s", 1, (float) (1.0d - ((videoTimeS - 3.0d) / 4.0d)));
        }
        return renderer.renderFrame(speedKmh, lapNum, lapTime, deltaToBest, inBestSector, rows, px, py, sectors, banner, lonG, latG);
    }

    /**
     * Clears the state that renderOverlay carries between frames, so one export does not inherit
     * another's lap hold, flashes or cached minimap point. rowCount and lastError are not touched
     * here.
     */
    public static void resetState() {
        activeLap = -1;
        lapSwitchAtS = 0.0d;
        sectorBestFlags.clear();
        sectorFlashStarts.clear();
        lastProjX = Float.NaN;
        lastProjY = Float.NaN;
    }

    /**
     * Re-encodes the video from startTimeUs for at most maxDurationUs, drawing the overlay on
     * every frame, and writes an MP4 to outputFile. It returns realVideoDurationUs, the expected
     * output length. reviewProgress is updated every 30 frames, and setup or audio errors are
     * thrown after cleanup in finally.
     */
    public static long transcode(Context context, String videoUri, File outputFile, OverlayTimeline timeline, AnalysisData analysis, double syncOffsetS, long maxDurationUs, long startTimeUs, final ReviewProgress reviewProgress, ArrayList<ClipInfo> audioNarrations) throws IOException {
        resetState();
        MediaExtractor extractor = new MediaExtractor();
        ParcelFileDescriptor pfd = null;
        MediaCodec encoder = null, decoder = null;
        MediaMuxer muxer = null;
        ExportCompositor compositor = null;
        try {
            Uri uri = Uri.parse(videoUri);
            String scheme = uri.getScheme();
            // URIs with a non-file scheme, such as content URIs, are opened through the
            // ContentResolver. File URIs and scheme-less strings are read by path.
            if (scheme != null && !"file".equals(scheme)) {
                pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd == null) {
                    throw new IllegalStateException("openFileDescriptor 失败");
                }
                extractor.setDataSource(pfd.getFileDescriptor());
            } else {
                String path = uri.getPath();
                if (path == null) {
                    throw new IllegalArgumentException("file URI 无 path: " + videoUri);
                }
                extractor.setDataSource(path);
            }
            long videoDurationUs = 0;
            int videoTrackIndex = -1;
            MediaFormat videoFormat = null;
            int audioTrackIndex = -1;
            MediaFormat audioFormat = null;
            // The first video and the first audio track are used. durationUs is the largest
            // duration across all tracks, audio included.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat fmt = extractor.getTrackFormat(i);
                String mime = fmt.getString("mime");
                if (mime != null && mime.startsWith("video/") && videoTrackIndex < 0) {
                    videoTrackIndex = i;
                    videoFormat = fmt;
                } else if (mime != null && mime.startsWith("audio/") && audioTrackIndex < 0) {
                    audioTrackIndex = i;
                    audioFormat = fmt;
                }
                if (fmt.containsKey("durationUs")) {
                    videoDurationUs = Math.max(videoDurationUs, fmt.getLong("durationUs"));
                }
            }
            // The expected length is the file duration capped at maxDurationUs; for example a 120
            // s file with a 30 s limit gives 30 s. With no known duration it is maxDurationUs.
            // startTimeUs is not subtracted here.
            long realVideoDurationUs = Math.min(videoDurationUs > 0 ? videoDurationUs : Long.MAX_VALUE, maxDurationUs);
            if (videoTrackIndex < 0 || videoFormat == null) {
                throw new IllegalStateException("视频轨道未找到");
            }
            int videoWidth = videoFormat.getInteger("width");
            int videoHeight = videoFormat.getInteger("height");
            // The encoder falls back to 8 Mbit/s and 30 fps when the source format does not give
            // them.
            int bitRate = videoFormat.containsKey("bitrate") ? videoFormat.getInteger("bitrate") : 8000000;
            int videoFrameRate = videoFormat.containsKey("frame-rate") ? videoFormat.getInteger("frame-rate") : 30;
            Log.i("VideoTranscoder", "input: " + videoWidth + "x" + videoHeight + " bitrate=" + bitRate + " fps=" + videoFrameRate);
            // The AVC encoder takes surface input, so createInputSurface must come after configure
            // and before start, as MediaCodec requires.
            MediaFormat videoEncFormat = MediaFormat.createVideoFormat("video/avc", videoWidth, videoHeight);
            videoEncFormat.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            videoEncFormat.setInteger("bitrate", bitRate);
            videoEncFormat.setInteger("frame-rate", videoFrameRate);
            videoEncFormat.setInteger("i-frame-interval", 2);
            encoder = MediaCodec.createEncoderByType("video/avc");
            encoder.configure(videoEncFormat, (Surface) null, (MediaCrypto) null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            Surface encoderInputSurface = encoder.createInputSurface();
            compositor = new ExportCompositor();
            // The compositor's EGL output is bound to the encoder's input surface. The decoder is
            // later pointed at compositor.surface, so initEgl must run first.
            compositor.initEgl(encoderInputSurface);
            OverlayRenderer renderer = new OverlayRenderer(videoWidth, videoHeight);
            try {
                // The optional watermark title is read from preferences, and any failure here is
                // ignored.
                String wm = context.getSharedPreferences("video_overlay_shared", Context.MODE_PRIVATE).getString("brand_watermark", (String) null);
                if (wm != null) {
                    renderer.overlayTitle = wm.trim();
                }
            } catch (Throwable th3) {
            }
            try {
                // BROADCAST is the default and needs no setStyle call. Only CYBERPUNK and VINTAGE
                // change the style and fonts, and a missing CYBERPUNK font keeps the renderer's
                // own typeface.
                String savedTheme = context.getSharedPreferences("video_overlay_shared", Context.MODE_PRIVATE).getString("overlay_theme", "BROADCAST");
                if ("CYBERPUNK".equals(savedTheme)) {
                    try {
                        Typeface cyberpunkFont = ResourcesCompat.getFont(context, R.font.orbitron_black);
                        if (cyberpunkFont != null) {
                            renderer.customMonoTypeface = cyberpunkFont;
                        }
                    } catch (Throwable ignored) {
                    }
                    renderer.setStyle(OverlayStyle.CYBERPUNK);
                    Log.i("VideoTranscoder", "export theme: CYBERPUNK");
                } else if ("VINTAGE".equals(savedTheme)) {
                    OverlayRenderer.loadFonts(context, renderer);
                    renderer.setStyle(OverlayStyle.VINTAGE);
                    Log.i("VideoTranscoder", "export theme: VINTAGE");
                }
            } catch (Throwable e2) {
                Log.w("VideoTranscoder", "read theme prefs failed, using BROADCAST default", e2);
            }
            // overlay quad covers the whole frame, in GL clip coordinates
            float overlayOffset = 0;
            float videoW = videoWidth;
            compositor.overlayLeft = overlayOffset / videoW * 2.0f - 1.0f;
            compositor.overlayRight = videoW / videoW * 2.0f - 1.0f;
            float videoH = videoHeight;
            compositor.overlayTop = 1.0f - overlayOffset / videoH * 2.0f;
            compositor.overlayBottom = 1.0f - videoH / videoH * 2.0f;
            compositor.prepareOverlayVertices();
            // The minimap is built from the timeline and annotated with analysis when both exist.
            // Without a timeline a fake oval is used.
            MiniMapData minimap = timeline != null ? MiniMapData.fromOverlayEvents(timeline) : null;
            MiniMapData annotatedMinimap = minimap;
            if (annotatedMinimap != null && analysis != null) {
                annotatedMinimap = minimap.withAnalysisAnnotations(analysis);
            }
            MiniMapData finalMinimapData = annotatedMinimap != null ? annotatedMinimap : MiniMapData.makeFakeOval();
            renderer.setMiniMapData(finalMinimapData);
            decoder = MediaCodec.createDecoderByType(videoFormat.getString("mime"));
            // Decoded frames go to the compositor's surface rather than to output buffers, so they
            // reach the GL drawing through releaseOutputBuffer(…, true).
            decoder.configure(videoFormat, compositor.surface, (MediaCrypto) null, 0);
            encoder.start();
            decoder.start();
            extractor.selectTrack(videoTrackIndex);
            if (startTimeUs > 0) {
                // Seeking with mode 0 lands on a sync frame at or before the start, so earlier
                // frames get negative times; they are decoded but not rendered below.
                extractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                Log.i("VideoTranscoder", "seek video track to " + (((double) startTimeUs) / 1000000.0d) + "s (actual sample t=" + (((double) extractor.getSampleTime()) / 1000000.0d) + "s)");
            }
            lastError = null;
            File narratedAudioFile;
            // Narrations are pre-mixed with the source audio into a temporary file beside the
            // output, trimmed to the export range. The muxer then takes its audio format from that
            // file. If mixing fails, lastError is set, the file is deleted and the original audio
            // is copied instead.
            if (audioNarrations != null && !audioNarrations.isEmpty() && audioFormat != null) {
                narratedAudioFile = null;
                try {
                    narratedAudioFile = new File(outputFile.getParentFile(), "kt_mixaudio_" + System.currentTimeMillis() + ".mp4");
                    Log.i("VideoTranscoder", "Phase D: pre-mixing " + audioNarrations.size() + " narrations into audio (trim=" + startTimeUs + "+" + maxDurationUs + ") ...");
                    AppUtils.mixAndEncodeToFile(context, videoUri, audioNarrations, narratedAudioFile, startTimeUs, maxDurationUs);
                    MediaExtractor narrExt = new MediaExtractor();
                    narrExt.setDataSource(narratedAudioFile.getAbsolutePath());
                    for (int i2 = 0; i2 < narrExt.getTrackCount(); i2++) {
                        MediaFormat narrFmt = narrExt.getTrackFormat(i2);
                        String narrMime = narrFmt.getString("mime");
                        if (narrMime != null && narrMime.startsWith("audio/")) {
                            audioFormat = narrFmt;
                            break;
                        }
                    }
                    narrExt.release();
                    Log.i("VideoTranscoder", "audio mix done, using format from " + narratedAudioFile);
                } catch (Throwable mixError) {
                    String reason = mixError.getClass().getSimpleName() + ": " + (mixError.getMessage() != null ? mixError.getMessage() : "(no message)");
                    lastError = reason;
                    Log.e("VideoTranscoder", "AUDIO_MIX_FAILED → fallback stream-copy 原音 (无 narration). 原因: " + reason, mixError);
                    if (narratedAudioFile != null) {
                        narratedAudioFile.delete();
                        narratedAudioFile = null;
                    }
                }
            } else {
                if (audioNarrations != null && !audioNarrations.isEmpty() && audioFormat == null) {
                    lastError = "原视频无音频轨道, 无法合成 narration";
                    Log.w("VideoTranscoder", lastError);
                }
                narratedAudioFile = null;
            }
            // The audio track is added now. The video track is added when the encoder reports its
            // format, and the muxer starts only then, since MediaMuxer needs every track added
            // before start.
            muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int outputAudioTrack;
            if (audioFormat != null) {
                outputAudioTrack = muxer.addTrack(audioFormat);
            } else {
                outputAudioTrack = -1;
            }
            MediaCodec.BufferInfo decoderBufferInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo encoderBufferInfo = new MediaCodec.BufferInfo();
            int outputVideoTrack = -1;
            int frameIndex = 0;
            boolean encoderOutputEos = false;
            boolean muxerStarted = false;
            boolean decoderInputEos = false;
            boolean decoderOutputEos = false;
            // Each pass feeds the decoder, drains one decoder output and drains one encoder
            // output, each with a 10 ms timeout, until the encoder emits end of stream.
            while (!encoderOutputEos) {
                if (!decoderInputEos) {
                    int inputIndex = decoder.dequeueInputBuffer(10000);
                    if (inputIndex >= 0) {
                        int sampleSize = extractor.readSampleData(decoder.getInputBuffer(inputIndex), 0);
                        // Sample times are shifted so the export starts at 0. Input ends at the
                        // first sample past maxDurationUs or at the end of data; for example, with
                        // a 5 s start and a 10 s limit, a sample at 15.03 s becomes 10.03 s and
                        // sends end of stream.
                        long sampleTime = extractor.getSampleTime() - startTimeUs;
                        if (sampleSize >= 0 && sampleTime <= maxDurationUs) {
                            decoder.queueInputBuffer(inputIndex, 0, sampleSize, sampleTime, 0);
                            extractor.advance();
                        } else {
                            decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            decoderInputEos = true;
                        }
                    }
                }
                if (!decoderOutputEos) {
                    int outIndex = decoder.dequeueOutputBuffer(decoderBufferInfo, 10000);
                    if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        Log.d("VideoTranscoder", "decoder output format: " + decoder.getOutputFormat());
                    } else if (outIndex >= 0) {
                        // Only buffers with data from the start on are rendered to the surface and
                        // overlaid.
                        boolean doRender = decoderBufferInfo.size > 0 && decoderBufferInfo.presentationTimeUs >= 0;
                        decoder.releaseOutputBuffer(outIndex, doRender);
                        if (doRender) {
                            // Overlay and caption lookups use the absolute source time, the
                            // shifted time plus startTimeUs.
                            double tSecAbs = ((double) startTimeUs) / 1000000.0d + ((double) decoderBufferInfo.presentationTimeUs) / 1000000.0d;
                            String driverCaptionText = null;
                            String driverCaptionRole = "coach";
                            if (audioNarrations != null) {
                                for (ClipInfo clip : audioNarrations) {
                                    // A caption shows from endS × 0.25 before startS until startS
                                    // + endS, with endS used as a length. For example startS 20
                                    // and endS 4 show the caption from 19 s to 24 s. The first
                                    // matching clip with a non-empty label wins.
                                    if (tSecAbs >= clip.startS - (clip.endS * 0.25d) && tSecAbs < clip.startS + clip.endS && !clip.label.isEmpty()) {
                                        driverCaptionText = clip.label;
                                        driverCaptionRole = clip.role;
                                        break;
                                    }
                                }
                            }
                            renderer.driverNote = driverCaptionText;
                            renderer.driverRole = driverCaptionRole;
                            if (frameIndex % 30 == 0) {
                                Log.i("VideoTranscoder", String.format(Locale.US, "frame %d tSecAbs=%.2f narr_count=%d caption=%s", new Object[]{Integer.valueOf(frameIndex), Double.valueOf(tSecAbs), Integer.valueOf(audioNarrations != null ? audioNarrations.size() : -1), driverCaptionText != null ? "\"" + driverCaptionText.substring(0, Math.min(20, driverCaptionText.length())) + "\"" : "null"}));
                            }
                            Bitmap frame = renderOverlay(renderer, timeline, finalMinimapData, analysis, tSecAbs, syncOffsetS);
                            // The microsecond presentation time is multiplied by 1000 to give
                            // nanoseconds for the frame timestamp.
                            compositor.drawFrame(decoderBufferInfo.presentationTimeUs * 1000, frame);
                            frameIndex++;
                            if (reviewProgress != null && frameIndex % 30 == 0) {
                                double encodedSec = ((double) decoderBufferInfo.presentationTimeUs) / 1000000.0d;
                                // Progress is the encoded time over the expected length, capped at
                                // 1; for example 15 s of 30 s gives 0.5.
                                double totalSec = realVideoDurationUs > 0 ? ((double) realVideoDurationUs) / 1000000.0d : 1.0d;
                                float pct = (float) Math.min(1.0d, encodedSec / totalSec);
                                // progress reporting must never break the export
                                try {
                                    VideoReviewActivity reviewActivity = reviewProgress.activity;
                                    ProgressBar bar = reviewProgress.bar;
                                    VideoReviewActivity.postEncodeProgress(encodedSec, totalSec, pct, reviewProgress.label, bar, reviewProgress.durationMs, reviewActivity);
                                } catch (Throwable ignored) {
                                }
                            }
                        }
                        // With surface input, end of stream reaches the encoder through
                        // signalEndOfInputStream instead of a queued buffer.
                        if ((decoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            encoder.signalEndOfInputStream();
                            decoderOutputEos = true;
                        }
                    }
                }
                int encoderOutIndex = encoder.dequeueOutputBuffer(encoderBufferInfo, 10000);
                // The format change arrives once, before real output. The muxer is started here,
                // and output that arrives before it starts is released without being written.
                if (encoderOutIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    outputVideoTrack = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                    Log.i("VideoTranscoder", "muxer started, video track=" + outputVideoTrack);
                    muxerStarted = true;
                } else if (encoderOutIndex >= 0) {
                    ByteBuffer outputBuffer = encoder.getOutputBuffer(encoderOutIndex);
                    if (encoderBufferInfo.size > 0 && muxerStarted && outputBuffer != null) {
                        ((Buffer) outputBuffer).position(encoderBufferInfo.offset);
                        ((Buffer) outputBuffer).limit(encoderBufferInfo.offset + encoderBufferInfo.size);
                        muxer.writeSampleData(outputVideoTrack, outputBuffer, encoderBufferInfo);
                    }
                    encoder.releaseOutputBuffer(encoderOutIndex, false);
                    if ((encoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        encoderOutputEos = true;
                    }
                }
            }
            Log.i("VideoTranscoder", "decode-encode done, frames=" + frameIndex);
            // Audio is copied only after all video is muxed, and only if the muxer started and an
            // audio track was added.
            if (audioFormat != null && muxerStarted && outputAudioTrack >= 0) {
                MediaExtractor audioExtractor;
                int audioTrack = audioTrackIndex;
                long audioOffsetUs = startTimeUs;
                try {
                    if (narratedAudioFile != null) {
                        audioExtractor = new MediaExtractor();
                        audioExtractor.setDataSource(narratedAudioFile.getAbsolutePath());
                        audioTrack = -1;
                        for (int a = 0; a < audioExtractor.getTrackCount(); a++) {
                            String nm = audioExtractor.getTrackFormat(a).getString("mime");
                            if (nm != null && nm.startsWith("audio/")) {
                                audioTrack = a;
                                break;
                            }
                        }
                        // the mixed file was already trimmed to the export range
                        audioOffsetUs = 0;
                    } else {
                        extractor.unselectTrack(videoTrackIndex);
                        audioExtractor = extractor;
                    }
                    if (audioTrack >= 0) {
                        audioExtractor.selectTrack(audioTrack);
                        if (audioOffsetUs > 0) {
                            audioExtractor.seekTo(audioOffsetUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        }
                        // 256 KiB holds one compressed sample per read, and the buffer is cleared
                        // before each read.
                        ByteBuffer buf = ByteBuffer.allocate(262144);
                        MediaCodec.BufferInfo aInfo = new MediaCodec.BufferInfo();
                        while (true) {
                            ((Buffer) buf).clear();
                            int sz = audioExtractor.readSampleData(buf, 0);
                            // Samples before the start are clamped to time 0, and copying stops at
                            // the end of data or past maxDurationUs.
                            long st = audioExtractor.getSampleTime() - audioOffsetUs;
                            if (sz < 0 || st > maxDurationUs) {
                                break;
                            }
                            aInfo.offset = 0;
                            aInfo.size = sz;
                            aInfo.presentationTimeUs = Math.max(0L, st);
                            aInfo.flags = audioExtractor.getSampleFlags();
                            muxer.writeSampleData(outputAudioTrack, buf, aInfo);
                            audioExtractor.advance();
                        }
                        Log.i("VideoTranscoder", narratedAudioFile != null ? "mixed audio muxed" : "original audio stream-copied");
                    }
                } catch (Throwable audioError) {
                    if (narratedAudioFile != null) {
                        try {
                            narratedAudioFile.delete();
                        } catch (Throwable ignored) {
                        }
                    }
                    throw audioError;
                }
                // Only a separate narration extractor is released here. The source extractor is
                // released in finally.
                if (audioExtractor != extractor) {
                    try {
                        audioExtractor.release();
                    } catch (Throwable ignored) {
                    }
                }
            }
            if (narratedAudioFile != null) {
                try {
                    narratedAudioFile.delete();
                } catch (Throwable ignored) {
                }
            }
            try {
                // A failing stop is logged and not rethrown, so transcode still returns normally.
                muxer.stop();
            } catch (Exception e3) {
                Log.w("VideoTranscoder", "muxer.stop", e3);
            }
            muxer.release();
            decoder.stop();
            decoder.release();
            encoder.stop();
            encoder.release();
            compositor.release();
            renderer.recycle();
            // The returned value is the expected length from the file duration and limit, not a
            // count of encoded frames.
            return realVideoDurationUs;
        } finally {
            // Runs on success and on failure, including the setup steps that throw. After a
            // failure the muxer, codecs and EGL renderer are released here; a second release
            // after success does nothing.
            try {
                extractor.release();
            } catch (Exception e4) {
            }
            try {
                if (muxer != null) muxer.release();
            } catch (Exception e6) {
            }
            if (decoder != null) decoder.release();
            if (encoder != null) encoder.release();
            if (compositor != null) compositor.release();
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (Exception e5) {
                }
            }
        }
    }
}
