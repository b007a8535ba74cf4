/*
 * Drives the session analysis screen. It loads an analysis file and an overlay timeline named by
 * intent extras, builds per-lap traces, and keeps a video player, a track map, a speed chart and a
 * drawn overlay following one playhead. A picked video is matched to the session on a background
 * thread, using GPS read from the file (DJI extractor first, then GoPro GPMF) or a manual offset
 * returned by VideoAlignActivity. A match clips playback, stores the association and recomputes
 * which laps the video covers. Three view modes share one ConstraintLayout: three-view (video,
 * map, chart), two-view (a wall-clock ticker replaces the video) and dual-video (the same file
 * plays in two players on two sector-aligned laps). setViewMode leaves the old mode before
 * entering the new one, and a Choreographer frame loop feeds playheads and overlays while playback
 * runs.
 */
package cn.drasano.videooverlay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Choreographer;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.ui.PlayerView;

import cn.drasano.videooverlay.match.DjiGpsExtractor;
import cn.drasano.videooverlay.match.GpmfGpsParser;
import cn.drasano.videooverlay.match.GpsSample;
import cn.drasano.videooverlay.match.MatchResult;
import cn.drasano.videooverlay.match.VideoSessionMatcher;
import cn.drasano.videooverlay.views.MapView;
import cn.drasano.videooverlay.views.SpeedChartView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.core.content.res.ResourcesCompat;
import app.util.AppUtils;

/**
 * The background video match hands its result back through runOnUiThread, so handleMatchResult and
 * the fields it changes are touched on the main thread like the rest of this class.
 */
public class AnalysisActivity extends AppCompatActivity {
    private static final String TAG = "AnalysisActivity";

    /**
     * Intent extra keys read in onCreate. When either the analysis path or the overlay path is
     * missing or fails to load, onCreate shows an error and returns before any player or listener
     * is set up.
     */
    public static final String EXTRA_OVERLAY_JSON_PATH = "videoOverlayJsonPath";
    public static final String EXTRA_ANALYSIS_JSON_PATH = "analysisJsonPath";
    public static final String EXTRA_SESSION_ID = "sessionId";
    public static final String EXTRA_SESSION_TITLE = "sessionTitle";
    /**
     * Seconds; a missing extra reads as 0, and enterNoVideoMode then substitutes the latest lap
     * end so the no-video seek bar has a range.
     */
    public static final String EXTRA_SESSION_DURATION_S = "sessionDurationS";
    public static final String EXTRA_SESSION_RECORDED_AT = "sessionRecordedAt";
    /**
     * Passed unchanged to the TileFetcher constructor together with the session id when satellite
     * tiles are enabled.
     */
    public static final String EXTRA_API_BASE = "apiBase";
    /** intent extra: "en" selects English strings */
    public static final String EXTRA_LANG = "lang";
    /** 本地化字串 */
    private LocalizedStrings strings;

    /**
     * One preferences file serves two uses here: the overlay_theme string read when a renderer is
     * built, and per-session keys under KEY_VIDEO_URI_PREFIX that clearToEmptyState removes.
     */
    private static final String PREFS_NAME = "video_overlay_shared";
    private static final String KEY_VIDEO_URI_PREFIX = "video_uri_";

    /** Laps that lie inside the overlay timeline (video time axis). */
    private List<LapTrace> lapTraces = new ArrayList<>();
    /** Every lap of the session, built from analysis json lap_traces[]; backs the lap spinner. */
    private List<LapTrace> allSessionLapTraces = new ArrayList<>();
    /** Absolute lap indices with at least 1 s of video coverage. */
    private Set<Integer> videoCoveredLapIdx = new HashSet<>();
    /** Playable video window in seconds; end <= 0 means unbounded. */
    private double videoWindowStartV = 0, videoWindowEndV = -1;

    private PlayerView playerView;
    private SurfaceView overlaySurface;
    private MapView mapView;
    private SpeedChartView chartView;
    private Spinner lapDropdown;
    private View emptyPickerOverlay;
    private Button pickVideoBtn;
    private TextView extractStatus;
    private TextView topBarTitle;

    /** 无视频模式 UI */
    private View noVideoPlayBar;
    private Button noVideoPlayBtn;
    private SeekBar noVideoSeekBar;
    private TextView noVideoTimeDisplay;
    private View noVideoCoverageOverlay;
    private TextView noCoverageDetail;

    private ExoPlayer player;
    private AnalysisData analysisData;
    private OverlayTimeline overlayTimeline;
    /**
     * Offset in seconds between session time and video time, used as video_t = session_t -
     * syncOffsetS. It starts from the timeline, is replaced by a stored association in onCreate,
     * and again by each applied match.
     */
    private double syncOffsetS = 0;
    private double sessionDurationS;

    private String sessionId;
    private String analysisJsonPath;
    private TileFetcher tileFetcher;

    private ActivityResultLauncher<Intent> filePickerLauncher;
    private ActivityResultLauncher<Intent> alignLauncher;
    /**
     * Video handed to VideoAlignActivity; the align callback reads and clears it first, so a later
     * result never reuses an earlier pick.
     */
    private Uri pendingAlignUri;

    /** Index into allSessionLapTraces of the lap shown in the spinner. */
    private int currentDropdownIdx = -1;
    /** Lap currently drawn by map and chart. */
    private LapTrace currentRenderLap = null;

    /**
     * True while a frame callback chain is posted; startFrameLoop checks it so at most one chain
     * runs, and the callback resets it when playback stops.
     */
    private boolean choreoRunning = false;
    /**
     * Read and written only through the static accessors at the bottom, for the chart drag
     * listener.
     */
    private boolean wasPlayingBeforeDrag = false;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private Uri currentVideoUri;
    private MediaItem currentMediaItem;
    /**
     * Set once a match result has been applied. It decides whether a new pick starts playing at
     * once or waits for verification, and whether a rejected or cancelled pick clears the player.
     */
    private boolean hasLastGoodVideo = false;
    private boolean noVideoMode = false;
    private boolean noVideoPlaying = false;
    /**
     * No-video clock in session seconds, advanced by the ticker and set by the seek bar, lap
     * selection and map taps.
     */
    private double noVideoCurrentTSec = 0;
    private long noVideoLastTickMs = 0;
    /**
     * Created on first play and reused, so removeCallbacks in exitNoVideoMode and onDestroy can
     * cancel the same instance.
     */
    private Runnable noVideoTickRunnable;

    private OverlayRenderer overlayRenderer;
    /**
     * Mini-map built once for the main renderer and reused by the dual renderer so both draw the
     * same track.
     */
    private MiniMapData cachedMiniMap;
    private Choreographer choreographer;
    /**
     * Each vsync runs tick and then re-posts itself only while playback runs: dualPlaying in dual
     * mode, the main player's isPlaying otherwise. Once that is false the chain ends and
     * choreoRunning is cleared so startFrameLoop can begin a new one.
     */
    private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            if (!choreoRunning) return;
            tick();
            boolean keepRunning = viewMode == ViewMode.DUAL_VIDEO
                    ? dualPlaying
                    : player != null && player.isPlaying();
            if (keepRunning) {
                choreographer.postFrameCallback(this);
            } else {
                choreoRunning = false;
            }
        }
    };

    private ViewMode viewMode = ViewMode.THREE_VIEW;

    private View videoContainer2;
    private View dualVideoBar;
    private View lapContextBar;
    private PlayerView playerView2;
    private ExoPlayer player2;
    private SurfaceView overlaySurface2;
    private TextView segTwoView, segThreeView, segDualVideo;

    // DUAL_VIDEO state
    private int dualRefLapAbs = -1;
    private int dualCmpLapAbs = -1;
    private LapTrace dualRefLap, dualCmpLap;
    /** Sector bounds on the reference lap, in metres. */
    private float dualRefStartD, dualRefEndD;
    /** Sector bounds on the comparison lap, as sample indices. */
    private int dualCmpSectStart, dualCmpSectEnd;
    /**
     * Search hint for nearestCmpIndex; the next search starts two samples before it, so matching
     * advances along the comparison lap instead of jumping to another part of the sector.
     */
    private int dualCmpLastMatch;
    private int dualSectorIdx = 0;
    /**
     * Dimension ratio string such as "1920:1080" for both dual containers; null forces a new probe
     * on the next dual entry.
     */
    private String dualVideoRatioStr;

    private View dualTopBar;
    private TextView segDualS1, segDualS2, segDualS3;
    private TextView dualRefLabel, dualCmpPick, dualDeltaText;
    private Button dualPlayBtn;
    private SeekBar dualSeekBar;
    private float[] dualCornerLocalP;  // detected corner positions in [0,1] within sector
    private int[] dualCornerNum;

    /**
     * Returns a spinner index: the session's best lap when it is in the list (with or without
     * video), else the first valid lap with video, else the first valid lap, else 0. Only an empty
     * list gives -1. Example: best lap 5 sitting at index 4 returns 4 even if lap 5 has no video.
     */
    private int pickDefaultLap() {
        if (allSessionLapTraces.isEmpty()) return -1;
        if (analysisData != null && analysisData.bestLapIndex1Based > 0) {
            for (int i = 0; i < allSessionLapTraces.size(); i++)
                if (allSessionLapTraces.get(i).absoluteLapIdx == analysisData.bestLapIndex1Based) return i;
        }
        for (int i = 0; i < allSessionLapTraces.size(); i++) {
            LapTrace t = allSessionLapTraces.get(i);
            if (t.isValid && videoCoveredLapIdx.contains(t.absoluteLapIdx)) return i;
        }
        for (int i = 0; i < allSessionLapTraces.size(); i++)
            if (allSessionLapTraces.get(i).isValid) return i;
        return 0;
    }

    /**
     * Lap drawn by map and chart; in three-view this can be the video-axis trace rather than the
     * spinner entry.
     */
    private LapTrace currentLap() {
        return currentRenderLap;
    }

    /** Start of sector s as a fraction of the lap (sector s begins where sector s-1 ends). */
    private float sectorStartProg(int s) {
        // Example with sector ends toPct 0.3, 0.7, 1.0: s=0 gives 0, s=1 gives 0.3, s=2 gives 0.7,
        // and s=3 reuses the last end, 1.0.
        if (analysisData == null || analysisData.sectors == null || s <= 0) return 0f;
        int actual = Math.min(s - 1, analysisData.sectors.length - 1);
        return actual < 0 ? 0f : (float) analysisData.sectors[actual].toPct;
    }
    /** s 为 0-based sector idx，与 sectorStartProg(s) 一致 */
    private float sectorEndProg(int s) {
        // Same example: s=1 gives 0.7; an index at or past the sector count, or no sector data,
        // gives 1 so the range runs to lap end.
        if (analysisData == null || analysisData.sectors == null || s >= analysisData.sectors.length) return 1f;
        return (float) analysisData.sectors[s].toPct;
    }
    /**
     * Keeps a sector index inside the analysis sectors. With no sectors the cap becomes 0, so all
     * three sector buttons map to sector 0. Example with three sectors: 5 becomes 2, -1 becomes 0.
     */
    private int clampSector(int to) {
        int cap = (analysisData != null && analysisData.sectors != null) ? analysisData.sectors.length - 1 : 0;
        if (cap < 0) cap = 0;
        return Math.max(0, Math.min(to, cap));
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // The context returned by AppLocale.wrap is handed to the superclass, so every resource
        // lookup of this activity goes through it.
        super.attachBaseContext(AppLocale.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis);
        // Keeps the display on while this activity's window is shown, since playback can run
        // without touches.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        sessionId = intent.getStringExtra(EXTRA_SESSION_ID);
        String sessionTitle = intent.getStringExtra(EXTRA_SESSION_TITLE);
        sessionDurationS = intent.getDoubleExtra(EXTRA_SESSION_DURATION_S, 0);

        // 解析语言 → LocalizedStrings
        String lang = intent.getStringExtra(EXTRA_LANG);
        // Only the exact value "en" selects English; a missing extra or any other value selects
        // the other string set.
        strings = new LocalizedStrings("en".equals(lang));

        playerView = findViewById(R.id.playerView);
        overlaySurface = findViewById(R.id.overlaySurface);
        mapView = findViewById(R.id.mapView);
        chartView = findViewById(R.id.chartView);
        lapDropdown = findViewById(R.id.lapDropdown);
        emptyPickerOverlay = findViewById(R.id.emptyPickerOverlay);
        pickVideoBtn = findViewById(R.id.pickVideoBtn);
        extractStatus = findViewById(R.id.extractStatus);
        topBarTitle = findViewById(R.id.topBarTitle);

        // 无视频模式 UI 句柄
        noVideoPlayBar = findViewById(R.id.noVideoPlayBar);
        noVideoPlayBtn = findViewById(R.id.noVideoPlayBtn);
        noVideoSeekBar = findViewById(R.id.noVideoSeekBar);
        noVideoTimeDisplay = findViewById(R.id.noVideoTimeDisplay);
        noVideoCoverageOverlay = findViewById(R.id.noVideoCoverageOverlay);
        noCoverageDetail = findViewById(R.id.noCoverageDetail);

        ImageButton backButton = findViewById(R.id.backButton);
        if (backButton != null) backButton.setOnClickListener(v -> finish());

        if (topBarTitle != null) topBarTitle.setText(sessionTitle != null ? sessionTitle : strings.title);

        // 覆盖层 SurfaceView: 透明背景 + z 顶
        overlaySurface.setZOrderOnTop(true);
        // Placing the overlay surface above the window and making its format translucent lets the
        // drawn bitmap show over the video, with cleared pixels left transparent.
        overlaySurface.getHolder().setFormat(PixelFormat.TRANSLUCENT);

        // 1. Load analysis.json + video_overlay.json
        try {
            String av = intent.getStringExtra(EXTRA_ANALYSIS_JSON_PATH);
            if (av != null) {
                analysisJsonPath = av;
                analysisData = AnalysisData.loadFromFile(av);
                Log.i(TAG, "loaded analysis: " + (analysisData.laps == null ? 0 : analysisData.laps.length) + " laps");
            }
            String ovPath = intent.getStringExtra(EXTRA_OVERLAY_JSON_PATH);
            if (ovPath != null) {
                overlayTimeline = OverlayTimeline.load(ovPath);
                syncOffsetS = overlayTimeline.syncOffset;
                Log.i(TAG, "loaded overlay: " + overlayTimeline.times.length + " events, syncOff=" + syncOffsetS);
            }
        } catch (Throwable t) {
            Log.e(TAG, "json load failed", t);
            showError(strings.dataLoadFailedPrefix + t.getMessage());
            return;
        }

        // 1b. A stored video association overrides the timeline's syncOffset
        if (sessionId != null) {
            try {
                // A store read failure is swallowed, leaving the timeline's own offset in place.
                SessionAssoc sac = SessionAssocStore.current(this, sessionId);
                if (sac != null) {
                    Log.i(TAG, "using cached syncOffset from store: " + sac.syncOffsetS + " (was: " + syncOffsetS + ", method=" + sac.method + ")");
                    syncOffsetS = sac.syncOffsetS;
                }
            } catch (Throwable t) { /* silent */ }
        }

        // Both data sets are needed for lap traces; a path that was never supplied leaves its
        // field null and ends setup here.
        if (analysisData == null || overlayTimeline == null) {
            showError(strings.missingFilesMessage);
            return;
        }

        // 2. Build all session laps once. Coverage is recomputed after this video is matched.
        allSessionLapTraces = buildAllSessionLapTracesFromAnalysisFile();
        rebuildLapTracesAndCoverage();

        // An empty lapTraces means no lap lies on the overlay timeline, and setup stops before the
        // player exists.
        if (lapTraces.isEmpty()) {
            showError(strings.noLapDataMessage);
            return;
        }

        Log.i(TAG, "built " + lapTraces.size() + " LapTraces");

        // 3. Setup spinner
        int defaultIdx = pickDefaultLap();
        setupLapDropdown(defaultIdx);

        // 4. Setup player (empty until a video is loaded)
        setupPlayer();

        // 5. Wire MapView seek → video seek
        mapView.setOnSeekListener(this::seekToVideoTime);

        // A NaN projLat means the analysis has no map projection; satellite tiles need both that
        // and a session id.
        if (sessionId != null && !Double.isNaN(analysisData.projLat)) {
            tileFetcher = new TileFetcher(this, sessionId, getIntent().getStringExtra(EXTRA_API_BASE));
            mapView.setSatelliteContext(analysisData.projLat, analysisData.projLon, tileFetcher);
            Log.i(TAG, "satellite context set: lat=" + analysisData.projLat + " lon=" + analysisData.projLon);
        } else {
            Log.w(TAG, "satellite skipped: sessionId=" + sessionId + " projLat=" +
                (analysisData == null ? "null" : analysisData.projLat));
        }

        // Bottom chart drag → video seek
        chartView.setOnPlayheadDragListener(new AnalysisPlayheadListener(this));

        // Both launchers are registered during onCreate, as the Activity Result API requires
        // before the activity is started.
        filePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                r -> {
                    if (r.getResultCode() != RESULT_OK || r.getData() == null) return;
                    Uri uri = r.getData().getData();
                    if (uri == null) return;
                    handleVideoPicked(uri);
                });
        // A returned offset is wrapped in a matched result tagged no_gps_aligned and applied as if
        // GPS had matched. A cancel, a missing extra or a lost URI clears the player only when no
        // earlier video was matched, so a good video stays loaded.
        alignLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                r -> {
                    Uri uri = pendingAlignUri;
                    pendingAlignUri = null;
                    if (r.getResultCode() == RESULT_OK && r.getData() != null && uri != null) {
                        double chosen = r.getData().getDoubleExtra("align_offset_s", Double.NaN);
                        if (!Double.isNaN(chosen)) {
                            MatchResult r2 = MatchResult.matched(
                                    chosen, 1.0, chosen, chosen + 1e9, 0, "no_gps_aligned",
                                    String.format(Locale.US, strings.manualOffsetFormat, chosen));
                            handleMatchResult(r2, uri);
                            return;
                        }
                    }
                    if (!hasLastGoodVideo) clearToEmptyState();
                });
        pickVideoBtn.setOnClickListener(v -> launchFilePicker());
        Button rePickBtn = findViewById(R.id.rePickVideoBtn);
        if (rePickBtn != null) rePickBtn.setOnClickListener(v -> launchFilePicker());
        segTwoView = findViewById(R.id.segTwoView);
        segThreeView = findViewById(R.id.segThreeView);
        segDualVideo = findViewById(R.id.segDualVideo);
        if (segTwoView != null) segTwoView.setOnClickListener(v -> setViewMode(ViewMode.TWO_VIEW));
        if (segThreeView != null) segThreeView.setOnClickListener(v -> setViewMode(ViewMode.THREE_VIEW));
        if (segDualVideo != null) segDualVideo.setOnClickListener(v -> setViewMode(ViewMode.DUAL_VIDEO));
        refreshViewModeSeg();
        // DUAL_VIDEO 视图引用
        lapContextBar = findViewById(R.id.lapContextBar);
        playerView2 = findViewById(R.id.playerView2);
        videoContainer2 = findViewById(R.id.videoContainer2);
        overlaySurface2 = findViewById(R.id.overlaySurface2);
        if (overlaySurface2 != null) {
            overlaySurface2.setZOrderOnTop(true);
            overlaySurface2.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        dualVideoBar = findViewById(R.id.dualVideoBar);
        dualTopBar     = findViewById(R.id.dualTopBar);
        segDualS1      = findViewById(R.id.segDualS1);
        segDualS2      = findViewById(R.id.segDualS2);
        segDualS3      = findViewById(R.id.segDualS3);
        dualRefLabel   = findViewById(R.id.dualRefLabel);
        dualCmpPick    = findViewById(R.id.dualCmpPick);
        dualDeltaText  = findViewById(R.id.dualDeltaText);
        dualPlayBtn    = findViewById(R.id.dualPlayBtn);
        dualSeekBar    = findViewById(R.id.dualSeekBar);
        if (segDualS1 != null) segDualS1.setOnClickListener(v -> setDualSector(0));
        if (segDualS2 != null) segDualS2.setOnClickListener(v -> setDualSector(1));
        if (segDualS3 != null) segDualS3.setOnClickListener(v -> setDualSector(2));
        if (dualCmpPick != null) dualCmpPick.setOnClickListener(v -> showDualCmpPopup(v));
        if (dualPlayBtn != null) dualPlayBtn.setOnClickListener(v -> toggleDualPlay());
        // Only user drags scrub, and dualSuppressSeek guards code-driven setProgress calls.
        // Touching the bar pauses both players and clears dualPlaying, which also ends the frame
        // loop so it stops moving the thumb.
        if (dualSeekBar != null) dualSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                // Progress is read as thousandths of the sector: 250 scrubs to a quarter of the
                // way through.
                if (fromUser && !dualSuppressSeek) dualScrubTo(p / 1000f);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {
                dualPlaying = false;
                if (player != null) player.setPlayWhenReady(false);
                if (player2 != null) player2.setPlayWhenReady(false);
                refreshDualPlayBtn();
            }
            @Override public void onStopTrackingTouch(SeekBar s) { }
        });
        dualCornerPrev = findViewById(R.id.dualCornerPrev);
        dualCornerNext = findViewById(R.id.dualCornerNext);
        dualSpeedChip  = findViewById(R.id.dualSpeedChip);
        dualCornerChip = findViewById(R.id.dualCornerChip);
        if (dualCornerPrev != null) dualCornerPrev.setOnClickListener(v -> stepDualCorner(-1));
        if (dualCornerNext != null) dualCornerNext.setOnClickListener(v -> stepDualCorner(+1));
        if (dualSpeedChip != null) dualSpeedChip.setOnClickListener(v -> cycleDualSpeed());
        // Chart corner taps pass the corner's position within the sector straight to the dual
        // scrub.
        if (chartView != null) chartView.setOnCornerTapListener((i, p) -> jumpToDualCorner(p));
        // 无视频模式 UI 绑定
        if (noVideoPlayBtn != null) noVideoPlayBtn.setOnClickListener(v -> toggleNoVideoPlayback());
        if (noVideoSeekBar != null) noVideoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int prog, boolean fromUser) {
                if (!fromUser) return;
                // Progress is thousandths of the session: 500 on a 600 s session sets the clock to
                // 300 s.
                noVideoCurrentTSec = (prog / 1000.0) * sessionDurationS;
                updateNoVideoUiFrame();
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {
                // Grabbing the bar stops the ticker, which ends its chain on the next run when
                // noVideoPlaying is false.
                noVideoPlaying = false;
                refreshNoVideoPlayBtn();
            }
            @Override public void onStopTrackingTouch(SeekBar sb) { }
        });

        // Auto-load a previously associated video
        SessionAssoc assoc = pickAutoLoadAssoc();
        if (assoc != null) {
            Uri autoUri = Uri.parse(assoc.videoUri);
            Log.i(TAG, "auto-load recalled video: " + autoUri + " offset=" + assoc.syncOffsetS);
            handleMatchResult(SessionAssocStore.toMatch(assoc), autoUri);
        } else {
            emptyPickerOverlay.setVisibility(View.VISIBLE);
        }

        // Draws the lap chosen before video coverage was known; with doSeek true it also seeks the
        // player when that lap counts as covered.
        applyLapToViews(defaultIdx);
    }

    /** Rebuilds lapTraces and marks laps with at least 1 s inside the video window as covered. */
    private void rebuildLapTracesAndCoverage() {
        lapTraces = LapTrace.buildAll(overlayTimeline, analysisData, syncOffsetS);
        videoCoveredLapIdx.clear();
        for (LapTrace t : lapTraces) {
            // Example: window [10, 300] and a lap at [290, 305] overlap 10 s and count; a lap at
            // [299.5, 360] overlaps 0.5 s and is left out.
            if (videoWindowEndV > 0) {
                double ovS = Math.max(t.tStartV, videoWindowStartV);
                double ovE = Math.min(t.tEndV, videoWindowEndV);
                if (ovE - ovS < 1.0) continue;   // Skip laps with <1 s of coverage
            }
            videoCoveredLapIdx.add(t.absoluteLapIdx);
        }
    }

    /**
     * Counts laps that both have video and are valid in the analysis; setViewMode needs two of
     * them for dual-video.
     */
    private int validCoveredLapCount() {
        int n = 0;
        for (LapTrace t : lapTraces)
            if (videoCoveredLapIdx.contains(t.absoluteLapIdx) && isValidRacingLap(t.absoluteLapIdx)) n++;
        return n;
    }

    /** Builds the full session lap list from the lap_traces[] array of analysis.json. */
    private List<LapTrace> buildAllSessionLapTracesFromAnalysisFile() {
        if (analysisJsonPath == null || analysisData == null) return new ArrayList<>();
        try {
            File file = new File(Uri.parse(analysisJsonPath).getPath());
            // The capacity comes from the file's byte length, which is at least the UTF-8
            // character count, so the builder rarely grows.
            StringBuilder sb = new StringBuilder((int) file.length());
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file), "UTF-8"))) {
                char[] b = new char[4096]; int n; while ((n = br.read(b)) > 0) sb.append(b, 0, n);
            }
            JSONObject root = new JSONObject(sb.toString());
            JSONArray jtraces = root.optJSONArray("lap_traces");
            return LapTrace.buildAllFromAnalysisTraces(analysisData, jtraces);
        } catch (Throwable t) {
            Log.w(TAG, "build allSessionLapTraces failed", t);
            return new ArrayList<>();
        }
    }

    private void enterNoVideoMode() {
        noVideoMode = true;
        noVideoPlaying = false;
        // Without a known session duration, use the latest lap end
        if (sessionDurationS <= 0 && analysisData != null && analysisData.laps != null) {
            for (AnalysisData.LapInfo l : analysisData.laps)
                if (l.endTS > sessionDurationS) sessionDurationS = l.endTS;
        }
        if (noVideoCoverageOverlay != null) noVideoCoverageOverlay.setVisibility(View.GONE);
        // No-video mode starts at the first valid lap, not the best one, and the seeking apply
        // moves the clock to that lap's start.
        int entryIdx = pickFirstValidLap();
        setupLapDropdown(entryIdx);
        applyLapToViews(entryIdx);
        applyNoVideoLayout(true);
        Log.i(TAG, "entered no-video mode, sessionDurationS=" + sessionDurationS +
              " allSessionLaps=" + allSessionLapTraces.size() +
              " startLap=L" + (entryIdx >= 0 && entryIdx < allSessionLapTraces.size()
                  ? allSessionLapTraces.get(entryIdx).absoluteLapIdx : -1) +
              " startT=" + noVideoCurrentTSec);
        updateNoVideoUiFrame();
    }

    /**
     * Undoes enterDualVideoMode: stops and resets the second player, returns both to normal speed,
     * restores the stacked layout, controller and lap bar, then re-applies the spinner lap, which
     * seeks the main player when that lap has video.
     */
    private void exitDualVideoMode() {
        dualPlaying = false;
        // player2 is stopped rather than released so ensurePlayer2 can reuse it on the next dual
        // entry.
        try { if (player2 != null) { player2.setPlayWhenReady(false); player2.setPlaybackParameters(PlaybackParameters.DEFAULT); player2.stop(); } } catch (Throwable t) {}
        dualSpeed = 1f; if (dualSpeedChip != null) dualSpeedChip.setText("1x");
        try { if (player != null) player.setPlaybackParameters(PlaybackParameters.DEFAULT); } catch (Throwable t) {}
        if (dualCornerChip != null) dualCornerChip.setVisibility(View.GONE);
        if (dualTopBar != null) dualTopBar.setVisibility(View.GONE);
        dualCurCorner = -1;
        applyDualVideoLayout(false);
        if (playerView != null) playerView.setUseController(true);
        if (lapContextBar != null) lapContextBar.setVisibility(View.VISIBLE);
        if (overlaySurface2 != null) overlaySurface2.setVisibility(View.INVISIBLE);
        if (overlaySurface != null && currentVideoUri != null) overlaySurface.setVisibility(View.VISIBLE);
        int restoreIdx = currentDropdownIdx < 0 ? pickDefaultLap() : currentDropdownIdx;
        applyLapToViews(restoreIdx);
    }

    private void exitNoVideoMode() {
        noVideoMode = false;
        noVideoPlaying = false;
        // Removing the pending tick ends the no-video chain at once instead of waiting for its
        // mode check.
        if (noVideoTickRunnable != null) uiHandler.removeCallbacks(noVideoTickRunnable);
        applyNoVideoLayout(false);
        int startIdx = currentDropdownIdx >= 0 ? currentDropdownIdx : pickDefaultLap();
        // The spinner is rebuilt because labels carry the no-video suffix only outside no-video
        // mode.
        setupLapDropdown(startIdx);
        applyLapToViews(startIdx);
    }

    /**
     * doSeek separates user choices, which seek the player or the no-video clock, from automatic
     * switches during playback, which only change what map and chart draw so the running position
     * is not pulled back to the lap start.
     */
    private void applyLapToViews(int dropdownIdx) { applyLapToViewsInternal(dropdownIdx, true); }
    private void applyLapToViewsAuto(int dropdownIdx) { applyLapToViewsInternal(dropdownIdx, false); }
    private void applyLapToViewsInternal(int dropdownIdx, boolean doSeek) {
        // Out-of-range indices, including -1 from an empty list, leave the views unchanged.
        if (dropdownIdx < 0 || dropdownIdx >= allSessionLapTraces.size()) return;
        LapTrace entry = allSessionLapTraces.get(dropdownIdx);
        int absLapIdx = entry.absoluteLapIdx;
        boolean hasVideo = videoCoveredLapIdx.contains(absLapIdx);

        if (noVideoMode) {
            currentRenderLap = entry;
            mapView.setLap(entry);
            chartView.setLap(entry);
            mapView.setPlayheadAtT(entry.tStartV);
            chartView.setPlayheadAtT(entry.tStartV);
            if (doSeek) {
                noVideoCurrentTSec = entry.tStartV;
                // Example: lap starting at 150 s of a 600 s session sets progress to 250.
                if (sessionDurationS > 0 && noVideoSeekBar != null) noVideoSeekBar.setProgress((int)(noVideoCurrentTSec / sessionDurationS * 1000.0));
                if (noVideoTimeDisplay != null) noVideoTimeDisplay.setText(formatMmSs(noVideoCurrentTSec) + " / " + formatMmSs(sessionDurationS));
            }
            return;
        }

        if (hasVideo) {
            // Prefer the video-timeline trace of the same lap
            LapTrace vt = findVideoLapByAbs(absLapIdx);
            currentRenderLap = vt != null ? vt : entry;
            mapView.setLap(currentRenderLap);
            chartView.setLap(currentRenderLap);
            mapView.setPlayheadAtT(currentRenderLap.tStartV);
            chartView.setPlayheadAtT(currentRenderLap.tStartV);
            if (noVideoCoverageOverlay != null) noVideoCoverageOverlay.setVisibility(View.GONE);
            if (doSeek && player != null) {
                // Seconds to milliseconds: a lap at 83.4 s seeks to 83400 ms.
                player.seekTo((long)(currentRenderLap.tStartV * 1000));
                player.setPlayWhenReady(true);
            }
        } else {
            // Lap without video: show data only, pause playback and show the coverage notice
            currentRenderLap = entry;
            mapView.setLap(entry);
            chartView.setLap(entry);
            mapView.setPlayheadAtT(entry.tStartV);
            chartView.setPlayheadAtT(entry.tStartV);
            if (doSeek && player != null) {
                // Pausing is best effort; a throw from the player does not stop the coverage
                // notice from showing.
                try { player.pause(); player.setPlayWhenReady(false); } catch (Throwable t) {}
            }
            if (noVideoCoverageOverlay != null) {
                noVideoCoverageOverlay.setVisibility(View.VISIBLE);
                if (noCoverageDetail != null) noCoverageDetail.setText(
                    "L" + absLapIdx + "  " + formatLapTime(entry.lapTimeS));
            }
        }
    }

    private int pickFirstValidLap() {
        for (int i = 0; i < allSessionLapTraces.size(); i++) {
            if (allSessionLapTraces.get(i).isValid) return i;
        }
        return allSessionLapTraces.isEmpty() ? -1 : 0;
    }

    /** 无视频模式: videoContainer 隐藏、mapView 移到 viewModeBar 下、noVideoPlayBar 显示。 */
    private void applyNoVideoLayout(boolean entering) {
        // The root is found as the map's parent, so the map must stay a direct child of the
        // ConstraintLayout for this cast to hold.
        ConstraintLayout rootLayout =
            (ConstraintLayout) findViewById(android.R.id.content).findViewById(R.id.mapView).getParent();
        Guideline glVideoBottom = findViewById(R.id.guideVideoBottom);
        Guideline glMapBottom = findViewById(R.id.guideMapBottom);
        View videoContainer = findViewById(R.id.videoContainer);

        if (entering) {
            // 暂停并静音 ExoPlayer
            try {
                // The player is muted as well as paused so nothing is heard while the video area
                // is hidden.
                if (player != null) { player.pause(); player.setPlayWhenReady(false); player.setVolume(0f); }
            } catch (Throwable t) { /* silent */ }
            videoContainer.setVisibility(View.GONE);
            // With the video gone the map runs from the mode bar down to 56% of the height and the
            // chart fills the rest above the play bar.
            glMapBottom.setGuidelinePercent(0.56f);
            ConstraintSet cs = new ConstraintSet();
            cs.clone(rootLayout);
            // map top 连接 viewModeBar bottom
            cs.connect(R.id.mapView, ConstraintSet.TOP, R.id.viewModeBar, ConstraintSet.BOTTOM);
            // chart bottom 连接 noVideoPlayBar top
            cs.connect(R.id.chartView, ConstraintSet.BOTTOM, R.id.noVideoPlayBar, ConstraintSet.TOP);
            cs.applyTo(rootLayout);
            noVideoPlayBar.setVisibility(View.VISIBLE);
        } else {
            try {
                if (player != null) {
                    player.setVolume(1f);
                    player.setPlayWhenReady(false);
                }
            } catch (Throwable t) { /* silent */ }
            videoContainer.setVisibility(View.VISIBLE);
            // Both guidelines return to 0.46 and 0.74, the same values applyDualVideoLayout(false)
            // restores.
            glVideoBottom.setGuidelinePercent(0.46f);
            glMapBottom.setGuidelinePercent(0.74f);
            ConstraintSet cs = new ConstraintSet();
            cs.clone(rootLayout);
            cs.connect(R.id.mapView, ConstraintSet.TOP, R.id.guideVideoBottom, ConstraintSet.BOTTOM);
            cs.connect(R.id.chartView, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            cs.applyTo(rootLayout);
            noVideoPlayBar.setVisibility(View.GONE);
        }
    }

    /** Advances the no-video playhead by wall-clock time while playing. */
    private void startNoVideoTicker() {
        if (noVideoTickRunnable == null) {
            noVideoTickRunnable = new Runnable() {
                @Override
                public void run() {
                    // Returning without a re-post ends the chain; toggling play or entering the
                    // mode again restarts it.
                    if (!noVideoMode || !noVideoPlaying) return;
                    long now = System.currentTimeMillis();
                    // The clock adds elapsed wall time rather than a fixed step, so a late run
                    // still keeps pace: a run 50 ms after the last adds 0.05 s even though posts
                    // are 33 ms apart (about 30 updates per second).
                    noVideoCurrentTSec += (now - noVideoLastTickMs) / 1000.0;
                    noVideoLastTickMs = now;
                    // The clock stops exactly at session end and the button returns to play.
                    if (sessionDurationS > 0 && noVideoCurrentTSec >= sessionDurationS) {
                        noVideoCurrentTSec = sessionDurationS;
                        noVideoPlaying = false;
                        refreshNoVideoPlayBtn();
                    }
                    updateNoVideoUiFrame();
                    if (noVideoPlaying) uiHandler.postDelayed(this, 33);
                }
            };
        }
        uiHandler.post(noVideoTickRunnable);
    }

    private void toggleNoVideoPlayback() {
        boolean wasPlaying = noVideoPlaying;
        noVideoPlaying = !wasPlaying;
        if (!wasPlaying) {
            // Restart from the current lap once the end was reached
            if (sessionDurationS > 0 && noVideoCurrentTSec >= sessionDurationS - 0.1) {
                LapTrace cur = currentLap();
                noVideoCurrentTSec = cur != null ? cur.tStartV : 0;
            }
            // Resetting the tick time before starting keeps the paused interval out of the next
            // elapsed-time step.
            noVideoLastTickMs = System.currentTimeMillis();
            startNoVideoTicker();
        }
        refreshNoVideoPlayBtn();
    }

    private void updateNoVideoUiFrame() {
        if (sessionDurationS > 0 && noVideoSeekBar != null) {
            noVideoSeekBar.setProgress((int)(noVideoCurrentTSec / sessionDurationS * 1000.0));
        }
        if (noVideoTimeDisplay != null) {
            noVideoTimeDisplay.setText(formatMmSs(noVideoCurrentTSec) + " / " + formatMmSs(sessionDurationS));
        }
        // When the clock crosses into another lap, the lap is switched without seeking;
        // currentDropdownIdx is updated first so the spinner callback from the posted setSelection
        // sees the same position and returns early.
        int lapIdx = findLapAt(noVideoCurrentTSec);
        if (lapIdx >= 0 && lapIdx != currentDropdownIdx) {
            currentDropdownIdx = lapIdx;
            applyLapToViewsAuto(lapIdx);
            uiHandler.post(() -> lapDropdown.setSelection(lapIdx, false));
        }
        if (currentLap() != null) {
            mapView.setPlayheadAtT(noVideoCurrentTSec);
            chartView.setPlayheadAtT(noVideoCurrentTSec);
        }
    }

    private void refreshNoVideoPlayBtn() {
        // Two heavy vertical bars show pause while playing, a right-pointing triangle shows play.
        if (noVideoPlayBtn != null) noVideoPlayBtn.setText(noVideoPlaying ? "\u275a\u275a" : "\u25b6");
    }

    /** Returns the spinner index of the lap containing time t, or -1. */
    private int findLapAt(double t) {
        if (noVideoMode) {
            // Searching from the end makes the later lap win at a shared boundary: lap 3 ending at
            // 120.0 and lap 4 starting at 120.0 give lap 4 for t = 120.0.
            for (int i = allSessionLapTraces.size() - 1; i >= 0; i--) {
                LapTrace lt = allSessionLapTraces.get(i);
                if (t >= lt.tStartV && t <= lt.tEndV) return i;
            }
            return -1;
        }
        // Outside no-video mode the time is matched against video-axis traces and mapped back to a
        // spinner index by absolute lap number; when that lap is absent from the spinner list the
        // search continues with earlier traces.
        for (int i = lapTraces.size() - 1; i >= 0; i--) {
            LapTrace lt = lapTraces.get(i);
            if (t >= lt.tStartV && t <= lt.tEndV) {
                for (int j = 0; j < allSessionLapTraces.size(); j++) {
                    if (allSessionLapTraces.get(j).absoluteLapIdx == lt.absoluteLapIdx) return j;
                }
            }
        }
        return -1;
    }

    private LapTrace findSessionLapByAbs(int lapAbs) {
        for (LapTrace t : allSessionLapTraces) if (t.absoluteLapIdx == lapAbs) return t;
        return null;
    }

    private LapTrace findVideoLapByAbs(int lapAbs) {
        for (LapTrace t : lapTraces) if (t.absoluteLapIdx == lapAbs) return t;
        return null;
    }

    private static String formatLapTime(double sec) {
        // Example: 83.456 gives m=1, s=23.456, shown as "1:23.46"; 45.2 gives "45.200s"; zero or
        // negative gives an em dash.
        if (sec <= 0) return "\u2014";
        int m = (int) (sec / 60); double s = sec - m * 60;
        return m > 0 ? String.format(Locale.US, "%d:%05.2f", m, s)
                     : String.format(Locale.US, "%.3fs", s);
    }

    private static String formatMmSs(double sec) {
        // Truncates to whole seconds: 125.9 gives "2:05".
        int s = (int) sec;
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    private void styleSeg(TextView v, boolean active) {
        if (v == null) return;
        // Active segments get dark text on cyan; inactive ones grey text on the spinner
        // background.
        if (active) { v.setTextColor(0xFF06121A); v.setBackgroundColor(0xFF06B6D4); }
        else        { v.setTextColor(0xFF8898A0); v.setBackgroundResource(R.drawable.bg_lap_spinner); }
    }

    private void refreshViewModeSeg() {
        styleSeg(segTwoView, viewMode == ViewMode.TWO_VIEW);
        styleSeg(segThreeView, viewMode == ViewMode.THREE_VIEW);
        styleSeg(segDualVideo, viewMode == ViewMode.DUAL_VIDEO);
    }

    private void setupLapDropdown(int selectedIdx) {
        // Labels follow allSessionLapTraces order, so spinner positions double as indices into
        // that list.
        List<String> labels = new ArrayList<>();
        int bestLap = analysisData != null ? analysisData.bestLapIndex1Based : -1;
        for (LapTrace trace : allSessionLapTraces) {
            StringBuilder tags = new StringBuilder();
            // The best-lap tag outranks the phase and invalid tags; the no-video suffix is added
            // on top. Example label: "L7 ★ BEST   1:23.46".
            if (trace.absoluteLapIdx == bestLap) {
                tags.append(" \u2605 BEST");
            } else if ("warmup".equals(trace.phase)) {
                tags.append(" (warmup)");
            } else if ("cooldown".equals(trace.phase)) {
                tags.append(" (cooldown)");
            } else if (!trace.isValid) {
                tags.append(strings.invalidSuffix);
            }
            if (!noVideoMode && !videoCoveredLapIdx.contains(trace.absoluteLapIdx)) {
                tags.append(strings.noVideoSuffix);
            }
            labels.add("L" + trace.absoluteLapIdx + tags + "   " + formatLapTime(trace.lapTimeS));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        lapDropdown.setAdapter(adapter);
        if (selectedIdx >= 0) lapDropdown.setSelection(selectedIdx, false);
        // currentDropdownIdx is set before the listener is attached, so a selection callback for
        // the same position returns early instead of seeking.
        currentDropdownIdx = selectedIdx;
        lapDropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == currentDropdownIdx) return;
                currentDropdownIdx = position;
                applyLapToViews(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    /** Seeks the video when the current lap has coverage; otherwise only moves the chart playhead. */
    private void seekToVideoTime(float t) {
        // Only a covered lap in video mode seeks the player; otherwise the tap moves just the
        // chart playhead and, in no-video mode, the clock.
        if (!noVideoMode && currentDropdownIdx >= 0 && currentDropdownIdx < allSessionLapTraces.size()
                && videoCoveredLapIdx.contains(allSessionLapTraces.get(currentDropdownIdx).absoluteLapIdx)
                && player != null) {
            player.seekTo((long) (t * 1000f));
            player.setPlayWhenReady(true);
            return;
        }
        if (chartView != null) chartView.setPlayheadAtT(t);
        if (noVideoMode) noVideoCurrentTSec = t;
    }

    /** DUAL_VIDEO: 两路视频按比例上下排列，隐藏地图；退出时恢复 guideline 布局。 */
    private void applyDualVideoLayout(boolean entering) {
        ConstraintLayout root =
            (ConstraintLayout) findViewById(android.R.id.content).findViewById(R.id.mapView).getParent();
        Guideline glV = findViewById(R.id.guideVideoBottom);
        Guideline glM = findViewById(R.id.guideMapBottom);
        ConstraintSet c = new ConstraintSet();
        c.clone(root);
        if (entering) {
            // The ratio is probed once per dual entry; onVideoSizeChanged replaces it when the
            // real size arrives.
            if (dualVideoRatioStr == null) dualVideoRatioStr = computeDualVideoRatio();
            c.connect(R.id.videoContainer, ConstraintSet.TOP, R.id.dualTopBar, ConstraintSet.BOTTOM);
            c.connect(R.id.videoContainer, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
            c.connect(R.id.videoContainer, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
            c.clear(R.id.videoContainer, ConstraintSet.BOTTOM);
            // Width and height 0 (match constraint) with a dimension ratio make each container
            // parent-wide and as tall as the ratio needs: 1080 px wide at 16:9 gives about 608 px.
            c.constrainWidth(R.id.videoContainer, 0);
            c.constrainHeight(R.id.videoContainer, 0);
            c.setDimensionRatio(R.id.videoContainer, dualVideoRatioStr);
            c.connect(R.id.videoContainer2, ConstraintSet.TOP, R.id.videoContainer, ConstraintSet.BOTTOM);
            c.connect(R.id.videoContainer2, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
            c.connect(R.id.videoContainer2, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
            c.clear(R.id.videoContainer2, ConstraintSet.BOTTOM);
            c.constrainWidth(R.id.videoContainer2, 0);
            c.constrainHeight(R.id.videoContainer2, 0);
            c.setDimensionRatio(R.id.videoContainer2, dualVideoRatioStr);
            c.connect(R.id.chartView, ConstraintSet.TOP, R.id.videoContainer2, ConstraintSet.BOTTOM);
            c.connect(R.id.chartView, ConstraintSet.BOTTOM, R.id.dualVideoBar, ConstraintSet.TOP);
            c.constrainHeight(R.id.chartView, 0);   // MATCH_CONSTRAINT — fill remaining height
            c.applyTo(root);
            if (videoContainer2 != null) videoContainer2.setVisibility(View.VISIBLE);
            mapView.setVisibility(View.GONE);
            if (dualVideoBar != null) dualVideoBar.setVisibility(View.VISIBLE);
            if (noVideoPlayBar != null) noVideoPlayBar.setVisibility(View.GONE);
        } else {
            // Clearing both ratios and reconnecting to the guidelines puts the containers back
            // into the fixed percentage bands.
            c.setDimensionRatio(R.id.videoContainer, null);
            c.connect(R.id.videoContainer, ConstraintSet.TOP, R.id.dualTopBar, ConstraintSet.BOTTOM);
            c.connect(R.id.videoContainer, ConstraintSet.BOTTOM, R.id.guideVideoBottom, ConstraintSet.TOP);
            c.connect(R.id.videoContainer, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
            c.connect(R.id.videoContainer, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
            c.constrainHeight(R.id.videoContainer, 0);
            c.setDimensionRatio(R.id.videoContainer2, null);
            c.connect(R.id.videoContainer2, ConstraintSet.TOP, R.id.guideVideoBottom, ConstraintSet.BOTTOM);
            c.connect(R.id.videoContainer2, ConstraintSet.BOTTOM, R.id.guideMapBottom, ConstraintSet.TOP);
            c.constrainHeight(R.id.videoContainer2, 0);
            c.connect(R.id.chartView, ConstraintSet.TOP, R.id.guideMapBottom, ConstraintSet.BOTTOM);
            c.connect(R.id.chartView, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            c.applyTo(root);
            glV.setGuidelinePercent(0.46f);
            glM.setGuidelinePercent(0.74f);
            if (videoContainer2 != null) videoContainer2.setVisibility(View.GONE);
            mapView.setVisibility(View.VISIBLE);
            if (dualVideoBar != null) dualVideoBar.setVisibility(View.GONE);
        }
    }

    private void setViewMode(ViewMode mode) {
        if (mode == viewMode) return;
        // DUAL_VIDEO needs a matched video and at least two covered valid laps
        if (mode == ViewMode.DUAL_VIDEO) {
            if (currentVideoUri == null || currentMediaItem == null || !hasLastGoodVideo) {
                Toast.makeText(this, strings.needSessionVideoMessage, Toast.LENGTH_SHORT).show();
                return;
            }
            // Dual-video compares two different laps, so one covered valid lap is not enough.
            if (validCoveredLapCount() < 2) {
                Toast.makeText(this, strings.needTwoLapsMessage,
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        ViewMode oldMode = viewMode;

        // ---- 退出旧模式 ----
        if (oldMode == ViewMode.DUAL_VIDEO) exitDualVideoMode();
        else if (oldMode == ViewMode.TWO_VIEW) exitNoVideoMode();

        // ---- 进入新模式 ----
        switch (mode) {
            case TWO_VIEW:
                enterNoVideoMode();
                break;
            case THREE_VIEW:
                break;
            case DUAL_VIDEO:
                enterDualVideoMode();
                break;
        }

        viewMode = mode;
        refreshViewModeSeg();
    }

    private void enterDualVideoMode() {
        // Reset so the container ratio is probed again for whatever video is loaded now.
        dualVideoRatioStr = null;
        dualSectorIdx = clampSector(dualSectorIdx);
        // The reference is the sector's fastest covered lap, and the comparison defaults to the
        // next best covered lap other than it.
        dualRefLapAbs = fastestCoveredLapInSector(dualSectorIdx);
        dualCmpLapAbs = defaultCmpLapInSector(dualSectorIdx, dualRefLapAbs);
        if (dualRefLapAbs < 0 || dualCmpLapAbs < 0) {
            Toast.makeText(this, strings.sectorNoLapsMessage, Toast.LENGTH_SHORT).show();
            return;
        }
        ensurePlayer2();
        ensureDualOverlayRenderer();
        if (overlaySurface != null) overlaySurface.setVisibility(View.VISIBLE);
        if (overlaySurface2 != null) overlaySurface2.setVisibility(View.VISIBLE);
        if (noVideoCoverageOverlay != null) noVideoCoverageOverlay.setVisibility(View.GONE);
        // The main player's controller is hidden because dual playback is driven by the dual bar
        // and its seek bar.
        if (playerView != null) playerView.setUseController(false);
        if (lapContextBar != null) lapContextBar.setVisibility(View.GONE);
        if (dualTopBar != null) dualTopBar.setVisibility(View.VISIBLE);
        applyDualVideoLayout(true);
        // Bounds, speed ratio, corners and chart comparison are computed here, then both players
        // seek to the sector start and play.
        rebuildDualForSelection(true);
    }

    /** Second muted player showing the same media item. */
    private void ensurePlayer2() {
        if (player2 == null) {
            player2 = new ExoPlayer.Builder(this).setLoadControl(smallBufferLoadControl()).build();
            if (playerView2 != null) playerView2.setPlayer(player2);
            // The second player is muted so only the reference video is heard.
            player2.setVolume(0f);
        }
        // The media item is set on every entry, because exitDualVideoMode stopped player2 and the
        // loaded video may have changed since.
        if (currentMediaItem != null) {
            try {
                player2.setMediaItem(currentMediaItem);
                player2.prepare();
                player2.setVolume(0f);
            } catch (Throwable t) {
                Log.w(TAG, "player2 setMediaItem failed", t);
            }
        }
    }

    private int fastestCoveredLapOverall() {
        // The overall best lap wins when it has video. Otherwise the fastest valid lap with video
        // is used. As a last resort the first trace is returned even if it is invalid, and -1
        // only when there are no traces.
        if (analysisData != null && analysisData.bestLapIndex1Based > 0
                && videoCoveredLapIdx.contains(analysisData.bestLapIndex1Based))
            return analysisData.bestLapIndex1Based;
        double best = Double.MAX_VALUE; int id = -1;
        // Only laps that have video, are valid in the analysis and have a positive lap time
        // compete.
        for (LapTrace t : lapTraces)
            if (videoCoveredLapIdx.contains(t.absoluteLapIdx) && isValidRacingLap(t.absoluteLapIdx) && t.lapTimeS > 0 && t.lapTimeS < best)
                { best = t.lapTimeS; id = t.absoluteLapIdx; }
        if (id < 0 && !lapTraces.isEmpty()) id = lapTraces.get(0).absoluteLapIdx;
        return id;
    }

    /**
     * Sector best lap if it has video (accepted on coverage alone); else the fastest covered valid
     * lap by sector time from perLapAll, skipping NaN or non-positive times; else the overall
     * fallback.
     */
    private int fastestCoveredLapInSector(int sectorIdx) {
        if (analysisData != null && analysisData.sectors != null
                && sectorIdx >= 0 && sectorIdx < analysisData.sectors.length) {
            AnalysisData.SectorInfo s = analysisData.sectors[sectorIdx];
            if (s.bestLap > 0 && videoCoveredLapIdx.contains(s.bestLap)) return s.bestLap;
            if (s.perLapAll != null) {
                double best = Double.MAX_VALUE; int id = -1;
                for (AnalysisData.SectorPerLap pl : s.perLapAll) {
                    if (pl == null || Double.isNaN(pl.timeS) || pl.timeS <= 0) continue;
                    if (!videoCoveredLapIdx.contains(pl.lap) || !isValidRacingLap(pl.lap)) continue;
                    if (pl.timeS < best) { best = pl.timeS; id = pl.lap; }
                }
                if (id > 0) return id;
            }
        }
        return fastestCoveredLapOverall();
    }

    /** Fastest covered valid lap in the sector other than excludeLap, else the first such lap overall. */
    private int defaultCmpLapInSector(int sectorIdx, int excludeLap) {
        if (analysisData != null && analysisData.sectors != null
                && sectorIdx >= 0 && sectorIdx < analysisData.sectors.length) {
            AnalysisData.SectorPerLap[] perLap = analysisData.sectors[sectorIdx].perLapAll;
            int id = -1;
            if (perLap != null) {
                double best = Double.MAX_VALUE;
                for (AnalysisData.SectorPerLap pl : perLap) {
                    if (pl == null || pl.lap == excludeLap || Double.isNaN(pl.timeS) || pl.timeS <= 0) continue;
                    if (!videoCoveredLapIdx.contains(pl.lap) || !isValidRacingLap(pl.lap)) continue;
                    if (pl.timeS < best) { best = pl.timeS; id = pl.lap; }
                }
            }
            if (id > 0) return id;
        }
        // The fallback takes the first qualifying lap in lapTraces order, not the fastest.
        for (LapTrace t : lapTraces) {
            if (t.absoluteLapIdx != excludeLap && isValidRacingLap(t.absoluteLapIdx)
                    && videoCoveredLapIdx.contains(t.absoluteLapIdx)) return t.absoluteLapIdx;
        }
        return -1;
    }

    private boolean isValidRacingLap(int lapAbs) {
        // Laps missing from the analysis count as invalid.
        AnalysisData.LapInfo l = analysisData != null ? analysisData.findLap(lapAbs) : null;
        return l != null && l.isValid;
    }

    private void setDualSector(int sector) {
        int s = clampSector(sector);
        // Clicking the active sector does nothing once laps are built.
        if (s == dualSectorIdx && dualRefLap != null) return;
        dualSectorIdx = s;
        dualRefLapAbs = fastestCoveredLapInSector(s);
        // A comparison lap is kept when it differs from the new reference, has video and has a
        // time in the new sector; otherwise it is replaced by the sector default.
        if (dualCmpLapAbs != dualRefLapAbs && videoCoveredLapIdx.contains(dualCmpLapAbs)) {
            if (analysisData != null && analysisData.findSectorLap(s, dualCmpLapAbs) == null) {
                dualCmpLapAbs = defaultCmpLapInSector(s, dualRefLapAbs);
            }
        } else {
            dualCmpLapAbs = defaultCmpLapInSector(s, dualRefLapAbs);
        }
        rebuildDualForSelection(true);
    }

    /** Recomputes sector bounds, speed ratio, chart comparison and corners for the selected laps. */
    private void rebuildDualForSelection(boolean seekToStart) {
        dualRefLap = findVideoLapByAbs(dualRefLapAbs);
        dualCmpLap = findVideoLapByAbs(dualCmpLapAbs);
        // Either lap absent from lapTraces leaves all dual state as it was.
        if (dualRefLap == null || dualCmpLap == null) return;
        // Reference bounds are distances along its own lap length: arcM 1200 m and sector 0.3–0.7
        // give 360 m to 840 m.
        dualRefStartD = sectorStartProg(dualSectorIdx) * dualRefLap.arcM;
        dualRefEndD = sectorEndProg(dualSectorIdx) * dualRefLap.arcM;
        // Must run before the durations below, which index tsV with the comparison sample range.
        computeCmpSectorRange();
        double refDur = dualRefLap.tAtDistance(dualRefEndD) - dualRefLap.tAtDistance(dualRefStartD);
        double cmpDur = dualCmpLap.tsV[dualCmpSectEnd] - dualCmpLap.tsV[dualCmpSectStart];
        // player2 runs faster or slower so both laps cover the sector in the same wall time
        float ratio = (refDur > 0.1 && cmpDur > 0.1) ? (float) (cmpDur / refDur) : 1f;
        dualRatio = Math.max(0.5f, Math.min(2f, ratio));
        applyDualSpeed();
        // The chart gets comparison bounds on the comparison lap's own length, so laps of
        // different measured length line up by fraction.
        float cmpStartD = sectorStartProg(dualSectorIdx) * dualCmpLap.arcM;
        float cmpEndD = sectorEndProg(dualSectorIdx) * dualCmpLap.arcM;
        if (chartView != null) {
            chartView.setComparison(dualRefLap, dualCmpLap, dualRefStartD, dualRefEndD, cmpStartD, cmpEndD);
        }
        computeDualCorners();
        refreshDualUi();
        if (seekToStart) {
            double tRefStart = dualRefLap.tAtDistance(dualRefStartD);
            double tCmpStart = dualCmpLap.tsV[dualCmpSectStart];
            if (player != null) player.seekTo((long) (tRefStart * 1000.0));
            if (player2 != null) player2.seekTo((long) (tCmpStart * 1000.0));
            dualPlaying = true;
            if (player != null) player.setPlayWhenReady(true);
            if (player2 != null) player2.setPlayWhenReady(true);
            refreshDualPlayBtn();
            startFrameLoop();
        }
        if (dualSeekBar != null) {
            // The flag keeps the reset to 0 from scrubbing both players.
            dualSuppressSeek = true;
            dualSeekBar.setProgress(0);
            dualSuppressSeek = false;
        }
    }

    /** Maps the current sector onto sample indices of the comparison lap. */
    private void computeCmpSectorRange() {
        // Bounds become the first sample at or past the start distance and the last at or before
        // the end distance. Example: arcM 1000 and sector 0.3–0.7 select samples between 300 m and
        // 700 m.
        float startD = sectorStartProg(dualSectorIdx) * dualCmpLap.arcM;
        float endD = sectorEndProg(dualSectorIdx) * dualCmpLap.arcM;
        int n = dualCmpLap.size();
        dualCmpSectStart = 0;
        dualCmpSectEnd = n - 1;
        for (int i = 0; i < n; i++) {
            if (dualCmpLap.cumDistM[i] >= startD) { dualCmpSectStart = i; break; }
        }
        for (int i = n - 1; i >= 0; i--) {
            if (dualCmpLap.cumDistM[i] <= endD) { dualCmpSectEnd = i; break; }
        }
        // When no sample falls inside, the inverted pair collapses to one sample so later tsV
        // reads stay in range.
        if (dualCmpSectEnd < dualCmpSectStart) dualCmpSectEnd = dualCmpSectStart;
        dualCmpLastMatch = dualCmpSectStart;
    }

    /** Collects numbered corners inside the current sector and passes their local positions to the chart. */
    private void computeDualCorners() {
        dualCornerLocalP = null;
        dualCornerNum = null;
        dualCurCorner = -1;
        if (chartView != null) {
            chartView.setCorners(null, null);
            chartView.setCurrentCorner(-1);
        }
        if (dualCornerChip != null) dualCornerChip.setVisibility(View.GONE);
        if (overlayTimeline == null) return;
        float start = sectorStartProg(dualSectorIdx);
        float end = sectorEndProg(dualSectorIdx);
        float span = end - start;
        // A sector of almost zero width would divide by near zero below, so no corners are shown.
        if (span <= 0.0001f) return;
        OverlayTimeline ot = overlayTimeline;
        // per corner number keep the event with the lowest apex value: {apexValue, lapProgress}
        Map<Integer, float[]> byCorner = new HashMap<>();
        for (int i = 0; i < ot.times.length; i++) {
            // Only events with segmentType 0, a positive corner number, a non-NaN apex value and
            // non-negative progress are counted.
            if (ot.segmentType[i] != 0) continue;
            int num = ot.cornerNum[i];
            if (num <= 0) continue;
            float apex = ot.apexSpeed[i];
            float prog = ot.progress[i];
            if (Float.isNaN(apex) || prog < 0f) continue;
            float[] prev = byCorner.get(num);
            // When the timeline holds several events for one corner number, the one with the
            // lowest apex value supplies its position, so each corner is marked once.
            if (prev == null || apex < prev[0]) byCorner.put(num, new float[]{apex, prog});
        }
        List<float[]> corners = new ArrayList<>();
        for (Map.Entry<Integer, float[]> e : byCorner.entrySet()) {
            corners.add(new float[]{e.getKey(), e.getValue()[1]});
        }
        // Sorting by lap progress puts corners in driving order, which stepDualCorner's forward
        // and backward scans rely on.
        corners.sort((a, b) -> Float.compare(a[1], b[1]));
        List<Float> localP = new ArrayList<>();
        List<Integer> nums = new ArrayList<>();
        for (float[] corner : corners) {
            int num = (int) corner[0];
            float prog = corner[1];
            if (prog < start || prog > end) continue;
            // Example: sector 0.3–0.7 and a corner at 0.5 give a local position (0.5 - 0.3) / 0.4
            // = 0.5.
            localP.add((prog - start) / span);
            nums.add(num);
        }
        if (localP.isEmpty()) return;
        dualCornerLocalP = new float[localP.size()];
        dualCornerNum = new int[localP.size()];
        String[] labels = new String[localP.size()];
        for (int i = 0; i < localP.size(); i++) {
            dualCornerLocalP[i] = localP.get(i);
            dualCornerNum[i] = nums.get(i);
            labels[i] = "T" + nums.get(i);
        }
        if (chartView != null) chartView.setCorners(dualCornerLocalP, labels);
    }

    private boolean dualPlaying = false;
    private boolean dualSuppressSeek = false; // set while the SeekBar is moved from code
    private int dualOverlayTick = 0;          // dual overlays are rendered every second frame
    /**
     * Scratch pair reused for each xy lookup so scrubbing and frame updates don't allocate.
     */
    private final float[] dualTmpXY = new float[2];

    /** Width:height ratio of the video for the dual layout, "16:9" when unknown. */
    private String computeDualVideoRatio() {
        try {
            VideoSize vs = player != null ? player.getVideoSize() : null;
            if (vs != null && vs.width > 0 && vs.height > 0) {
                // Pixel aspect is folded into the width: 1440x1080 with pixel ratio 4/3 gives
                // "1920:1080".
                float par = vs.pixelWidthHeightRatio > 0 ? vs.pixelWidthHeightRatio : 1f;
                int w = Math.max(1, Math.round(vs.width * par));
                return w + ":" + vs.height;
            }
        } catch (Throwable ignored) {}
        return "16:9";
    }

    /** After pausing, seeks player2 to the point of the comparison lap nearest the reference position. */
    private void dualGpsAlignAtCurrentP() {
        if (dualRefLap == null || dualCmpLap == null || player == null) return;
        double tRef = player.getCurrentPosition() / 1e3;
        float dRefNow = dualRefLap.distanceAtT(tRef);
        // Clamping keeps the lookup inside the sector when the reference player has run past
        // either bound.
        if (dRefNow < dualRefStartD) dRefNow = dualRefStartD;
        if (dRefNow > dualRefEndD)   dRefNow = dualRefEndD;
        // Resetting the hint lets the search cover the whole sector, since the pause may follow a
        // backward seek.
        dualCmpLastMatch = dualCmpSectStart;
        dualRefLap.xyAtDistance(dRefNow, dualTmpXY);
        int ci = nearestCmpIndex(dualTmpXY[0], dualTmpXY[1]);
        if (player2 != null) {
            long cmpMs = (long)(dualCmpLap.tsV[ci] * 1e3f);
            player2.seekTo(cmpMs);
        }
        renderDualOverlays(tRef, dualCmpLap.tsV[ci]);
    }

    private int dualCurCorner = -1;

    private void jumpToDualCorner(float targetP) {
        dualScrubTo(targetP);
        // sync the SeekBar thumb + active corner UI
        if (dualSeekBar != null) {
            dualSuppressSeek = true;
            // Sector fraction in thousandths, the same scale the bar and dualTick use.
            dualSeekBar.setProgress((int)(targetP * 1000));
            dualSuppressSeek = false;
        }
        updateDualCurrentCorner(targetP);
    }

    /** Highlights the corner nearest to sector position p. */
    private void updateDualCurrentCorner(float p) {
        if (dualCornerLocalP == null || dualCornerLocalP.length == 0) {
            if (dualCurCorner != -1) {
                dualCurCorner = -1;
                if (chartView != null) chartView.setCurrentCorner(-1);
            }
            return;
        }
        float bestD = Float.MAX_VALUE;
        int nearest = 0;
        for (int i = 0; i < dualCornerLocalP.length; i++) {
            float d = Math.abs(dualCornerLocalP[i] - p);
            if (d < bestD) { bestD = d; nearest = i; }
        }
        // Nothing changes while the same corner stays nearest, so the chart and chip are not
        // touched each frame.
        if (nearest == dualCurCorner) return;
        dualCurCorner = nearest;
        if (chartView != null) chartView.setCurrentCorner(nearest);
        if (dualCornerChip != null) {
            dualCornerChip.setText("T" + dualCornerNum[nearest]);
            if (dualCornerChip.getVisibility() != View.VISIBLE) dualCornerChip.setVisibility(View.VISIBLE);
        }
    }

    /** Seeks both players to sector position progRef in [0,1]. */
    private void dualScrubTo(float progRef) {
        if (dualRefLap == null || dualCmpLap == null) return;
        if (progRef < 0) progRef = 0;
        if (progRef > 1) progRef = 1;
        // map progRef in [0,1] -> distance along refLap within its sector
        float dRef = dualRefStartD + (dualRefEndD - dualRefStartD) * progRef;
        double tRef = dualRefLap.tAtDistance(dRef);
        if (player != null) player.seekTo((long)(tRef * 1000));
        // cmpT = nearest index matching refLap's xy (same as dualGpsAlignAtCurrentP)
        dualCmpLastMatch = dualCmpSectStart;
        dualRefLap.xyAtDistance(dRef, dualTmpXY);
        int ci = nearestCmpIndex(dualTmpXY[0], dualTmpXY[1]);
        double tCmp = dualCmpLap.tsV[ci];
        if (player2 != null) player2.seekTo((long)(tCmp * 1000));
        // Delta is the comparison's time into the sector minus the reference's; positive means the
        // comparison is slower there. Example: 5.4 s against 5.0 s gives +0.40.
        double deltaS = (tCmp - dualCmpLap.tsV[dualCmpSectStart])
                      - (tRef - dualRefLap.tAtDistance(dualRefStartD));
        updateDualDelta(deltaS);
        if (chartView != null) chartView.setPlayheadP(progRef, (float) deltaS);
        updateDualCurrentCorner(progRef);
        renderDualOverlays(tRef, tCmp);
    }

    private float dualSpeed = 1f;
    /** Playback rate of player2 relative to player (comparison sector time / reference sector time). */
    private float dualRatio = 1f;

    private void cycleDualSpeed() {
        // 1x → 0.5x → 0.25x → 1x
        float next = (dualSpeed == 1f) ? 0.5f : (dualSpeed == 0.5f) ? 0.25f : 1f;
        dualSpeed = next;
        if (dualSpeedChip != null) dualSpeedChip.setText(next == 1f ? "1x" : next == 0.5f ? "\u00bdx" : "\u00bcx");
        applyDualSpeed();
    }

    private void applyDualSpeed() {
        try {
            // Example: speed 0.5 with ratio 1.1 runs player2 at 0.55, keeping both laps in step at
            // any chosen speed.
            if (player  != null) player.setPlaybackParameters(new PlaybackParameters(dualSpeed));
            if (player2 != null) player2.setPlaybackParameters(new PlaybackParameters(dualSpeed * dualRatio));
        } catch (Throwable ignored) {}
    }

    private TextView dualSpeedChip, dualCornerChip;
    private TextView dualCornerPrev, dualCornerNext;

    /** Jumps to the next (dir > 0) or previous corner relative to the SeekBar position. */
    private void stepDualCorner(int dir) {
        if (dualCornerLocalP == null || dualCornerLocalP.length == 0) return;
        if (dualSeekBar == null) return;
        // Corner positions use the same 0–1 sector scale as the bar's thousandths.
        float curP = dualSeekBar.getProgress() / 1000f;
        int pick = -1;
        if (dir > 0) {
            // The 0.01 margin skips the corner the thumb is already on, so repeated presses
            // advance; past the last corner it stays on the last, and backward past the first
            // stays on the first.
            for (int i = 0; i < dualCornerLocalP.length; i++) if (dualCornerLocalP[i] > curP + 0.01f) { pick = i; break; }
            if (pick < 0) pick = dualCornerLocalP.length - 1;
        } else {
            for (int i = dualCornerLocalP.length - 1; i >= 0; i--) if (dualCornerLocalP[i] < curP - 0.01f) { pick = i; break; }
            if (pick < 0) pick = 0;
        }
        jumpToDualCorner(dualCornerLocalP[pick]);
    }

    /** Refreshes the sector segments, reference label and comparison picker. */
    private void refreshDualUi() {
        styleSeg(segDualS1, dualSectorIdx == 0);
        styleSeg(segDualS2, dualSectorIdx == 1);
        styleSeg(segDualS3, dualSectorIdx == 2);
        if (dualRefLabel != null) dualRefLabel.setText(
            strings.referenceLapLabel + dualRefLapAbs + " \u00b7 "
            + sectorTimeStr(dualSectorIdx, dualRefLapAbs) + strings.fastestSuffix);
        if (dualCmpPick  != null) dualCmpPick.setText(
            strings.compareLapLabel + dualCmpLapAbs + " \u00b7 "
            + sectorTimeStr(dualSectorIdx, dualCmpLapAbs) + " \u25be");
    }

    private void refreshDualPlayBtn() {
        if (dualPlayBtn != null) dualPlayBtn.setText(dualPlaying ? "\u275a\u275a" : "\u25b6");
    }

    /** Sector time of a lap as "12.34s", "—" when missing. */
    private String sectorTimeStr(int sectorIdx, int lapAbs) {
        if (analysisData == null) return "\u2014";
        AnalysisData.SectorPerLap pl = analysisData.findSectorLap(sectorIdx, lapAbs);
        if (pl != null && !Double.isNaN(pl.timeS) && pl.timeS > 0) {
            return String.format(Locale.US, "%.2fs", pl.timeS);
        }
        return "\u2014";
    }

    private void showDualCmpPopup(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        List<Integer> laps = new ArrayList<>();
        // Valid laps from lapTraces other than the reference are listed in lap order, with the lap
        // number as item id for the click handler.
        for (LapTrace t : lapTraces) {
            if (t.absoluteLapIdx == dualRefLapAbs || !isValidRacingLap(t.absoluteLapIdx)) continue;
            laps.add(t.absoluteLapIdx);
        }
        Collections.sort(laps);
        for (int i = 0; i < laps.size(); i++) {
            int lap = laps.get(i);
            boolean covered = videoCoveredLapIdx.contains(lap);
            MenuItem entry = menu.getMenu().add(0, lap, i,
                    "L" + lap + " \u00b7 " + sectorTimeStr(dualSectorIdx, lap) + (covered ? "" : strings.noVideoSuffix));
            // Laps without video stay visible with their sector time but cannot be chosen.
            if (!covered) entry.setEnabled(false);
        }
        menu.setOnMenuItemClickListener(item -> {
            dualCmpLapAbs = item.getItemId();
            rebuildDualForSelection(true);
            return true;
        });
        menu.show();
    }

    private void renderDualOverlays(double refT, double cmpT) {
        if (dualOverlayRenderer == null) return;
        renderOverlayToSurface(dualOverlayRenderer, overlaySurface, refT);
        // One renderer draws both surfaces, each at its own player's time.
        renderOverlayToSurface(dualOverlayRenderer, overlaySurface2, cmpT);
    }

    /** Nearest comparison-lap sample to (refX, refY), searching forward from the last match. */
    private int nearestCmpIndex(float refX, float refY) {
        // Squared distances avoid square roots. Starting two samples before the last match allows
        // small back-steps but keeps a later crossing of the same spot out of reach; callers reset
        // the hint to the sector start before jumps.
        int s = Math.max(dualCmpSectStart, dualCmpLastMatch - 2);
        int e = dualCmpSectEnd;
        int best = s;
        float bestD = Float.MAX_VALUE;
        float[] xs = dualCmpLap.xs, ys = dualCmpLap.ys;
        for (int i = s; i <= e; i++) {
            float dx = xs[i] - refX;
            float dy = ys[i] - refY;
            float d = dx * dx + dy * dy;
            if (d < bestD) { bestD = d; best = i; }
        }
        dualCmpLastMatch = best;
        return best;
    }

    /** 双路时间差文本: "+0.43s" / "-0.22s"；落后为红、领先为绿、持平为白。 */
    private void updateDualDelta(double deltaS) {
        if (dualDeltaText == null) return;
        String sign = deltaS >= 0 ? "+" : "";
        String txt = sign + String.format(Locale.US, "%.2f", deltaS) + "s";
        dualDeltaText.setText("\u0394 " + txt);
        int color;
        // A 5 ms dead band shows white for ties: +0.004 is white, +0.01 red, -0.01 green.
        if (deltaS > 0.005) color = 0xFFEF4444;
        else if (deltaS < -0.005) color = 0xFF10B981;
        else color = 0xFFFFFFFF;
        dualDeltaText.setTextColor(color);
    }

    private void handleVideoPicked(Uri uri) {
        Log.i(TAG, "video picked: " + uri + " (hasLastGood=" + hasLastGoodVideo + ")");

        // Keep read access to the URI across app restarts
        try {
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Throwable ignored) {}

        // A file already associated with this session is applied from the store without reading
        // GPS again.
        if (tryRecallAssoc(uri)) return;

        // With a good video already playing, the new pick is only verified and replaces it once a
        // match is applied.
        if (hasLastGoodVideo) {
            if (extractStatus != null) {
                extractStatus.setVisibility(View.VISIBLE);
                extractStatus.setText(strings.verifyingVideo);
            }
        } else {
            // First video: start playback while matching runs in the background
            eagerLoadIntoPlayer(uri);
        }
        // GPS extraction and matching read the whole file, so they run off the main thread.
        new Thread(() -> validateVideoMatchesSession(uri)).start();
    }

    /** Loads the unclipped video into the player without waiting for the session match. */
    private void eagerLoadIntoPlayer(Uri uri) {
        currentVideoUri = uri;
        emptyPickerOverlay.setVisibility(View.GONE);
        if (overlaySurface != null) overlaySurface.setVisibility(View.VISIBLE);
        try {
            currentMediaItem = MediaItem.fromUri(uri);
            player.setMediaItem(currentMediaItem);
            player.prepare();
            LapTrace cur = currentLap();
            // Seeks to the lap start on the axis the current offset gives, before any match has
            // confirmed it.
            if (cur != null) player.seekTo((long) (cur.tStartV * 1000.0));
            player.setPlayWhenReady(true);
        } catch (Throwable t) {
            Log.e(TAG, "eagerLoadIntoPlayer failed", t);
            showError(strings.loadVideoFailedPrefix + t.getMessage());
        }
    }

    /** Extracts GPS from the video (DJI, then GoPro GPMF) and matches it against the session; runs off the UI thread. */
    private void validateVideoMatchesSession(Uri uri) {
        try {
            // The file duration is passed to both GPS readers; 0 when it cannot be read.
            double durS = readMp4DurationSec(uri);
            List<GpsSample> samples = DjiGpsExtractor.extractSparse(this, uri, durS);
            // The source tag records which reader produced samples; it stays no_gps when neither
            // does.
            String source = samples != null && !samples.isEmpty() ? "dji" : "no_gps";
            if (samples == null || samples.isEmpty()) {
                byte[] gpmf = AppUtils.readGpmdFromUri(this, uri);
                if (gpmf != null && gpmf.length > 0) {
                    samples = GpmfGpsParser.parseSparse(gpmf, durS, 40);
                    if (samples != null && !samples.isEmpty()) source = "gopro";
                }
            }
            if (analysisData != null && overlayTimeline != null) {
                // An empty list is still matched, so the matcher can return a result without GPS.
                List<GpsSample> input = samples == null ? new ArrayList<>() : samples;
                MatchResult result = VideoSessionMatcher.match(input, source,
                        overlayTimeline.curX, overlayTimeline.curY, overlayTimeline.times,
                        analysisData.projLat, analysisData.projLon);
                Log.i(TAG, "AnalysisActivity match: " + result);
                runOnUiThread(() -> handleMatchResult(result, uri));
            }
        } catch (Throwable t) {
            Log.w(TAG, "video match failed (non-fatal)", t);
        }
    }

    /** Clear player after unresolvable video (keeps overlays + spinner). */
    private void clearToEmptyState() {
        try { player.clearMediaItems(); } catch (Throwable ignored) {}
        if (sessionId != null) {
            try {
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                        .edit().remove(KEY_VIDEO_URI_PREFIX + sessionId).apply();
            } catch (Throwable ignored) {}
        }
        currentVideoUri = null;
        currentMediaItem = null;
        hasLastGoodVideo = false;

        if (overlaySurface != null) {
            // Wipe the canvas (in case old drawing lingers), then hide.
            try {
                SurfaceHolder h = overlaySurface.getHolder();
                // The canvas is cleared before hiding so a stale frame does not reappear when the
                // surface shows again.
                Canvas c = h.lockCanvas();
                if (c != null) {
                    c.drawColor(0, PorterDuff.Mode.CLEAR);
                    h.unlockCanvasAndPost(c);
                }
            } catch (Throwable ignored) {}
            overlaySurface.setVisibility(View.INVISIBLE);
        }

        if (emptyPickerOverlay != null) emptyPickerOverlay.setVisibility(View.VISIBLE);
        if (noVideoCoverageOverlay != null) noVideoCoverageOverlay.setVisibility(View.GONE);
    }

    private void launchFilePicker() {
        // The document picker returns a URI whose read grant handleVideoPicked then persists.
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType("video/*");
        try {
            filePickerLauncher.launch(pick);
        } catch (Throwable t) {
            Log.e(TAG, "launchFilePicker failed", t);
            showError(strings.filePickerFailedPrefix + t.getMessage());
        }
    }

    private void showError(String message) {
        // Without the status view the message is only logged.
        if (extractStatus != null) {
            extractStatus.setVisibility(View.VISIBLE);
            extractStatus.setText(message);
            return;
        }
        Log.e(TAG, "showError: " + message);
    }

    /** Dialog offering to pick another video or cancel; without a previous good video both clear the player. */
    private void showRejectDialog(String title, String message) {
        // Captured when the dialog opens; with an earlier good video both buttons leave it
        // playing.
        final boolean allowClear = !hasLastGoodVideo;
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(strings.pickOtherVideo, (d, w) -> {
                    if (allowClear) clearToEmptyState();
                    d.dismiss();
                    launchFilePicker();
                })
                .setPositiveButton(strings.cancel, (d, w) -> {
                    if (allowClear) clearToEmptyState();
                    d.dismiss();
                })
                .setCancelable(false)
                .show();
    }

    /** Reject dialog "pick another video" button (ConsentDialogListener kind 0). */
    public static void onRejectDialogRetry(AnalysisActivity activity, boolean allowClear, android.content.DialogInterface dialog, int which) {
        if (allowClear) activity.clearToEmptyState();
        dialog.dismiss();
        activity.launchFilePicker();
    }

    /** Reject dialog cancel button (ConsentDialogListener kind 1). */
    public static void onRejectDialogCancel(AnalysisActivity activity, boolean allowClear, android.content.DialogInterface dialog, int which) {
        if (allowClear) activity.clearToEmptyState();
        dialog.dismiss();
    }

    /** Applies a match result: clip playback to the overlap window, rebuild coverage, or ask the user. */
    private void handleMatchResult(MatchResult r, Uri uri) {
        if (extractStatus != null) extractStatus.setVisibility(View.GONE);
        if (r.status == MatchResult.Status.MATCHED) {
            // The offset and association are stored before the window is computed, so a recall
            // later gives the same result.
            syncOffsetS = r.syncOffsetS;
            persistAssoc(uri, r);

            // video_t = session_t - syncOffsetS
            double vStart = r.overlapStartSessionT - r.syncOffsetS;
            double vEnd   = r.overlapEndSessionT   - r.syncOffsetS;
            // Example: overlap 100–400 s in session time with offset 40 gives video 60–360 s; a
            // negative start is raised to 0, and an empty window gets 1 s.
            if (vStart < 0) vStart = 0;
            if (vEnd <= vStart) vEnd = vStart + 1.0;

            currentVideoUri = uri;
            // The file's probed duration caps the window end; this reads the file on the main
            // thread.
            double probedDurS = readMp4DurationSec(uri);
            videoWindowStartV = vStart;
            double clampedEnd = (probedDurS > 0) ? Math.min(vEnd, probedDurS) : vEnd;
            // an end of 1e8 s or more means unbounded
            videoWindowEndV = (clampedEnd < 1e8) ? clampedEnd : -1;
            Log.i(TAG, "video window [" + videoWindowStartV + ".." + videoWindowEndV
                    + "]s (probedDur=" + probedDurS + ")");

            emptyPickerOverlay.setVisibility(View.GONE);
            if (overlaySurface != null) overlaySurface.setVisibility(View.VISIBLE);

            // M3: clip only the end and start at the overlap, so positions stay whole-file video times.
            try {
                MediaItem.ClippingConfiguration cc =
                        new MediaItem.ClippingConfiguration.Builder()
                                .setEndPositionMs((long)(vEnd * 1000))
                                .build();
                currentMediaItem = new MediaItem.Builder()
                        .setUri(uri)
                        .setClippingConfiguration(cc)
                        .build();
                player.setMediaItem(currentMediaItem);
                // Seeking before prepare makes the first frame shown the start of the overlap.
                player.seekTo((long)(vStart * 1000));
                player.prepare();
                player.setPlayWhenReady(true);
                Log.i(TAG, "M3 clipped playback to video [" + vStart + ".." + vEnd + "]s");
            } catch (Throwable t) {
                // On failure the player keeps whatever item it had, while coverage below is still
                // rebuilt.
                Log.w(TAG, "ClippingConfiguration failed, fallback unclipped", t);
            }
            // Coverage uses the new offset and window, so spinner labels, the default lap and dual
            // eligibility all change here.
            rebuildLapTracesAndCoverage();
            int defaultIdx = pickDefaultLap();
            setupLapDropdown(defaultIdx);
            applyLapToViews(defaultIdx);
            hasLastGoodVideo = true;
            Log.i(TAG, "\u2713 matched, syncOffset=" + syncOffsetS + ", overlap=" + r.overlapDurationS()
                   + "s, lapTraces=" + lapTraces.size());
            return;
        }
        // A mismatch offers another pick; only a first, unmatched video is cleared.
        if (r.status == MatchResult.Status.MISMATCHED) {
            showRejectDialog(strings.wrongVideoTitle, strings.wrongVideoMessage + r.detail);
            return;
        }
        // Any other status is ignored and the current state stays.
        if (r.status == MatchResult.Status.NEEDS_CALIBRATION) {
            launchVideoAlign(uri);
        }
    }

    /** Opens VideoAlignActivity to set the offset manually; the track data is handed over statically. */
    private void launchVideoAlign(Uri uri) {
        if (overlayTimeline == null) {
            showRejectDialog(strings.cannotAlignNow, strings.traceNotReadyMessage);
            return;
        }
        pendingAlignUri = uri;
        AlignData ad = new AlignData();
        ad.videoUri = uri;
        ad.trackXs = overlayTimeline.curX;
        ad.trackYs = overlayTimeline.curY;
        ad.times = overlayTimeline.times;
        ad.laps = overlayTimeline.laps;
        // The track arrays travel through a static field on VideoAlignActivity rather than the
        // intent.
        VideoAlignActivity.alignData = ad;
        try {
            Intent it = new Intent(this, VideoAlignActivity.class);
            String la = getIntent().getStringExtra(EXTRA_LANG);
            if (la != null) it.putExtra(EXTRA_LANG, la);
            alignLauncher.launch(it);
        } catch (Throwable t) {
            Log.e(TAG, "launch VideoAlignActivity failed", t);
            pendingAlignUri = null;
            showRejectDialog(strings.alignPageFailed, t.getMessage());
        }
    }

    /** Active association if its URI is still readable, else the first readable stored one (made active). */
    private SessionAssoc pickAutoLoadAssoc() {
        if (sessionId == null) return null;
        SessionAssoc ac = SessionAssocStore.current(this, sessionId);
        // A stored URI counts only with a persisted read grant and a row from the content
        // resolver.
        if (ac != null && ac.videoUri != null && isUriUsable(Uri.parse(ac.videoUri))) return ac;
        for (Object o : SessionAssocStore.all(this, sessionId)) {
            SessionAssoc a = (SessionAssoc) o;
            if (a.videoUri != null && isUriUsable(Uri.parse(a.videoUri))) {
                // The first usable fallback is made current so the next start picks it directly.
                SessionAssocStore.makeCurrent(this, sessionId, a.fingerprint);
                Log.i(TAG, "current video unusable, fell back to " + a.fingerprint);
                return a;
            }
        }
        return null;
    }

    /** True when a persisted read permission exists for the URI and it still resolves. */
    private boolean isUriUsable(Uri u) {
        if (u == null) return false;
        try {
            for (UriPermission p : getContentResolver().getPersistedUriPermissions()) {
                if (p.getUri().equals(u) && p.isReadPermission()) {
                    // A URI whose query returns no row counts as unusable even with a grant.
                    try (Cursor c = getContentResolver().query(u, null, null, null, null)) {
                        return c != null && c.moveToFirst();
                    }
                }
            }
            Log.w(TAG, "video URI lost persistable permission: " + u);
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "isUriUsable check failed: " + t.getMessage());
            return false;
        }
    }

    /** Try to find a stored association (fingerprint-based). True if match found & installed. */
    private boolean tryRecallAssoc(Uri uri) {
        if (sessionId == null) return false;
        long[] lenOut = new long[1];
        String name = queryFileName(uri, lenOut);
        // The fingerprint comes from display name and size; a failed query gives a null name and
        // size 0.
        String fp = SessionAssocStore.fingerprint(name, lenOut[0]);
        SessionAssoc ac = SessionAssocStore.find(this, sessionId, fp);
        if (ac == null) return false;
        Log.i(TAG, "recall assoc fp=" + fp + " offset=" + ac.syncOffsetS + " method=" + ac.method);
        MatchResult r = SessionAssocStore.toMatch(ac);
        handleMatchResult(r, uri);
        return true;
    }

    /** Stores the match as an association keyed by the file fingerprint; keeps earlier duration and creation time. */
    private void persistAssoc(Uri uri, MatchResult r) {
        if (sessionId == null) return;
        try {
            long[] lenOut = new long[1];
            String name = queryFileName(uri, lenOut);
            String fp = SessionAssocStore.fingerprint(name, lenOut[0]);
            SessionAssoc prev = SessionAssocStore.find(this, sessionId, fp);
            SessionAssoc ac = new SessionAssoc();
            ac.fingerprint = fp;
            ac.videoUri = uri.toString();
            ac.fileName = name;
            ac.fileSize = lenOut[0];
            // An earlier duration and creation time are kept, so re-matching the same file changes
            // offset, window and method only.
            ac.durationMs = (prev != null && prev.durationMs > 0) ? prev.durationMs
                    : (long)(readMp4DurationSec(uri) * 1000.0);
            ac.syncOffsetS = r.syncOffsetS;
            // A window the store rejects is saved as NaN bounds.
            boolean ok = SessionAssocStore.hasWindow(r.overlapStartSessionT, r.overlapEndSessionT);
            ac.overlapStartSessionT = ok ? r.overlapStartSessionT : Double.NaN;
            ac.overlapEndSessionT = ok ? r.overlapEndSessionT : Double.NaN;
            ac.method = r.videoSource;
            ac.createdAtMs = (prev != null && prev.createdAtMs > 0) ? prev.createdAtMs : System.currentTimeMillis();
            SessionAssocStore.save(this, sessionId, ac);
        } catch (Throwable t) {
            Log.w(TAG, "persistAssoc failed (continuing): " + t.getMessage());
        }
    }

    /** Query display name + size from ContentResolver. */
    private String queryFileName(Uri uri, long[] sizeOut) {
        try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
            if (c == null || !c.moveToFirst()) return null;
            int ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int si = c.getColumnIndex(OpenableColumns.SIZE);
            String name = ni >= 0 ? c.getString(ni) : null;
            // Size goes out through the one-element array because the method returns the name.
            if (si >= 0 && sizeOut != null) sizeOut[0] = c.getLong(si);
            return name;
        } catch (Throwable t) { return null; }
    }

    /** Read MP4 duration via MediaMetadataRetriever. Returns seconds or 0 on failure. */
    private double readMp4DurationSec(Uri uri) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        ParcelFileDescriptor pfd = null;
        try {
            // file URIs are opened by path; other schemes through a file descriptor that is closed
            // in finally.
            if ("file".equals(uri.getScheme())) {
                mmr.setDataSource(uri.getPath());
            } else {
                pfd = getContentResolver().openFileDescriptor(uri, "r");
                if (pfd == null) return 0;
                mmr.setDataSource(pfd.getFileDescriptor());
            }
            String d = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Metadata duration is milliseconds as text: "12345" gives 12.345 s.
            return d == null ? 0 : Long.parseLong(d) / 1000.0;
        } catch (Throwable t) {
            return 0;
        } finally {
            try { mmr.release(); } catch (Throwable ignored) {}
            if (pfd != null) try { pfd.close(); } catch (Throwable ignored) {}
        }
    }

    /** Small buffers keep memory low when two players run at once. */
    private LoadControl smallBufferLoadControl() {
        // 2–8 s of buffer, playback starting after 0.5 s, and 1.5 s after a rebuffer.
        return new DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                /* minBufferMs        */ 2000,
                /* maxBufferMs        */ 8000,
                /* playbackMs         */ 500,
                /* rebufferMs         */ 1500)
            .build();
    }

    private void setupPlayer() {
        player = new ExoPlayer.Builder(this).setLoadControl(smallBufferLoadControl()).build();
        playerView.setPlayer(player);

        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Starting playback starts the frame loop; pausing outside dual mode draws one
                // update so map, chart and overlay show the paused frame.
                if (isPlaying) {
                    startFrameLoop();
                } else if (viewMode != ViewMode.DUAL_VIDEO) {
                    tickOnce();
                }
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                // The renderer is created on the first size report so it is sized to the real
                // video, not the fallback.
                if (overlayRenderer == null) initOverlayRenderer();
                if (viewMode == ViewMode.DUAL_VIDEO) {
                    String ratio = computeDualVideoRatio();
                    if (!ratio.equals(dualVideoRatioStr)) {
                        dualVideoRatioStr = ratio;
                        applyDualVideoLayout(true);
                    }
                }
            }
        });
    }

    /** Creates the overlay renderer sized to the video and applies the theme chosen in preferences. */
    private void initOverlayRenderer() {
        try {
            VideoSize vs = player.getVideoSize();
            // Without a reported size the renderer falls back to 1920x1080.
            int width = vs.width > 0 ? vs.width : 1920;
            int height = vs.height > 0 ? vs.height : 1080;
            overlayRenderer = new OverlayRenderer(width, height);
            try {
                // Themes other than CYBERPUNK and VINTAGE keep the renderer's own style.
                String ovTheme = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString("overlay_theme", "BROADCAST");
                if ("CYBERPUNK".equals(ovTheme)) {
                    try { Typeface oFont = ResourcesCompat.getFont(this, R.font.orbitron_black);
                        if (oFont != null) overlayRenderer.customMonoTypeface = oFont;
                    } catch (Throwable fe) {}
                    overlayRenderer.setStyle(OverlayStyle.CYBERPUNK);
                } else if ("VINTAGE".equals(ovTheme)) {
                    OverlayRenderer.loadFonts(this, overlayRenderer);
                    overlayRenderer.setStyle(OverlayStyle.VINTAGE);
                }
            } catch (Throwable te) {}
            overlayRenderer.setSectionVisible(6, false);
            MiniMapData mm = MiniMapData.fromOverlayEvents(overlayTimeline);
            if (mm != null && analysisData != null) mm = mm.withAnalysisAnnotations(analysisData);
            // Without a mini-map from the timeline, a fake oval is drawn instead.
            if (mm == null) mm = MiniMapData.makeFakeOval();
            overlayRenderer.setMiniMapData(mm);
            cachedMiniMap = mm;
            VideoTranscoder.resetState();
            runOnUiThread(() -> overlaySurface.setVisibility(View.VISIBLE));
            Log.i(TAG, "overlay renderer init OK: " + width + "x" + height);
        } catch (Throwable t) {
            Log.e(TAG, "initOverlayRenderer failed", t);
        }
    }

    private void startFrameLoop() {
        if (choreoRunning) return;
        if (choreographer == null) choreographer = Choreographer.getInstance();
        choreoRunning = true;
        choreographer.postFrameCallback(frameCallback);
    }

    private void tick() {
        if (player == null) return;
        // Dual mode has its own per-frame update; the no-video ticker drives two-view instead.
        if (viewMode == ViewMode.DUAL_VIDEO) { dualTick(); return; }
        if (noVideoMode) return;
        // Nothing to follow while the selected lap has no video
        if (currentDropdownIdx >= 0 && currentDropdownIdx < allSessionLapTraces.size()) {
            int absLap = allSessionLapTraces.get(currentDropdownIdx).absoluteLapIdx;
            if (!videoCoveredLapIdx.contains(absLap)) return;
        }
        double videoT = player.getCurrentPosition() / 1000.0;

        LapTrace curTrace = currentLap();
        if (curTrace != null) {
            mapView.setPlayheadAtT(videoT);
            // Map and chart take the raw player time, which matches tStartV and tEndV of
            // video-axis traces.
            chartView.setPlayheadAtT(videoT);
        }

        // Player-driven lap switch: when the playhead leaves the current lap, select the lap containing it.
        if (curTrace != null && (videoT < curTrace.tStartV - 0.5 || videoT > curTrace.tEndV + 0.5)) {
            int newDropdownIdx = findLapAt(videoT);
            if (newDropdownIdx >= 0 && newDropdownIdx != currentDropdownIdx) {
                currentDropdownIdx = newDropdownIdx;
                applyLapToViewsAuto(newDropdownIdx);
                // The spinner selection is posted and the index set first, so the callback for it
                // returns early instead of seeking.
                uiHandler.post(() -> lapDropdown.setSelection(newDropdownIdx, false));
            }
        }

        renderOverlayOnce(videoT);
    }

    /** Single update of playheads and overlay from the current player position. */
    private void tickOnce() {
        if (player == null) return;
        double videoT = player.getCurrentPosition() / 1000.0;
        if (currentLap() != null) {
            mapView.setPlayheadAtT(videoT);
            chartView.setPlayheadAtT(videoT);
        }
        renderOverlayOnce(videoT);
    }

    private void renderOverlayOnce(double videoT) {
        renderOverlayToSurface(overlayRenderer, overlaySurface, videoT);
    }

    /** Draws the overlay for time t onto the surface, letterboxed to keep the bitmap's aspect ratio. */
    private void renderOverlayToSurface(OverlayRenderer renderer, SurfaceView surface, double t) {
        if (renderer == null || surface == null) return;
        try {
            Bitmap bitmap = VideoTranscoder.renderOverlay(renderer, overlayTimeline, cachedMiniMap, analysisData, t, syncOffsetS);
            if (bitmap == null) return;
            SurfaceHolder holder = surface.getHolder();
            Canvas canvas = null;
            try {
                // API 26 and up draw through a hardware canvas; earlier versions use the software
                // lock.
                canvas = Build.VERSION.SDK_INT >= 26 ? holder.lockHardwareCanvas() : holder.lockCanvas();
                if (canvas == null) return;
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                int w = surface.getWidth();
                int h = surface.getHeight();
                if (w > 0 && h > 0) {
                    float aspect = (float) bitmap.getWidth() / bitmap.getHeight();
                    int left = 0, top = 0, right = w, bottom = h;
                    // Letterboxing: a 1920x1080 bitmap (aspect about 1.78) on a 1080x1920 surface
                    // is wider, so fitH = 607 and top = (1920 - 607) / 2 = 656.
                    if (aspect > (float) w / h) {
                        int fitH = (int) (w / aspect);
                        top = (h - fitH) / 2;
                        bottom = fitH + top;
                    } else {
                        int fitW = (int) (h * aspect);
                        left = (w - fitW) / 2;
                        right = fitW + left;
                    }
                    canvas.drawBitmap(bitmap, null, new Rect(left, top, right, bottom), null);
                }
            } finally {
                if (canvas != null) {
                    try { holder.unlockCanvasAndPost(canvas); } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "renderOverlayOnce failed", e);
        }
    }

    private void toggleDualPlay() {
        dualPlaying = !dualPlaying;
        if (dualPlaying) {
            // Restart the sector when play is pressed at its end
            if (dualRefLap != null && player != null) {
                double tRef = player.getCurrentPosition() / 1e3;
                // Within 50 ms of the sector end counts as the end, so play restarts both laps at
                // the sector start.
                if (tRef >= dualRefLap.tAtDistance(dualRefEndD) - 0.05) {
                    double tRefStart = dualRefLap.tAtDistance(dualRefStartD);
                    player.seekTo((long)(tRefStart * 1000));
                    if (player2 != null) player2.seekTo((long)(dualCmpLap.tsV[dualCmpSectStart] * 1e3f));
                    dualCmpLastMatch = dualCmpSectStart;
                }
            }
            if (player  != null) player.setPlayWhenReady(true);
            if (player2 != null) player2.setPlayWhenReady(true);
            startFrameLoop();
        } else {
            if (player  != null) player.setPlayWhenReady(false);
            if (player2 != null) player2.setPlayWhenReady(false);
            // Pausing re-seeks player2 to the comparison point nearest the reference position, so
            // the paused pair shows the same spot.
            dualGpsAlignAtCurrentP();
        }
        refreshDualPlayBtn();
    }

    /** Per-frame dual update: loops the sector, moves the SeekBar, delta, chart and corner. */
    private void dualTick() {
        if (dualRefLap == null || dualCmpLap == null || player == null) return;
        double tRefStart = dualRefLap.tAtDistance(dualRefStartD);
        double tRefEnd   = dualRefLap.tAtDistance(dualRefEndD);
        double tCmpStart = dualCmpLap.tsV[dualCmpSectStart];
        double tRef = player.getCurrentPosition() / 1e3;
        // loop back when the end is reached or the playhead is far before the sector start
        if (tRef >= tRefEnd - 0.02 || tRef < tRefStart - 0.6) {
            player.seekTo((long)(tRefStart * 1000));
            if (player2 != null) player2.seekTo((long)(tCmpStart * 1e3f));
            tRef = tRefStart;
        }
        float dRef = dualRefLap.distanceAtT(tRef);
        if (dRef < dualRefStartD) dRef = dualRefStartD;
        if (dRef > dualRefEndD)   dRef = dualRefEndD;
        // The divisor is at least 1 m, so a sector under a metre long does not divide by zero.
        float pRef = (dRef - dualRefStartD) / Math.max(1f, dualRefEndD - dualRefStartD);
        if (dualSeekBar != null) {
            dualSuppressSeek = true;
            dualSeekBar.setProgress((int)(pRef * 1000));
            dualSuppressSeek = false;
        }
        double tCmp = player2 != null ? player2.getCurrentPosition() / 1e3 : tCmpStart;
        // Elapsed time here comes from the players' clocks, unlike dualScrubTo's position match,
        // so speed ratio errors show up as delta.
        double deltaS = (tCmp - tCmpStart) - (tRef - tRefStart);
        updateDualDelta(deltaS);
        if (chartView != null) chartView.setPlayheadP(pRef, (float) deltaS);
        updateDualCurrentCorner(pRef);
        dualOverlayTick++;
        // Dual overlays are drawn every second frame, halving the two-surface rendering cost.
        if ((dualOverlayTick & 1) == 0) renderDualOverlays(tRef, player2 != null ? player2.getCurrentPosition() / 1e3 : tCmpStart);
    }

    /** Overlay renderer shared by both dual surfaces; sections 1, 2, 3, 5 and 6 are hidden. */
    private OverlayRenderer dualOverlayRenderer;
    private void ensureDualOverlayRenderer() {
        if (dualOverlayRenderer != null) return;
        try {
            // Without a reported size the dual renderer falls back to 1920x1080.
            int vw = 1920, vh = 1080;
            if (player != null) {
                VideoSize vs = player.getVideoSize();
                if (vs.width > 0) vw = vs.width;
                if (vs.height > 0) vh = vs.height;
            }
            dualOverlayRenderer = new OverlayRenderer(vw, vh);
            dualOverlayRenderer.setSectionVisible(1, false);
            dualOverlayRenderer.setSectionVisible(2, false);
            dualOverlayRenderer.setSectionVisible(3, false);
            dualOverlayRenderer.setSectionVisible(5, false);
            dualOverlayRenderer.setSectionVisible(6, false);
            try {
                String ovTheme = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString("overlay_theme", "BROADCAST");
                if ("CYBERPUNK".equals(ovTheme)) {
                    try { Typeface oFont = ResourcesCompat.getFont(this, R.font.orbitron_black);
                        if (oFont != null) dualOverlayRenderer.customMonoTypeface = oFont;
                    } catch (Throwable fe) {}
                    dualOverlayRenderer.setStyle(OverlayStyle.CYBERPUNK);
                } else if ("VINTAGE".equals(ovTheme)) {
                    OverlayRenderer.loadFonts(this, dualOverlayRenderer);
                    dualOverlayRenderer.setStyle(OverlayStyle.VINTAGE);
                }
            } catch (Throwable te) {}
            // The cached mini-map is reused when the main renderer built one; otherwise this
            // builds it and caches it for later.
            MiniMapData mm = cachedMiniMap;
            if (mm != null) { dualOverlayRenderer.setMiniMapData(mm); }
            else {
                mm = MiniMapData.fromOverlayEvents(overlayTimeline);
                if (mm != null && analysisData != null) mm = mm.withAnalysisAnnotations(analysisData);
                if (mm == null) mm = MiniMapData.makeFakeOval();
                dualOverlayRenderer.setMiniMapData(mm);
                cachedMiniMap = mm;
            }
        } catch (Throwable t) {
            Log.w(TAG, "ensureDualOverlayRenderer failed", t);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Players are released first, then the frame callback and no-video tick are removed.
        if (player != null) { player.release(); player = null; }
        if (player2 != null) { player2.release(); player2 = null; }
        // The frame callback and the no-video ticker are removed so they cannot fire after the
        // players are released.
        if (choreographer != null) choreographer.removeFrameCallback(frameCallback);
        if (noVideoTickRunnable != null) uiHandler.removeCallbacks(noVideoTickRunnable);
        if (tileFetcher != null) {
            // shutdownNow interrupts pending tile fetches and the cache is emptied before the
            // fetcher reference is dropped.
            tileFetcher.executor.shutdownNow();
            tileFetcher.tileCache.evictAll();
            tileFetcher = null;
        }
    }

    // Static accessors for the listener, task and callback classes of this screen.
    static ExoPlayer getPlayer(AnalysisActivity a) { return a.player; }
    static ExoPlayer getPlayer2(AnalysisActivity a) { return a.player2; }
    static MapView getMapView(AnalysisActivity a) { return a.mapView; }
    static LapTrace getCurrentLap(AnalysisActivity a) { return a.currentLap(); }
    static int getCurrentDropdownIdx(AnalysisActivity a) { return a.currentDropdownIdx; }
    static List<LapTrace> getAllSessionLapTraces(AnalysisActivity a) { return a.allSessionLapTraces; }
    static Set<Integer> getVideoCoveredLapIdx(AnalysisActivity a) { return a.videoCoveredLapIdx; }
    static boolean isNoVideoMode(AnalysisActivity a) { return a.noVideoMode; }
    static boolean getWasPlayingBeforeDrag(AnalysisActivity a) { return a.wasPlayingBeforeDrag; }
    static void setWasPlayingBeforeDrag(AnalysisActivity a, boolean v) { a.wasPlayingBeforeDrag = v; }
    static void tickFrame(AnalysisActivity a) { a.tick(); }
    static void tickSingle(AnalysisActivity a) { a.tickOnce(); }
    static Choreographer getChoreographer(AnalysisActivity a) { return a.choreographer; }
    static void clearChoreoRunning(AnalysisActivity a) { a.choreoRunning = false; }
    static boolean isChoreoRunning(AnalysisActivity a) { return a.choreoRunning; }
    static void beginFrameLoop(AnalysisActivity a) { a.startFrameLoop(); }
    static Handler getUiHandler(AnalysisActivity a) { return a.uiHandler; }
    static OverlayRenderer getOverlayRenderer(AnalysisActivity a) { return a.overlayRenderer; }
    static void initOverlayRendererNow(AnalysisActivity a) { a.initOverlayRenderer(); }
    static ViewMode getViewMode(AnalysisActivity a) { return a.viewMode; }
    static String probeDualVideoRatio(AnalysisActivity a) { return a.computeDualVideoRatio(); }
    static String getDualVideoRatioStr(AnalysisActivity a) { return a.dualVideoRatioStr; }
    static void setDualVideoRatioStr(AnalysisActivity a, String v) { a.dualVideoRatioStr = v; }
    static void applyDualVideoLayoutEnabled(AnalysisActivity a) { a.applyDualVideoLayout(true); }
    static void selectLapDropdown(AnalysisActivity a, int pos) { a.lapDropdown.setSelection(pos, false); }
    static void onNoVideoLapSelected(AnalysisActivity a, int pos) { a.lapDropdown.setSelection(pos, false); }
    static void showOverlaySurface(AnalysisActivity a) { a.overlaySurface.setVisibility(View.VISIBLE); }
    static boolean isDualSuppressSeek(AnalysisActivity a) { return a.dualSuppressSeek; }
    static void scrubDualTo(AnalysisActivity a, float p) { a.dualScrubTo(p); }
    static double getSessionDurationS(AnalysisActivity a) { return a.sessionDurationS; }
    static void setNoVideoCurrentTSec(AnalysisActivity a, double t) { a.noVideoCurrentTSec = t; }
    static void refreshNoVideoUi(AnalysisActivity a) { a.updateNoVideoUiFrame(); }
    static boolean isDualPlaying(AnalysisActivity a) { return a.dualPlaying; }
    static void clearDualPlaying(AnalysisActivity a) { a.dualPlaying = false; }
    static void updateDualPlayButton(AnalysisActivity a) { a.refreshDualPlayBtn(); }
    static void clearNoVideoPlaying(AnalysisActivity a) { a.noVideoPlaying = false; }
    static void updateNoVideoPlayButton(AnalysisActivity a) { a.refreshNoVideoPlayBtn(); }
    static int getSpinnerPosition(AnalysisActivity a) { return a.currentDropdownIdx; }
    static void setSpinnerPosition(AnalysisActivity a, int pos) { a.currentDropdownIdx = pos; }
    static void applySpinnerPosition(AnalysisActivity a, int pos) { a.applyLapToViews(pos); }
    static void seekVideoTimeFrom(AnalysisActivity a, float t) { a.seekToVideoTime(t); }
    static void onDualCornerSeek(AnalysisActivity a, int corner, float p) { a.jumpToDualCorner(p); }
    static void onVideoPickedValidate(AnalysisActivity a, Uri uri) { a.validateVideoMatchesSession(uri); }

    /**
     * Static form of the picker callback: a cancel, no data or no URI does nothing.
     */
    static void onVideoPickResult(AnalysisActivity a, ActivityResult r) {
        if (r.getResultCode() != RESULT_OK || r.getData() == null || r.getData().getData() == null) return;
        a.handleVideoPicked(r.getData().getData());
    }

    /**
     * Static form of the align callback with the same outcome: a chosen offset is applied as a
     * no_gps_aligned match, otherwise the player is cleared only when no earlier video was
     * matched.
     */
    static void onAlignResult(AnalysisActivity a, ActivityResult r) {
        Uri uri = a.pendingAlignUri;
        a.pendingAlignUri = null;
        double chosen = r.getResultCode() == RESULT_OK && r.getData() != null
                ? r.getData().getDoubleExtra("align_offset_s", Double.NaN) : Double.NaN;
        if (uri != null && !Double.isNaN(chosen)) {
            a.handleMatchResult(MatchResult.matched(chosen, 1.0, chosen, chosen + 1e9, 0, "no_gps_aligned",
                    String.format(Locale.US, a.strings.manualOffsetFormat, chosen)), uri);
        } else if (!a.hasLastGoodVideo) {
            a.clearToEmptyState();
        }
    }

    static void onDualCornerNextClick(AnalysisActivity a, View v) { a.stepDualCorner(+1); }
    static void onDualCornerPrevClick(AnalysisActivity a, View v) { a.stepDualCorner(-1); }
    static void onDualSpeedClick(AnalysisActivity a, View v) { a.cycleDualSpeed(); }
    static void onNoVideoPlayClick(AnalysisActivity a, View v) { a.toggleNoVideoPlayback(); }
    static void onRePickVideoClick(AnalysisActivity a, View v) { a.launchFilePicker(); }
    static void onPickVideoClick(AnalysisActivity a, View v) { a.launchFilePicker(); }
    static void onTwoViewClick(AnalysisActivity a, View v) { a.setViewMode(ViewMode.TWO_VIEW); }
    static void onThreeViewClick(AnalysisActivity a, View v) { a.setViewMode(ViewMode.THREE_VIEW); }
    static void onDualVideoModeClick(AnalysisActivity a, View v) { a.setViewMode(ViewMode.DUAL_VIDEO); }
    static void onDualSector1Click(AnalysisActivity a, View v) { a.setDualSector(0); }
    static void onDualSector2Click(AnalysisActivity a, View v) { a.setDualSector(1); }
    static void onDualSector3Click(AnalysisActivity a, View v) { a.setDualSector(2); }
    static void onBackClick(AnalysisActivity a, View v) { a.finish(); }
    static void onDualCmpPickClick(AnalysisActivity a, View v) { a.showDualCmpPopup(v); }
    static void onDualPlayClick(AnalysisActivity a, View v) { a.toggleDualPlay(); }
}
