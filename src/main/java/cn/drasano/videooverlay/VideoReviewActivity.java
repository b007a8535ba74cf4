/*
 * Runs the review screen for a recorded session. It loads the analysis, overlay timeline and
 * narration named in the intent, then ties a picked video to the session in one of three ways: by
 * reading GPS from the file and matching it, by replaying a stored match, or through the manual
 * alignment screen. Every route ends in handleMatchResult, which sets syncOffsetS (video time =
 * session time minus syncOffsetS) and the playable window that playback, the lap chip and the
 * export segments rely on. After initOverlayRendererOnce publishes overlayTimelineData, a
 * Choreographer loop calls renderOverlayOnce each frame. That call draws the overlay on a
 * transparent surface above the player and starts due narration clips, whose text shows as an
 * animated caption. Worker threads fetch or generate narration, run GPS matching and export, and
 * post their results back through runOnUiThread; the static methods at the end let listener and
 * task classes reach private members.
 */
package cn.drasano.videooverlay;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.media3.common.MediaItem;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import app.util.AppUtils;
import cn.drasano.videooverlay.match.DjiGpsExtractor;
import cn.drasano.videooverlay.match.GpmfGpsParser;
import cn.drasano.videooverlay.match.MatchResult;
import cn.drasano.videooverlay.match.VideoSessionMatcher;

import com.google.android.material.slider.RangeSlider;
import com.google.android.material.tabs.TabLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Review mode: plays a picked race video with the telemetry overlay, narration and export.
 */
public class VideoReviewActivity extends AppCompatActivity {
    /** Caption accent colors per narration persona. */
    private static final int CAPTION_COLOR_COACH = 0xFF00D4FF;
    private static final int CAPTION_COLOR_GIRL  = 0xFFFF66B0;

    /**
     * Intent extra keys read once in onCreate. The analysis and overlay extras are JSON file
     * paths, each narration pair names a JSON file plus a folder holding its audio clips, and
     * EXTRA_LANG is also passed on to VideoAlignActivity.
     */
    public static final String EXTRA_ANALYSIS_JSON_PATH = "analysisJsonPath";
    public static final String EXTRA_API_BASE = "apiBase";
    public static final String EXTRA_BRAND_WATERMARK = "brandWatermark";
    /** UI language ("en" => English, anything else => Chinese). */
    public static final String EXTRA_LANG = "lang";
    public static final String EXTRA_LINE_JSON_PATH = "lineAnalysisJsonPath";
    public static final String EXTRA_NARRATION_COACH_JSON = "narrationCoachJson";
    public static final String EXTRA_NARRATION_COACH_MP3_DIR = "narrationCoachMp3Dir";
    public static final String EXTRA_NARRATION_GIRL_JSON = "narrationGirlJson";
    public static final String EXTRA_NARRATION_GIRL_MP3_DIR = "narrationGirlMp3Dir";
    public static final String EXTRA_NARRATION_JSON_PATH = "narrationJsonPath";
    public static final String EXTRA_NARRATION_MP3_DIR = "narrationMp3Dir";
    public static final String EXTRA_OVERLAY_JSON_PATH = "videoOverlayJsonPath";
    public static final String EXTRA_SESSION_DURATION_S = "sessionDurationS";
    public static final String EXTRA_SESSION_ID = "sessionId";
    public static final String EXTRA_SESSION_RECORDED_AT = "sessionRecordedAt";
    public static final String EXTRA_SESSION_TITLE = "sessionTitle";
    /**
     * Holds the OverlayStyle name written by selectTheme; readSavedTheme maps a missing or unknown
     * value back to BROADCAST.
     */
    private static final String KEY_OVERLAY_THEME = "overlay_theme";
    /**
     * Preferences file holding the saved theme, the brand watermark that onCreate copies from the
     * intent, and a video_uri entry that a mismatched match removes.
     */
    private static final String PREFS_NAME = "video_overlay_shared";
    private static final String TAG = "VideoReviewActivity";

    private Strings strings;
    private ActivityResultLauncher<Intent> alignLauncher;
    /**
     * Session analysis from EXTRA_ANALYSIS_JSON_PATH. It is null when the path is absent or
     * loading failed; GPS matching then stops with missingSessionData, and no export segments are
     * built.
     */
    private AnalysisData analysisData;
    /**
     * Mini-map handed to the renderer in initOverlayRendererOnce and passed again to
     * VideoTranscoder.renderOverlay on every frame.
     */
    private MiniMapData cachedMiniMap;
    private Choreographer choreographer;
    private Uri currentVideoUri;
    private RangeSlider exportSlider;
    private Thread exportThread;
    private TextView exportTrimLabelView;
    /**
     * Last finished export. Share and open do nothing while it is null or the file is gone, and
     * retry-save shows a toast instead.
     */
    private File exportedFile;
    private ProgressBar extractProgressBar;
    private TextView extractStatus;
    private ActivityResultLauncher<Intent> filePickerLauncher;
    private PopupWindow lapPopup;
    private NarrationData narrCoachData;
    private NarrationData narrGirlData;
    private TextView narrationCaption;
    private NarrationPlayer narrationPlayer;
    private OverlayRenderer overlayRenderer;
    private SurfaceView overlaySurface;
    /**
     * Timeline as loaded in onCreate; GPS matching and manual alignment read its track points,
     * times and laps directly.
     */
    private OverlayTimeline overlayTimeline;
    /**
     * Same timeline, adopted by initOverlayRendererOnce. It stays null until the renderer exists,
     * so frame rendering, the lap list and export segments wait for that step.
     */
    private OverlayTimeline overlayTimelineData;
    /**
     * Video URI waiting for the alignment screen's result; the callback reads and clears it before
     * checking the result.
     */
    private Uri pendingAlignUri;
    private Button pickVideoBtn;
    private String pickedFileName;
    private long pickedFileSize;
    /**
     * Video that was picked or recalled. It is the export source, and startExport refuses to run
     * while it is null.
     */
    private Uri pickedVideoUri;
    private ExoPlayer player;
    private PlayerView playerView;
    private Handler renderHandler;
    /**
     * MediaPlayer for the bundled persona samples; starting a new sample releases the previous one
     * first.
     */
    private MediaPlayer samplePlayer;
    private double sessionDurationS;
    private String sessionId;
    private String sessionRecordedAtIso;
    private TextView sessionTitleView;
    private PopupWindow themePopup;
    private String currentPersona = "coach"; // "coach" | "girl" | "none"
    private boolean choreographerRunning = false;
    /**
     * Renders once and reposts itself while choreographerRunning is true, giving one overlay
     * render per display frame; clearing the flag ends the loop at the next frame.
     */
    private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override public void doFrame(long frameTimeNanos) {
            if (!choreographerRunning) return;
            renderOverlayOnce();
            choreographer.postFrameCallback(this);
        }
    };
    /**
     * Session time minus video time for the current match, in seconds. For example, 250 means
     * session second 300 appears at video second 50. Export segments and lap seek times subtract
     * it, and rendering and export receive it.
     */
    private double syncOffsetS = 0.0;
    /**
     * Frame counter for renderOverlayOnce; every 60th call logs diagnostics and refreshes the lap
     * chip.
     */
    private int renderTickCount = 0;
    /**
     * Lap-table row count the caption was last aligned to; -1 makes the first positive count
     * trigger alignCaptionWithLaps.
     */
    private int lastAlignedLapHistoryRows = -1;
    /** Laps that actually appear in the video, in video order. */
    private final List<PopupContent> videoLaps = new ArrayList<>();
    /**
     * Lap time of the analysis' best lap, used for the +/- deltas in the lap popup; 0 disables the
     * deltas.
     */
    private double bestLapTimeS = 0.0;
    /**
     * Lap number shown on the chip. -999 matches no lap, so setting it forces
     * updateChipForVideoTime to redraw.
     */
    private int lastChipLap = -999;
    /**
     * Export segments in video time, in start order, rebuilt by buildExportSegments; chip indices
     * and exportSelected refer to positions in this list.
     */
    private final List<ExportSegment> exportSegs = new ArrayList<>();
    /** Indices into exportSegs selected for export. */
    private final Set<Integer> exportSelected = new TreeSet<>();
    /**
     * Chip views parallel to exportSegs, so view i styles segment i.
     */
    private final List<TextView> exportChipViews = new ArrayList<>();
    /** Suppresses the slider callback while values are set from code. */
    private boolean suppressSliderCb = false;
    /**
     * Export trim range in video seconds. It is set from the slider or from the selected segments,
     * checked by setupTrimSlider and read by runExport.
     */
    private double trimStartS = 0.0;
    private double trimEndS = 0.0;
    /**
     * Video length in seconds, set from outside through setVideoDuration; while it is 0 or less,
     * the trim and segment sections stay hidden.
     */
    private double videoDurationS = 0.0;
    /**
     * Video-time window that overlaps the session, from the last MATCHED result;
     * buildExportSegments clamps segments to it when its end lies past its start.
     */
    private double playableRawStartS = 0.0;
    private double playableRawEndS = 0.0;
    private String apiBaseUrl = "https://karting.com.cn.example";
    /**
     * Set by the entitlement check when the server reports an overseas account without pro; it
     * disables generation only for personas that have nothing loaded.
     */
    private boolean narrationProLocked = false;
    /**
     * Busy flag per persona for server generation, so a second tap on the same generate button is
     * ignored until success or failure clears it.
     */
    private final Map<String, Boolean> narrationGenInProgress = new HashMap<>();
    /** Whether the caption was visible on the previous show, to decide on the slide-in animation. */
    private boolean captionWasVisible = false;
    /**
     * Error text from the latest saveToGallery call, null on success; callers read it right after
     * the call on the same worker thread.
     */
    private volatile String lastSaveError = null;
    /**
     * Mirrors the duck-video checkbox; when false, applyDuck keeps the video at full volume.
     */
    private boolean duckVideoEnabled = true;

    // Accessors used by the player listener and helpers outside this class.

    public static Strings stringsOf(VideoReviewActivity activity) {
        return activity.strings;
    }

    public static Choreographer choreographerOf(VideoReviewActivity activity) {
        return activity.choreographer;
    }

    public static TextView extractStatusOf(VideoReviewActivity activity) {
        return activity.extractStatus;
    }

    public static NarrationPlayer narrationPlayerOf(VideoReviewActivity activity) {
        return activity.narrationPlayer;
    }

    public static OverlayRenderer overlayRendererOf(VideoReviewActivity activity) {
        return activity.overlayRenderer;
    }

    public static ExoPlayer playerOf(VideoReviewActivity activity) {
        return activity.player;
    }

    public static Handler renderHandlerOf(VideoReviewActivity activity) {
        return activity.renderHandler;
    }

    public static double videoDurationOf(VideoReviewActivity activity) {
        return activity.videoDurationS;
    }

    public static void markFrameLoopStopped(VideoReviewActivity activity) {
        // Only clears the flag: the frame callback sees it on its next run and stops reposting,
        // and startFrameLoop can start a new loop afterwards.
        activity.choreographerRunning = false;
    }

    public static void setVideoDuration(VideoReviewActivity activity, double videoDurationS) {
        activity.videoDurationS = videoDurationS;
    }

    public static void hideCaptionOf(VideoReviewActivity activity) {
        activity.hideCaption();
    }

    public static void initOverlayRendererOf(VideoReviewActivity activity) {
        activity.initOverlayRendererOnce();
    }

    public static void renderOverlayOf(VideoReviewActivity activity) {
        activity.renderOverlayOnce();
    }

    public static void setupTrimSliderOf(VideoReviewActivity activity) {
        activity.setupTrimSlider();
    }

    public static void startFrameLoopOf(VideoReviewActivity activity) {
        activity.startFrameLoop();
    }

    /** Places the caption right under the lap table drawn by the overlay. */
    private void alignCaptionWithLaps() {
        // Repeats the fit-inside math of renderOverlayOnce so the caption lines up with the drawn
        // lap table. Example: a 1920x1080 video on a 2400x1080 surface is fitted by height and
        // centred at x 240 with scale 1. With 5 rows the table is 393 px wide and 273 px tall, and
        // the margin rounds to 44. That gives rightMargin 44+240 = 284 and a caption top of
        // 44+0+273 = 317 px plus 2 dp.
        View caption = findViewById(R.id.captionContainer);
        if (caption == null || player == null || overlaySurface == null) return;
        VideoSize videoSize = player.getVideoSize();
        int videoW = videoSize.width;
        int videoH = videoSize.height;
        int surfaceW = overlaySurface.getWidth();
        int surfaceH = overlaySurface.getHeight();
        // Returns while the video or the surface has no size yet; the layout listener and the
        // row-count check in renderOverlayOnce call it again later.
        if (videoW <= 0 || videoH <= 0 || surfaceW <= 0 || surfaceH <= 0) return;
        float videoAspect = (float) videoW / videoH;
        int left = 0;
        int top;
        int right;
        int bottom;
        // A video wider than the surface is fitted by width and centred vertically; otherwise it
        // is fitted by height and centred horizontally.
        if (videoAspect > (float) surfaceW / surfaceH) {
            int h = (int) (surfaceW / videoAspect);
            top = (surfaceH - h) / 2;
            bottom = h + top;
            right = surfaceW;
        } else {
            int w = (int) (surfaceH * videoAspect);
            left = (surfaceW - w) / 2;
            right = w + left;
            top = 0;
            bottom = surfaceH;
        }
        float scale = (right - left) / (float) videoW;
        // At least one row is assumed, so an empty table still reserves one row of height.
        int rows = Math.max(VideoTranscoder.rowCount, 1);
        // Table sizes are layout units converted to video pixels by videoW/880 and then to surface
        // pixels by scale. Each row adds 17 units, and 40 units are fixed.
        int lapsW = Math.round(180.0f * videoW / 880.0f * scale);
        int lapsH = Math.round((rows * 17 + 40) * videoW / 880.0f * scale);
        // The 20-unit outer margin, e.g. 43.6 px on a 1920-wide video at scale 1, is used both as
        // the right inset from the picture's edge (past any side bar) and above the table.
        float margin = videoW * 20.0f / 880.0f * scale;
        // surfaceW - right is the empty bar right of the picture, so the caption's right edge
        // matches the table's right edge inside the picture.
        int rightMargin = Math.round(margin) + surfaceW - right;
        int captionTop = Math.round(margin) + top + lapsH;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) caption.getLayoutParams();
        lp.width = lapsW;
        // A 2 dp gap separates the caption from the bottom of the table.
        lp.topMargin = Math.round(getResources().getDisplayMetrics().density * 2.0f) + captionTop;
        lp.rightMargin = rightMargin;
        caption.setLayoutParams(lp);
        Log.i(TAG, "alignCaptionWithLaps: video=" + videoW + "x" + videoH + " surface=" + surfaceW + "x" + surfaceH
                + " dst=[" + left + "," + top + "-" + right + "," + bottom + "] lapsW=" + lapsW + " lapsH=" + lapsH
                + " caption: w=" + lp.width + " topMargin=" + lp.topMargin + " rightMargin=" + lp.rightMargin);
    }

    private void applyCaptionTheme() {
        // Restyles the caption for the renderer's theme, or for BROADCAST when no renderer exists
        // yet. CYBERPUNK and VINTAGE draw a framed container and hide the accent and tag bars; the
        // default uses a dark inner fill with the accent bar visible.
        OverlayStyle theme = overlayRenderer != null ? overlayRenderer.style : OverlayStyle.BROADCAST;
        boolean cyber = theme == OverlayStyle.CYBERPUNK;
        boolean vintage = theme == OverlayStyle.VINTAGE;
        float density = getResources().getDisplayMetrics().density;
        View container = findViewById(R.id.captionContainer);
        View inner = findViewById(R.id.captionInner);
        View accentBar = findViewById(R.id.captionAccentBar);
        if (cyber) {
            float cut = density * 6.0f;
            // The right padding equals the chamfer cut so the text stays clear of the cut corner.
            if (container != null) container.setBackground(new ChamferedBorderDrawable(density * 1.0f, cut));
            if (inner != null) {
                inner.setBackgroundColor(0);
                inner.setPadding(Math.round(8.0f * density), Math.round(density * 3.0f), Math.round(cut),
                        Math.round(density * 4.0f));
            }
            if (accentBar != null) accentBar.setVisibility(View.GONE);
        } else if (vintage) {
            if (container != null) container.setBackground(new OverlayFrameDrawable(density, 1));
            if (inner != null) {
                inner.setBackgroundColor(0);
                float padX = density * 7.0f;
                inner.setPadding(Math.round(padX), Math.round(density * 3.0f), Math.round(padX), Math.round(5.0f * density));
            }
            if (accentBar != null) accentBar.setVisibility(View.GONE);
        } else {
            if (container != null) container.setBackground(null);
            if (inner != null) {
                inner.setBackgroundColor(0xDD0A0A14);
                float padX = density * 4.0f;
                float padY = 2.0f * density;
                inner.setPadding(Math.round(padX), Math.round(padY), Math.round(padX), Math.round(padY));
            }
            if (accentBar != null) accentBar.setVisibility(View.VISIBLE);
        }
        View tagBar = findViewById(R.id.captionTagBar);
        if (tagBar != null) tagBar.setVisibility(!cyber && !vintage ? View.VISIBLE : View.GONE);
        TextView personaTag = findViewById(R.id.captionPersonaTag);
        if (personaTag != null) {
            // The tag text is fixed; only its size, frame and colour vary with the theme.
            personaTag.setText("TR");
            personaTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, cyber ? 6.0f : 7.0f);
            if (vintage) {
                personaTag.setBackground(new OverlayFrameDrawable(density, 0));
                personaTag.setTextColor(0xFF1A130C);
                float padX = 4.0f * density;
                float padY = density * 1.0f;
                personaTag.setPadding(Math.round(padX), Math.round(padY), Math.round(padX), Math.round(padY));
            } else {
                personaTag.setBackground(null);
                personaTag.setPadding(0, 0, 0, 0);
                personaTag.setTextColor(cyber ? 0xFFFF2BD6 : 0xFFFFFFFF);
            }
        }
        if (narrationCaption != null) {
            int textColor = 0xFFFFFFFF;
            if (cyber) textColor = 0xFFE6FAFF;
            else if (vintage) textColor = 0xFFE6D6AC;
            narrationCaption.setTextColor(textColor);
        }
        // Runs last because the accent bar colour depends on both the theme and the persona.
        applyPersonaStyling(currentPersona);
    }

    /** Lowers the video volume while a narration caption is showing (if enabled). */
    private void applyDuck(boolean ducking) {
        // Drops the video to 70 percent volume while a caption shows, if ducking is enabled; every
        // other combination restores full volume. Errors from the player are swallowed.
        if (player != null) {
            try {
                player.setVolume(duckVideoEnabled && ducking ? 0.7f : 1.0f);
            } catch (Throwable ignored) {}
        }
    }

    private void applyImmersive() {
        // API 30 and later hide both system bars through WindowInsetsController and let a swipe
        // show them briefly. Older versions use the deprecated system UI flags in sticky immersive
        // mode.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
            return;
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void applyPersonaStyling(String persona) {
        View accentBar = findViewById(R.id.captionAccentBar);
        // Returns when the accent bar is missing. Otherwise a themed colour wins over the persona
        // colour, so persona colours show only in the default theme.
        if (accentBar == null) return;
        OverlayStyle theme = overlayRenderer != null ? overlayRenderer.style : OverlayStyle.BROADCAST;
        int color;
        if (theme == OverlayStyle.CYBERPUNK) {
            color = 0xFFFF2BD6;
        } else if (theme == OverlayStyle.VINTAGE) {
            color = 0xFFC8A45E;
        } else if ("girl".equals(persona)) {
            color = CAPTION_COLOR_GIRL;
        } else {
            color = CAPTION_COLOR_COACH;
        }
        accentBar.setBackgroundColor(color);
        ProgressBar countdown = findViewById(R.id.captionCountdown);
        if (countdown != null) {
            // The countdown bar uses the same RGB with the alpha replaced by 0x99, about 60
            // percent opacity.
            countdown.setProgressTintList(ColorStateList.valueOf(color & 0xffffff | 0x99000000));
        }
    }

    /** Loads server-cached narration for each persona in the background. */
    private void autoLoadCachedNarrations() {
        // Starts one thread per persona, each asking the server for an existing cached narration
        // in that persona's voice. Nothing is generated here, so a missing cache is only logged.
        for (String persona : new String[]{"coach", "girl"}) {
            final String voice = "coach".equals(persona) ? "young" : "bashful";
            new Thread(() -> fetchCachedNarration(persona, voice),
                    "narr-autoload-" + persona).start();
        }
    }

    private void fetchCachedNarration(String persona, String voice) {
        // Runs off the UI thread. A 404 (null body) or an empty event list ends quietly. Otherwise
        // each event's audio is taken from disk or downloaded, and the loaded set is handed to the
        // UI thread.
        try {
            String body = httpReq("/api/sessions/" + sessionId + "/narration?persona=" + persona + "&voice=" + voice,
                    "GET", null, 15000);
            if (body == null) {
                Log.i(TAG, "auto-load " + persona + ": no cache (will need manual generate)");
                return;
            }
            JSONObject obj = new JSONObject(body);
            String voiceTag = obj.optString("voice_tag", voice);
            JSONArray events = obj.optJSONArray("events");
            if (events == null || events.length() == 0) return;
            // Uses the same folder naming as runNarrationGeneration, so both write into one folder
            // per session, persona and voice tag.
            File dir = new File(getExternalCacheDir(), "narr_" + sessionId + "_" + persona + "_" + voiceTag);
            if (!dir.exists() && !dir.mkdirs()) return;
            int count = events.length();
            ArrayList<NarrationData.Event> list = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                JSONObject ev = events.getJSONObject(i);
                String audioUrl = ev.isNull("audioUrl") ? null : ev.optString("audioUrl", null);
                if (audioUrl == null || audioUrl.isEmpty()) continue;
                // Each file name follows the event's index in the server list, not in the loaded
                // list, so skipped events leave gaps in the numbering.
                String fileName = String.format(Locale.US, "narr_%03d.mp3", i);
                File audio = new File(dir, fileName);
                // An existing file of at least 100 bytes counts as already downloaded and is
                // reused. A failed download drops only that event, not the whole set.
                if ((audio.exists() && audio.length() >= 100L) || downloadToFile(audioUrl, audio)) {
                    // Missing fields default to t_v 0, empty text, lap -1 and a 3 s duration.
                    list.add(new NarrationData.Event(ev.optDouble("t_v", 0.0),
                            ev.optString("text", ""),
                            ev.has("lap") && !ev.isNull("lap") ? ev.optInt("lap", -1) : -1,
                            ev.optDouble("duration_s", 3.0),
                            fileName));
                }
            }
            if (!list.isEmpty()) {
                NarrationData data = new NarrationData(persona, voiceTag,
                        list.toArray(new NarrationData.Event[0]), dir.getAbsolutePath());
                runOnUiThread(() -> applyAutoLoadedNarration(persona, data, list));
            }
        } catch (Throwable t) {
            Log.w(TAG, "auto-load " + persona + " failed: " + t.getMessage());
        }
    }

    private void applyAutoLoadedNarration(String persona, NarrationData data, List<NarrationData.Event> events) {
        // Stores the set, then switches playback to it when narration is off or unset, or when
        // this persona is the only one loaded. With the default coach selection, whichever persona
        // arrives first is applied; the second only becomes selectable.
        if ("coach".equals(persona)) {
            narrCoachData = data;
        } else {
            narrGirlData = data;
        }
        // The player is created lazily here because onCreate creates it only when the intent
        // carried narration.
        if (narrationPlayer == null) initNarrationPlayer();
        if ("none".equals(currentPersona) || currentPersona == null
                || (narrCoachData != null && narrGirlData == null && "coach".equals(persona))
                || (narrGirlData != null && narrCoachData == null && "girl".equals(persona))) {
            currentPersona = persona;
            applyPersonaStyling(persona);
            narrationPlayer.setNarration(data);
            narrationPlayer.syncTo(player != null ? player.getCurrentPosition() / 1000.0 : 0.0);
        }
        refreshNarrationTabUI();
        Log.i(TAG, "auto-loaded " + persona + " (" + events.size() + " events)");
    }

    /**
     * Builds the export segment list (laps plus pit gaps) in video time,
     * clipped to the playable window.
     */
    private void buildExportSegments() {
        // Builds lap and pit segments in session time, shifts them into video time by syncOffsetS,
        // then clips them to the playable window; the result feeds the export chips.
        exportSegs.clear();
        if (analysisData == null || analysisData.laps == null || overlayTimelineData == null) return;
        double dur = videoDurationS;
        double offset = syncOffsetS;

        List<AnalysisData.LapInfo> dealList = new ArrayList<>();
        for (AnalysisData.LapInfo l : analysisData.laps) {
            // Drops laps without a start or with a non-positive length, then sorts the rest by
            // start time.
            if (l.startTS > 0 && l.endTS > l.startTS) dealList.add(l);
        }
        dealList.sort((a, b) -> Double.compare(a.startTS, b.startTS));

        int bestIdx = analysisData.bestLapIndex1Based;
        // The timeline's first and last times bound the leading and trailing pit segments.
        double computedTimelineStart = overlayTimelineData.times.length > 0 ? overlayTimelineData.times[0] : 0;
        double computedTimelineEnd = overlayTimelineData.times.length > 0
                ? overlayTimelineData.times[overlayTimelineData.times.length - 1] : 0;

        // Session-time ranges: laps plus the pit gaps between them
        List<ExportSegment> dealsSeg = new ArrayList<ExportSegment>();
        double lastServerEnd = computedTimelineStart;
        for (AnalysisData.LapInfo l : dealList) {
            // A gap of more than 1 s before a lap becomes a PIT segment. Example: with offset 100,
            // timeline start 50 and a first lap at 120..180, the 70 s gap gives PIT at video
            // -50..20 and the lap at 20..80.
            if (l.startTS - lastServerEnd > 1.0) {
                dealsSeg.add(new ExportSegment("PIT",
                        lastServerEnd - offset, l.startTS - offset, true, false));
            }
            // Valid laps are labelled L plus their index. Invalid laps show their warmup or
            // cooldown phase, or fall back to L plus their index.
            String lbl = l.isValid ? ("L" + l.index)
                    : ("warmup".equals(l.phase) ? "warmup"
                    : ("cooldown".equals(l.phase) ? "cooldown" : "L" + l.index));
            dealsSeg.add(new ExportSegment(lbl, l.startTS - offset, l.endTS - offset,
                    false, l.index == bestIdx));
            // Taking the max keeps an overlapping lap from moving the pit cursor backwards.
            lastServerEnd = Math.max(lastServerEnd, l.endTS);
        }
        if (computedTimelineEnd - lastServerEnd > 1.0) {
            dealsSeg.add(new ExportSegment("PIT", lastServerEnd - offset,
                    computedTimelineEnd - offset, true, false));
        }

        // Clamp to the playable window so no unplayable range is offered
        double winS = (playableRawEndS > playableRawStartS) ? Math.max(0, playableRawStartS) : 0;
        double winE = (playableRawEndS > playableRawStartS) ? Math.min(dur, playableRawEndS) : dur;
        // Continuing the example with a window of 0..600, the PIT at -50..20 becomes 0..20, and
        // pieces shorter than 0.5 s after clipping are dropped. Without a valid window, the whole
        // video 0..dur is used.
        for (ExportSegment seg : dealsSeg) {
            double cs = Math.max(winS, seg.startS);
            double ce = Math.min(winE, seg.endS);
            if (ce - cs >= 0.5) exportSegs.add(new ExportSegment(seg.label, cs, ce, seg.isPit, seg.isBest));
        }
        Log.i(TAG, "buildExportSegments: " + exportSegs.size() + " segs (syncOff=" + offset
                + ", dur=" + dur + ", window=[" + winS + "," + winE + "])");
    }

    /** Collects each lap that appears in the video timeline, in order of first appearance. */
    private void buildVideoLaps() {
        // Lists each lap number the timeline shows, once, at its first timeline time converted to
        // video time. Each entry carries the lap time, best flag and phase tag from the analysis;
        // the lap chip and lap popup use this list.
        videoLaps.clear();
        bestLapTimeS = 0;
        if (overlayTimelineData == null) return;

        // -1 stands for no analysis, so no lap is flagged best.
        int bestServerIdx = analysisData != null ? analysisData.bestLapIndex1Based : -1;
        if (analysisData != null) {
            AnalysisData.LapInfo bl = analysisData.findLap(bestServerIdx);
            if (bl != null) bestLapTimeS = bl.lapTimeS;
        }

        int len = overlayTimelineData.times.length;
        int prevLap = -999;
        for (int i = 0; i < len; i++) {
            int lapVal = overlayTimelineData.laps[i];
            // Only a change of lap value can add an entry, and values of 0 or below are skipped;
            // the inner loop drops a lap number already listed when the timeline returns to it.
            if (lapVal > 0 && lapVal != prevLap) {
                boolean dup = false;
                for (PopupContent existing : videoLaps) {
                    if (existing.lapNumber == lapVal) { dup = true; break; }
                }
                if (!dup) {
                    double videoT = overlayTimelineData.times[i];
                    // Without an offset of its own the timeline is in session time, as renderOverlay reads it.
                    if (Math.abs(overlayTimelineData.syncOffset) < 1e-6) videoT -= syncOffsetS;
                    double lapTime = 0;
                    String phase = "";
                    if (analysisData != null) {
                        AnalysisData.LapInfo ld = analysisData.findLap(lapVal);
                        if (ld != null) {
                            lapTime = ld.lapTimeS;
                            // An invalid lap's tag takes precedence over warmup and cooldown.
                            if (!ld.isValid) phase = strings.invalidLapTag;
                            else if ("warmup".equals(ld.phase)) phase = strings.warmupTag;
                            else if ("cooldown".equals(ld.phase)) phase = strings.cooldownTag;
                        }
                    }
                    videoLaps.add(new PopupContent(lapVal, videoT, lapTime, lapVal == bestServerIdx, phase));
                }
            }
            prevLap = lapVal;
        }
        Log.i(TAG, "buildVideoLaps: " + videoLaps.size() + " laps in video, best=L" + bestServerIdx);
    }

    /** Checks the narration entitlement unless the API is the domestic one. */
    private void checkNarrationEntitlement() {
        // Checks only when the API base URL lacks the .com.cn suffix; the request runs on its own
        // thread.
        if (apiBaseUrl != null && !apiBaseUrl.contains(".com.cn")) {
            new Thread(this::fetchNarrationEntitlement).start();
        }
    }

    private void fetchNarrationEntitlement() {
        // Locks generation only when the server reports isOverseas true and pro false. A 404,
        // another error status or a parse failure leaves narrationProLocked false.
        try {
            String body = httpReq("/api/entitlement", "GET", null, 10000);
            if (body != null) {
                JSONObject obj = new JSONObject(body);
                if (obj.optBoolean("isOverseas", false) && !obj.optBoolean("pro", false)) {
                    narrationProLocked = true;
                    runOnUiThread(this::refreshNarrationTabUI);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "narration entitlement check failed (fail-open, \u4e0d\u9501)", t);
        }
    }

    private void deleteQuietly(ContentResolver resolver, Uri uri) {
        // Removes a half-written media row; failures are ignored so the caller's own error report
        // stands.
        if (uri == null) return;
        try {
            resolver.delete(uri, null, null);
        } catch (Throwable ignored) {}
    }

    /** Extracts GPS from the video (DJI, then GoPro GPMF) and matches it against the session. */
    private void doGpmfAndAlign(Uri uri) {
        // Runs on a worker thread started by handleVideoPicked. Progress and errors reach the UI
        // through showProgress and showError, which post to the UI thread.
        showProgress(0, strings.extractingGps);
        try {
            // The duration comes from the container metadata and is 0 when unreadable; both
            // extractors receive it.
            double videoDurationSec = readMp4DurationSec(uri);
            Log.i(TAG, "video duration: " + videoDurationSec + "s");

            String source = "no_gps";
            // DjiGpsExtractor is tried first, and GPMF parsing runs only when it returns nothing.
            // source records which one produced samples and stays no_gps when neither did.
            List samples = DjiGpsExtractor.extractSparse(this, uri, videoDurationSec);
            if (samples != null && !samples.isEmpty()) {
                source = "dji";
                Log.i(TAG, "extracted DJI GPS: " + samples.size() + " samples");
            } else {
                byte[] gpmf = extractGpmfRaw(uri);
                if (gpmf != null && gpmf.length > 0) {
                    samples = GpmfGpsParser.parseSparse(gpmf, videoDurationSec, 40);
                    if (samples != null && !samples.isEmpty()) {
                        source = "gopro";
                        Log.i(TAG, "extracted GoPro GPS: " + samples.size() + " samples");
                    }
                }
            }

            // The session check comes after extraction, so a missing analysis or timeline is
            // reported only after the file has been read.
            if (analysisData == null || overlayTimeline == null) {
                showError(strings.missingSessionData);
                return;
            }

            // An empty list still goes to the matcher with source no_gps, so the matcher, not this
            // method, decides the status.
            if (samples == null) samples = new ArrayList<>();

            showProgress(60, strings.matchingSession);
            // Compares the video samples with the session track points and times, passing the
            // analysis' projLat and projLon.
            MatchResult match = VideoSessionMatcher.match(
                    samples, source,
                    overlayTimeline.curX, overlayTimeline.curY,
                    overlayTimeline.times,
                    analysisData.projLat, analysisData.projLon);

            Log.i(TAG, "match: " + match);
            // The result is applied on the UI thread because handleMatchResult touches the player
            // and views.
            runOnUiThread(() -> handleMatchResult(match, uri));
        } catch (Throwable t) {
            Log.e(TAG, "GPS match failed", t);
            showError(strings.gpsMatchFailed + t.getMessage());
        }
    }

    private boolean downloadToFile(String url, File dest) {
        // Downloads with a 15 s connect timeout and a 60 s read timeout. It returns false on a
        // non-2xx status or any exception instead of throwing.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.w(TAG, "downloadToFile " + url + " HTTP " + code);
                return false;
            }
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[8192];
                int read;
                while ((read = in.read(buf)) > 0) {
                    out.write(buf, 0, read);
                }
            } catch (Throwable t) {
                // a partial file must not be taken for a cached download later
                dest.delete();
                throw t;
            }
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "downloadToFile failed: " + url, t);
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Raw GPMF payload of the MP4, or null when none is present. */
    private byte[] extractGpmfRaw(Uri uri) {
        return AppUtils.readGpmdFromUri(this, uri);
    }

    private static String formatLapTimeShort(double sec) {
        // Example: 83.456 gives m 1 and s 23.456, shown as 1:23.46; 45.2 gives 45.20s; 61.5 gives
        // 1:01.50 because %05.2f zero-pads the seconds. Zero or negative times give an empty
        // string.
        if (sec <= 0) return "";
        int m = (int)(sec/60); double s = sec - m*60;
        if (m>0) return String.format(Locale.US, "%d:%05.2f", m, s);
        return String.format(Locale.US, "%.2fs", s);
    }

    /** Format seconds as m:ss. */
    private static String formatMmSs(double sec) {
        // Rounds to whole seconds and clamps negatives to 0: 125.6 becomes 126, shown as 2:06.
        int s = (int) Math.round(sec < 0 ? 0 : sec);
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    private void generateNarrationAsync(String persona, String voice, Button genBtn, TextView statusView,
            RadioButton personaBtn) {
        // Runs on the UI thread. It stops without a session id or while this persona is already
        // generating; otherwise it marks the persona busy, shows progress text and hands the
        // network work to a named thread.
        if (sessionId == null) {
            Toast.makeText(this, strings.noSessionId, Toast.LENGTH_SHORT).show();
            return;
        }
        Boolean busy = narrationGenInProgress.get(persona);
        if (busy != null && busy) return;
        narrationGenInProgress.put(persona, Boolean.TRUE);
        String personaName = "coach".equals(persona) ? strings.coachName : strings.girlName;
        genBtn.setEnabled(false);
        genBtn.setText(strings.generating);
        statusView.setVisibility(View.VISIBLE);
        statusView.setTextColor(0xFFFFD700);
        statusView.setText(strings.generatingStatusPrefix + personaName + strings.generatingStatusSuffix);
        new Thread(() -> runNarrationGeneration(persona, voice, statusView, personaName, personaBtn, genBtn),
                "narr-gen-" + persona).start();
    }

    /** Fetches cached narration or asks the server to generate it and polls, then downloads the audio. */
    private void runNarrationGeneration(String persona, String voice, TextView statusView, String personaName,
            RadioButton personaBtn, Button genBtn) {
        // Runs on the worker thread. A 404 means no cached set exists, so it posts a generate
        // request and polls every 15 s, up to 40 times (about 10 minutes), then downloads each
        // event's audio into the cache folder.
        try {
            String body = httpReq("/api/sessions/" + sessionId + "/narration?persona=" + persona + "&voice=" + voice,
                    "GET", null, 15000);
            boolean generated;
            if (body == null) {
                runOnUiThread(() -> statusView.setText(strings.submittingPrefix + personaName + strings.submittingSuffix));
                String generatePath = "/api/sessions/" + sessionId + "/narration/generate?persona=" + persona;
                if (httpReq(generatePath, "POST", null, 15000) == null) {
                    throw new Exception(strings.generateRequestFailed);
                }
                long startMs = System.currentTimeMillis();
                for (int attempt = 0; attempt < 40; attempt++) {
                    try {
                        Thread.sleep(15000L);
                    } catch (InterruptedException e) {
                        // An interrupt keeps the flag set and stops polling; body is then still
                        // null, so the timeout error is raised.
                        Thread.currentThread().interrupt();
                        break;
                    }
                    long elapsedS = (System.currentTimeMillis() - startMs) / 1000L;
                    runOnUiThread(() -> statusView.setText(strings.waitingPrefix + elapsedS + strings.waitingSuffix));
                    body = httpReq("/api/sessions/" + sessionId + "/narration?persona=" + persona + "&voice=" + voice,
                            "GET", null, 15000);
                    if (body != null) {
                        Log.i(TAG, "narration ready after " + elapsedS + "s polling");
                        break;
                    }
                }
                if (body == null) throw new Exception(strings.generateTimeout);
                generated = true;
            } else {
                runOnUiThread(() -> statusView.setText(strings.loadingCached));
                generated = false;
            }

            JSONObject obj = new JSONObject(body);
            String voiceTag = obj.optString("voice_tag", voice);
            JSONArray events = obj.optJSONArray("events");
            if (events == null || events.length() == 0) throw new Exception(strings.noEvents);
            File dir = new File(getExternalCacheDir(), "narr_" + sessionId + "_" + persona + "_" + voiceTag);
            if (!dir.exists() && !dir.mkdirs()) throw new Exception(strings.cacheDirFailed + dir);
            int count = events.length();
            ArrayList<NarrationData.Event> list = new ArrayList<>(count);
            int failed = 0;
            for (int i = 0; i < count; i++) {
                JSONObject ev = events.getJSONObject(i);
                String audioUrl = ev.isNull("audioUrl") ? null : ev.optString("audioUrl", null);
                String fileName = String.format(Locale.US, "narr_%03d.mp3", i);
                File audio = new File(dir, fileName);
                if (audioUrl != null && !audioUrl.isEmpty()) {
                    // Unlike the auto-load path, an existing file is replaced by a fresh download.
                    // A failed download or an event without audio is counted and skipped, so a
                    // partial set can still load.
                    if (!downloadToFile(audioUrl, audio)) {
                        failed++;
                    } else {
                        list.add(new NarrationData.Event(ev.optDouble("t_v", 0.0),
                                ev.optString("text", ""),
                                ev.has("lap") && !ev.isNull("lap") ? ev.optInt("lap", -1) : -1,
                                ev.optDouble("duration_s", 3.0),
                                fileName));
                        // Progress is posted on every fourth event (i = 0, 4, 8, ...); for
                        // example, i 8 of 20 events shows 45%.
                        if ((i & 3) == 0) {
                            int pct = (i + 1) * 100 / count;
                            runOnUiThread(() -> statusView.setText(strings.downloadingPrefix + pct + "%..."));
                        }
                    }
                } else {
                    failed++;
                }
            }
            // Only a set with no audio at all counts as a failure.
            if (list.isEmpty()) throw new Exception(strings.allDownloadsFailed);
            NarrationData data = new NarrationData(persona, voiceTag,
                    list.toArray(new NarrationData.Event[0]), dir.getAbsolutePath());
            int loaded = list.size();
            // Copied into effectively final locals for the lambda.
            int failedCount = failed;
            runOnUiThread(() -> onNarrationGenerated(persona, data, personaBtn, genBtn, loaded, statusView,
                    generated, personaName, failedCount));
        } catch (Throwable t) {
            Log.e(TAG, "generateNarrationAsync " + persona + " failed", t);
            String message = t.getMessage() != null ? t.getMessage() : t.toString();
            runOnUiThread(() -> onNarrationGenerationFailed(genBtn, statusView, message, persona));
        }
    }

    private void onNarrationGenerated(String persona, NarrationData data, RadioButton personaBtn, Button genBtn,
            int count, TextView statusView, boolean generated, String personaName, int failed) {
        // Unlike the auto-load path, the finished set becomes the active persona unconditionally.
        // Its radio button is checked by hand, and the other two are cleared.
        if ("coach".equals(persona)) {
            narrCoachData = data;
        } else {
            narrGirlData = data;
        }
        if (narrationPlayer == null) initNarrationPlayer();
        currentPersona = persona;
        applyPersonaStyling(persona);
        narrationPlayer.setNarration(data);
        narrationPlayer.syncTo(player != null ? player.getCurrentPosition() / 1000.0 : 0.0);
        personaBtn.setEnabled(true);
        personaBtn.setChecked(true);
        RadioButton otherBtn = findViewById("coach".equals(persona) ? R.id.personaGirl : R.id.personaCoach);
        RadioButton noneBtn = findViewById(R.id.personaNone);
        if (otherBtn != null) otherBtn.setChecked(false);
        if (noneBtn != null) noneBtn.setChecked(false);
        genBtn.setText(strings.generatedCountPrefix + count);
        genBtn.setEnabled(true);
        statusView.setTextColor(0xFF00FF88);
        statusView.setText("\u2713 " + (generated ? strings.generatedDone : strings.loadedDone) + personaName
                + " (" + count + strings.eventsUnit
                + (failed > 0 ? ", " + failed + strings.failedSuffix : "") + ")");
        // Clearing the busy flag last allows generation for this persona again.
        narrationGenInProgress.put(persona, Boolean.FALSE);
    }

    private void onNarrationGenerationFailed(Button genBtn, TextView statusView, String message, String persona) {
        // Turns the button into a retry and clears the busy flag, so the next tap starts over.
        genBtn.setEnabled(true);
        genBtn.setText(strings.retry);
        statusView.setTextColor(0xFFFF6B6B);
        statusView.setText(strings.generateFailedPrefix + message);
        narrationGenInProgress.put(persona, Boolean.FALSE);
    }

    /** Applies a match: clip playback to the overlap, ask to re-pick on mismatch, or align by hand without GPS. */
    private void handleMatchResult(MatchResult result, Uri uri) {
        // Applies a match from GPS matching, from a recalled stored match or from the manual
        // alignment screen. MATCHED sets the offset, rebuilds laps, stores the association, clips
        // playback and refreshes the trim slider. MISMATCHED unloads the video and asks for
        // another; any other status opens manual alignment.
        if (result.status == MatchResult.Status.MATCHED) {
            syncOffsetS = result.syncOffsetS;
            buildVideoLaps();
            persistAssoc(uri, result);

            // Overlap region in video time (video time = session time - syncOffsetS)
            double pstart = result.overlapStartSessionT - result.syncOffsetS;
            double pendRaw = result.overlapEndSessionT - result.syncOffsetS;
            // Example: an overlap of 300..900 s session time with offset 250 gives video 50..650.
            // A negative start is clamped to 0, and an end not past the start becomes start + 1 s,
            // so the window is never empty.
            double pstartm = pstart < 0 ? 0 : pstart;
            double pendM = pendRaw > pstartm ? pendRaw : pstartm + 1.0;
            playableRawStartS = pstartm;
            playableRawEndS = pendM;

            try {
                // The end position is in milliseconds; 650 s becomes 650000.
                MediaItem.Builder iBuilder = new MediaItem.Builder()
                        .setUri(uri)
                        .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                                .setEndPositionMs((long) (pendM * 1000))
                                .build());
                player.setMediaItem(iBuilder.build());
                // Only the end is clipped, so player positions stay whole-file video times.
                player.seekTo((long) (pstartm * 1000));
                // Seeking before prepare sets the starting position of the newly set item.
                player.prepare();
                Log.i(TAG, "M3 clipped playback to video [" + pstartm + ".." + pendM + "]s");
            } catch (Throwable t) {
                Log.w(TAG, "ClippingConfiguration failed, fallback unclipped", t);
            }

            double totalMin = result.overlapDurationS() / 60.0;
            Log.i(TAG, String.format(Locale.US,
                    "✓ 已匹配 · 重合 %.1f 分钟 · 视频 [%.1f..%.1f]s · offset=%.2fs",
                    totalMin, pstartm, pendM, result.syncOffsetS));
            // Hides the extraction progress shown during GPS matching.
            extractStatus.setVisibility(View.GONE);
            extractProgressBar.setVisibility(View.GONE);
            // Runs again so the trim range and export chips reflect the new offset and window.
            setupTrimSlider();
        } else if (result.status == MatchResult.Status.MISMATCHED) {
            // The mismatched video is unloaded and the stored video_uri preference removed; a
            // failure in either step is ignored.
            try { player.clearMediaItems(); } catch (Throwable ignored) {}
            try {
                SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                sp.edit().remove("video_uri").apply();
            } catch (Throwable ignored) {}

            // The dialog cannot be cancelled. The user either picks another video or closes it,
            // which leaves the player empty.
            AlertDialog.Builder b = new AlertDialog.Builder(this)
                    .setTitle(strings.mismatchTitle)
                    .setMessage(strings.mismatchMessage + result.detail
                            + "\n\n" + "session: " + (analysisData != null ? "best_lap=" + analysisData.bestLapIndex1Based : "?"))
                    .setNegativeButton(strings.repickVideo, (dlg, w) -> {
                        dlg.dismiss();
                        launchFilePicker();
                    })
                    .setPositiveButton(strings.mismatchClose, (dlg, w) -> dlg.dismiss())
            .setCancelable(false);
            b.show();
        } else {
            // No GPS in the video: let the user align by hand
            launchVideoAlign(uri);
        }
    }

    private void handleVideoPicked(Uri uri) {
        // Handles both a fresh pick and a recalled video from onCreate; it runs on the UI thread.
        pickedVideoUri = uri;
        currentVideoUri = uri;
        Log.i(TAG, "video picked: " + uri);

        View emptyOverlay = findViewById(R.id.emptyPickerOverlay);
        if (emptyOverlay != null) emptyOverlay.setVisibility(View.GONE);

        // Keep read access so the video can be recalled on later launches
        try {
            // Throws when the URI was not granted as persistable. The error is ignored, so the
            // video still plays in this launch.
            getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Throwable ignored) {}

        try {
            // Reads the display name and size; a failed query leaves the previous values.
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE);
                        if (nameIdx >= 0) pickedFileName = cursor.getString(nameIdx);
                        if (sizeIdx >= 0) pickedFileSize = cursor.getLong(sizeIdx);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Throwable ignored) {}

        // A previously stored match for this file skips GPS matching
        if (tryRecallAssoc(uri)) return;

        // Without a stored match, the video loads unclipped right away while GPS extraction runs
        // on a new thread. runOnUiThread runs the load at once because this method is already on
        // the UI thread.
        runOnUiThread(() -> loadVideoIntoPlayer(uri));
        new Thread(() -> doGpmfAndAlign(uri)).start();
    }

    private void loadVideoIntoPlayer(Uri uri) {
        // Loads the whole file unclipped; handleMatchResult replaces the item with a clipped one
        // once a match arrives.
        extractStatus.setText(strings.loadingVideo);
        extractStatus.setVisibility(View.VISIBLE);
        try {
            MediaItem mediaItem = MediaItem.fromUri(uri);
            player.setMediaItem(mediaItem);
            player.prepare();
        } catch (Throwable t) {
            Log.e(TAG, "ExoPlayer setMediaItem failed", t);
            extractStatus.setText(strings.videoLoadFailed + t.getMessage());
        }
    }

    private void hideCaption() {
        // Fades the caption out over 200 ms before setting it GONE. Resetting captionWasVisible
        // makes the next showCaption slide in again.
        View caption = findViewById(R.id.captionContainer);
        if (caption == null) return;
        if (caption.getVisibility() != View.GONE) {
            caption.animate().alpha(0.0f).setDuration(200L)
                    .withEndAction(() -> caption.setVisibility(View.GONE)).start();
        }
        captionWasVisible = false;
    }

    /** Calls the cloud API; returns the body, or null on HTTP 404. */
    private String httpReq(String path, String method, String jsonBody, int readTimeoutMs) throws Exception {
        // Sends the request with a 15 s connect timeout and the caller's read timeout, attaching
        // the cookies the WebView cookie store holds for the base URL. The body is read for every
        // status. A 404 returns null, any other non-2xx status throws with up to 300 characters of
        // the body, and 2xx returns the body.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(apiBaseUrl + path).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(readTimeoutMs);
            conn.setInstanceFollowRedirects(true);
            String cookie = CookieManager.getInstance().getCookie(apiBaseUrl);
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "KartingAndroid/VideoReview");
            if (jsonBody != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(jsonBody.getBytes("UTF-8"));
                }
            }
            int code = conn.getResponseCode();
            InputStream in;
            // getInputStream throws for error statuses, so the error stream is used instead; if
            // that is null too, the body stays empty.
            try {
                in = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
            } catch (Throwable t) {
                in = conn.getErrorStream();
            }
            StringBuilder sb = new StringBuilder();
            if (in != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                    char[] buf = new char[4096];
                    int read;
                    while ((read = reader.read(buf)) > 0) {
                        sb.append(buf, 0, read);
                    }
                }
            }
            // Callers treat null as not found; the narration endpoints use it to mean no cached
            // set exists.
            if (code == 404) return null;
            if (code < 200 || code >= 300) {
                String snippet = sb.length() > 300 ? sb.substring(0, 300) : sb.toString();
                throw new Exception("HTTP " + code + ": " + snippet);
            }
            return sb.toString();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void initNarrationPlayer() {
        // Creates the narration player once. Its volume starts from the volume slider, with 0..100
        // mapped to 0..1.
        if (narrationPlayer == null) {
            narrationPlayer = new NarrationPlayer();
            narrationPlayer.listener = new VideoReviewResultCallback(this, 0);
            SeekBar volumeBar = findViewById(R.id.narrationVolumeBar);
            if (volumeBar != null) narrationPlayer.setVolume(volumeBar.getProgress() / 100.0f);
        }
    }

    private void initOverlayRendererOnce() {
        // Builds the renderer at the video's size, or at 1920x1080 while the player reports no
        // size. It then loads fonts, theme and watermark, builds the mini-map, publishes the
        // timeline and finishes view setup on the UI thread. Any exception is logged and skips the
        // remaining steps.
        try {
            VideoSize videoSize = player.getVideoSize();
            int w = videoSize.width;
            if (w <= 0) w = 1920;
            int h = videoSize.height;
            if (h <= 0) h = 1080;
            Log.i(TAG, "init overlay renderer: " + w + "x" + h);
            overlayRenderer = new OverlayRenderer(w, h);
            try {
                Typeface typeface = ResourcesCompat.getFont(this, R.font.orbitron_black);
                if (typeface != null) overlayRenderer.customMonoTypeface = typeface;
            } catch (Throwable t) {
                Log.w(TAG, "load orbitron_black font failed", t);
            }
            OverlayRenderer.loadFonts(this, overlayRenderer);
            overlayRenderer.setStyle(readSavedTheme());
            MiniMapData miniMap = null;
            try {
                String watermark = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString("brand_watermark", null);
                // The watermark saved by onCreate becomes the overlay title, trimmed; without a
                // saved value, overlayTitle is not set here.
                if (watermark != null) overlayRenderer.overlayTitle = watermark.trim();
            } catch (Throwable ignored) {}
            // The mini-map is built from the timeline and annotated with analysis data when both
            // exist; without a timeline, a placeholder oval is used.
            if (overlayTimeline != null) miniMap = MiniMapData.fromOverlayEvents(overlayTimeline);
            if (miniMap != null && analysisData != null) {
                miniMap = miniMap.withAnalysisAnnotations(analysisData);
            }
            if (miniMap == null) miniMap = MiniMapData.makeFakeOval();
            overlayRenderer.setMiniMapData(miniMap);
            // Publishing overlayTimelineData here lets renderOverlayOnce, buildVideoLaps and
            // buildExportSegments start working; VideoTranscoder.resetState is called at the same
            // step.
            overlayTimelineData = overlayTimeline;
            VideoTranscoder.resetState();
            cachedMiniMap = miniMap;
            runOnUiThread(this::onOverlayRendererReady);
        } catch (Throwable t) {
            Log.e(TAG, "initOverlayRendererOnce failed", t);
        }
    }

    private void onOverlayRendererReady() {
        // Runs on the UI thread once the renderer exists. It shows the overlay surface and builds
        // the toggle grid, tabs and lap chip, then renders and aligns after the surface has been
        // laid out.
        overlaySurface.setVisibility(View.VISIBLE);
        setupOverlayToggleRow();
        setupSettingsTabs();
        setupLapChip();
        // Posting to the surface delays the first render and caption alignment until after layout,
        // when the surface has a size.
        overlaySurface.post(() -> {
            renderHandler.post(this::renderOverlayOnce);
            alignCaptionWithLaps();
        });
        overlaySurface.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left;
            int oldWidth = oldRight - oldLeft;
            // Skips layout passes that keep the size, so the caption is realigned only on a real
            // resize.
            if (width == oldWidth && bottom - top == oldBottom - oldTop) return;
            Log.i(TAG, "overlaySurface size changed: " + oldWidth + "x" + (oldBottom - oldTop) + " \u2192 "
                    + width + "x" + (bottom - top));
            alignCaptionWithLaps();
        });
    }

    /** Whether the URI still has a persisted read permission and can be queried. */
    private boolean isUriUsable(Uri uri) {
        // A URI counts as usable only when a persisted read grant exists for it and a query
        // returns at least one row; any exception counts as unusable.
        if (uri == null) return false;
        try {
            for (UriPermission p : getContentResolver().getPersistedUriPermissions()) {
                if (p.getUri().equals(uri) && p.isReadPermission()) {
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    if (cursor == null) return false;
                    try {
                        return cursor.moveToFirst();
                    } finally {
                        cursor.close();
                    }
                }
            }
            Log.w(TAG, "video URI lost persistable permission: " + uri);
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "isUriUsable check failed: " + t.getMessage());
            return false;
        }
    }

    private void launchFilePicker() {
        // ACTION_OPEN_DOCUMENT is used because its URIs can take the persistable permission that
        // lets the video reopen on later launches.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/*");
        try {
            filePickerLauncher.launch(intent);
        } catch (Throwable t) {
            Log.e(TAG, "filePickerLauncher.launch failed", t);
            extractStatus.setText(strings.pickerLaunchFailed + t.getMessage());
            extractStatus.setVisibility(View.VISIBLE);
        }
    }

    /** Opens the manual alignment screen for a video without usable GPS. */
    private void launchVideoAlign(Uri uri) {
        // Hands the track points, times and laps to VideoAlignActivity through its static
        // alignData field, remembers the URI for the result callback and forwards the language
        // extra. Without a timeline, it only shows an explanatory dialog.
        OverlayTimeline timeline = overlayTimeline;
        if (timeline == null) {
            new AlertDialog.Builder(this)
                    .setTitle(strings.alignUnavailableTitle)
                    .setMessage(strings.alignUnavailableMessage)
                    .setPositiveButton(strings.alignUnavailableOk, (dlg, w) -> dlg.dismiss())
                    .show();
            return;
        }
        pendingAlignUri = uri;
        AlignData request = new AlignData();
        request.videoUri = uri;
        request.trackXs = timeline.curX;
        request.trackYs = timeline.curY;
        request.times = timeline.times;
        request.laps = timeline.laps;
        VideoAlignActivity.alignData = request;
        try {
            Intent intent = new Intent(this, VideoAlignActivity.class);
            String lang = getIntent().getStringExtra(EXTRA_LANG);
            if (lang != null) intent.putExtra(EXTRA_LANG, lang);
            alignLauncher.launch(intent);
        } catch (Throwable t) {
            Log.e(TAG, "launch VideoAlignActivity failed", t);
            // Clears the pending URI, since no result will come for it.
            pendingAlignUri = null;
        }
    }

    private void openExportedFile() {
        File file = exportedFile;
        if (file != null && file.exists()) {
            // The authority must match a FileProvider declared as package + .fileprovider;
            // otherwise getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", exportedFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "video/mp4");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, strings.openChooserTitle));
        }
    }

    private static long parseIso8601ToMs(String iso) {
        // Parses an ISO-8601 instant to epoch milliseconds and returns 0 on failure. Before API
        // 26, only the exact form with three fraction digits and a literal Z is accepted.
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                return Instant.parse(iso).toEpochMilli();
            }
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(iso).getTime();
        } catch (Throwable t) {
            return 0L;
        }
    }

    /** Stores the video/session match so the same file is recognized next time. */
    private void persistAssoc(Uri uri, MatchResult result) {
        // Saves the match under a fingerprint of display name and size, so a later pick of the
        // same file is found by that fingerprint. A stored duration and creation time are kept
        // when already positive; otherwise the duration is read from the file.
        if (sessionId == null) return;
        try {
            long[] sizeOut = new long[1];
            String fileName = queryFileName(uri, sizeOut);
            String fingerprint = SessionAssocStore.fingerprint(fileName, sizeOut[0]);
            SessionAssoc existing = SessionAssocStore.find(this, sessionId, fingerprint);
            SessionAssoc assoc = new SessionAssoc();
            assoc.fingerprint = fingerprint;
            assoc.videoUri = uri.toString();
            assoc.fileName = fileName;
            assoc.fileSize = sizeOut[0];
            long durationMs;
            if (existing == null || (durationMs = existing.durationMs) <= 0L) {
                durationMs = (long) (readMp4DurationSec(uri) * 1000.0);
            }
            assoc.durationMs = durationMs;
            assoc.syncOffsetS = result.syncOffsetS;
            // Without a valid overlap window, as judged by SessionAssocStore.hasWindow, both ends
            // are stored as NaN.
            boolean hasOverlap = SessionAssocStore.hasWindow(result.overlapStartSessionT,
                    result.overlapEndSessionT);
            assoc.overlapStartSessionT = hasOverlap ? result.overlapStartSessionT : Double.NaN;
            assoc.overlapEndSessionT = hasOverlap ? result.overlapEndSessionT : Double.NaN;
            assoc.method = result.videoSource;
            long createdAtMs;
            if (existing == null || (createdAtMs = existing.createdAtMs) <= 0L) {
                createdAtMs = System.currentTimeMillis();
            }
            assoc.createdAtMs = createdAtMs;
            SessionAssocStore.save(this, sessionId, assoc);
        } catch (Throwable t) {
            // A failed save is only logged; playback continues.
            Log.w(TAG, "persistAssoc failed (continuing): " + t.getMessage());
        }
    }

    /** Picks a stored video for this session whose URI is still usable (current first, then recent ones). */
    private SessionAssoc pickAutoLoadAssoc() {
        // Prefers the session's current association if its URI is still usable. Otherwise it takes
        // the first usable one from all() and makes it current, so the next launch picks it
        // directly.
        if (sessionId == null) return null;
        SessionAssoc current = SessionAssocStore.current(this, sessionId);
        if (current != null && current.videoUri != null && isUriUsable(Uri.parse(current.videoUri))) {
            return current;
        }
        List<SessionAssoc> recent = SessionAssocStore.all(this, sessionId);
        for (SessionAssoc assoc : recent) {
            if (assoc.videoUri != null && isUriUsable(Uri.parse(assoc.videoUri))) {
                SessionAssocStore.makeCurrent(this, sessionId, assoc.fingerprint);
                Log.i(TAG, "current video unusable, fell back to " + assoc.fingerprint);
                return assoc;
            }
        }
        return null;
    }

    private void playSampleAudio(int resId, Button button, String idleLabel) {
        // Stops and releases any sample still playing before starting another, so two samples do
        // not play at once.
        if (samplePlayer != null) {
            try { samplePlayer.stop(); } catch (Throwable ignored) {}
            try { samplePlayer.release(); } catch (Throwable ignored) {}
            samplePlayer = null;
        }
        try {
            // MediaPlayer.create returns null when the resource cannot be prepared, which leads to
            // the toast.
            samplePlayer = MediaPlayer.create(this, resId);
            if (samplePlayer == null) {
                Toast.makeText(this, strings.sampleUnavailable, Toast.LENGTH_SHORT).show();
            } else {
                button.setText(strings.samplePlaying);
                // On completion the player releases itself and the button gets its idle label
                // back.
                samplePlayer.setOnCompletionListener(mp -> {
                    try { mp.release(); } catch (Throwable ignored) {}
                    samplePlayer = null;
                    runOnUiThread(() -> button.setText(idleLabel));
                });
                samplePlayer.start();
            }
        } catch (Throwable t) {
            Log.w(TAG, "playSampleAudio failed", t);
            button.setText(idleLabel);
        }
    }

    /** Deletes all but the newest {@code keep} exported MP4s; returns the bytes freed. */
    private long pruneOldExports(File dir, int keep) {
        // Sorts the .mp4 files newest first by modification time and deletes from index keep
        // onward. With keep 2, as startExport passes, two older exports survive next to the new
        // one. A failure returns the bytes freed so far.
        long freed = 0L;
        try {
            File[] files = dir.listFiles((d, name) -> name.endsWith(".mp4"));
            if (files != null && files.length > keep) {
                Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
                for (int i = keep; i < files.length; i++) {
                    long length = files[i].length();
                    if (files[i].delete()) {
                        freed += length;
                        Log.i(TAG, "pruneOldExports deleted " + files[i].getName() + " ("
                                + length / 1024L / 1024L + "MB)");
                    }
                }
            }
            return freed;
        } catch (Throwable t) {
            Log.w(TAG, "pruneOldExports failed (non-fatal, \u4e0d\u5f71\u54cd\u5bfc\u51fa)", t);
            return freed;
        }
    }

    /** Display name of the URI; its size goes to {@code sizeOut[0]}. */
    private String queryFileName(Uri uri, long[] sizeOut) {
        // Returns null when the query fails or has no name column; sizeOut[0] keeps its old value
        // when there is no size column.
        String name = null;
        try {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE);
                        if (nameIdx >= 0) name = cursor.getString(nameIdx);
                        if (sizeIdx >= 0 && sizeOut != null) sizeOut[0] = cursor.getLong(sizeIdx);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Throwable ignored) {}
        return name;
    }

    /** MP4 creation time as "yyyy-MM-ddTHH:mm:ss.000Z", or null when missing. */
    private String readMp4CreationTime(Uri uri) {
        // Reads the container's date tag and rewrites the first match into an ISO string. A match
        // is an eight-digit date, a T and a six-digit time, each part optionally split by single
        // non-digit characters. The appended .000Z labels the result as UTC without converting it.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        ParcelFileDescriptor pfd = null;
        try {
            // A file: URI is read by path; any other scheme is opened through the content
            // resolver, and the descriptor is closed in finally.
            if ("file".equals(uri.getScheme())) {
                mmr.setDataSource(uri.getPath());
            } else {
                pfd = getContentResolver().openFileDescriptor(uri, "r");
                if (pfd == null) return null;
                mmr.setDataSource(pfd.getFileDescriptor());
            }
            String ds = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            if (ds == null || ds.isEmpty()) return null;
            Matcher m = Pattern.compile(
                    "(\\d{4})\\D?(\\d{2})\\D?(\\d{2})T(\\d{2})\\D?(\\d{2})\\D?(\\d{2})").matcher(ds);
            if (m.find()) {
                return m.group(1) + "-" + m.group(2) + "-" + m.group(3)
                     + "T" + m.group(4) + ":" + m.group(5) + ":" + m.group(6) + ".000Z";
            }
            return null;
        } catch (Throwable t) {
            Log.w(TAG, "readMp4CreationTime failed", t);
            return null;
        } finally {
            try { mmr.release(); } catch (Throwable ignored) {}
            if (pfd != null) try { pfd.close(); } catch (IOException ignored) {}
        }
    }

    private double readMp4DurationSec(Uri uri) {
        // The metadata duration is in milliseconds, so 93500 becomes 93.5; a missing tag or any
        // error gives 0.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        ParcelFileDescriptor pfd = null;
        try {
            if ("file".equals(uri.getScheme())) {
                mmr.setDataSource(uri.getPath());
            } else {
                pfd = getContentResolver().openFileDescriptor(uri, "r");
                if (pfd == null) return 0.0;
                mmr.setDataSource(pfd.getFileDescriptor());
            }
            String dur = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return dur != null ? Long.parseLong(dur) / 1000.0 : 0.0;
        } catch (Throwable t) {
            return 0.0;
        } finally {
            try { mmr.release(); } catch (Throwable ignored) {}
            if (pfd != null) try { pfd.close(); } catch (Throwable ignored) {}
        }
    }

    private OverlayStyle readSavedTheme() {
        // Any stored name other than CYBERPUNK or VINTAGE, or a read failure, yields BROADCAST.
        try {
            SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String val = sp.getString(KEY_OVERLAY_THEME, "BROADCAST");
            if ("CYBERPUNK".equals(val)) return OverlayStyle.CYBERPUNK;
            if ("VINTAGE".equals(val)) return OverlayStyle.VINTAGE;
        } catch (Throwable ignored) {}
        return OverlayStyle.BROADCAST;
    }

    /** Derives the trim range from the selected segments and updates slider, label and chips. */
    private void refreshExportSelectionUI() {
        // The trim range runs from the start of the lowest selected segment to the end of the
        // highest, so unselected segments between them are included: selecting 1 and 3 exports 1
        // through 3. An empty selection falls back to segment 0.
        if (exportSegs.isEmpty()) return;

        if (exportSelected.isEmpty()) exportSelected.add(0);  // never empty
        int sLo = Collections.min(exportSelected);
        int sHi = Collections.max(exportSelected);
        trimStartS = exportSegs.get(sLo).startS;
        trimEndS = exportSegs.get(sHi).endS;

        if (exportSlider != null) {
            // Clamps the values to 0..videoDurationS and keeps the upper thumb at least 0.1 s
            // above the lower, because the slider rejects values outside its range.
            float dLo = (float) Math.max(0, Math.min(trimStartS, videoDurationS));
            float dHi = (float) Math.max(dLo + 0.1f, Math.min(trimEndS, videoDurationS));
            // The flag stops the change listener from turning these programmatic values back into
            // a new segment selection.
            suppressSliderCb = true;
            try { exportSlider.setValues(dLo, dHi); } catch (Throwable ignored) {}
            suppressSliderCb = false;
        }
        if (exportTrimLabelView != null) updateTrimLabel(exportTrimLabelView);
        updateExportChipVisuals();
    }

    private void refreshNarrationTabUI() {
        // Persona buttons are enabled only for loaded sets. Generate buttons show the event count
        // or a generate label, and the pro lock only replaces the generate buttons of personas
        // with nothing loaded.
        RadioButton coachBtn = findViewById(R.id.personaCoach);
        RadioButton girlBtn = findViewById(R.id.personaGirl);
        RadioButton noneBtn = findViewById(R.id.personaNone);
        Button genCoachBtn = findViewById(R.id.genCoachBtn);
        Button genGirlBtn = findViewById(R.id.genGirlBtn);
        if (coachBtn != null) coachBtn.setEnabled(narrCoachData != null);
        if (girlBtn != null) girlBtn.setEnabled(narrGirlData != null);
        if (noneBtn != null) noneBtn.setEnabled(true);
        if (genCoachBtn != null) {
            genCoachBtn.setText(narrCoachData != null ? strings.generatedCountPrefix + narrCoachData.size() : strings.generate);
        }
        if (genGirlBtn != null) {
            genGirlBtn.setText(narrGirlData != null ? strings.generatedCountPrefix + narrGirlData.size() : strings.generate);
        }
        if (narrationProLocked) {
            if (genCoachBtn != null && narrCoachData == null) {
                genCoachBtn.setText(strings.proLocked);
                genCoachBtn.setEnabled(false);
            }
            if (genGirlBtn != null && narrGirlData == null) {
                genGirlBtn.setText(strings.proLocked);
                genGirlBtn.setEnabled(false);
            }
        }
        // Exactly one button ends up checked: the current persona if its data exists, otherwise
        // none.
        boolean coachOn = "coach".equals(currentPersona) && narrCoachData != null;
        boolean girlOn = !coachOn && "girl".equals(currentPersona) && narrGirlData != null;
        boolean noneOn = !coachOn && !girlOn;
        if (coachBtn != null) coachBtn.setChecked(coachOn);
        if (girlBtn != null) girlBtn.setChecked(girlOn);
        if (noneBtn != null) noneBtn.setChecked(noneOn);
    }

    /** Renders one overlay frame for the current video position; also drives narration playback. */
    private void renderOverlayOnce() {
        // Runs from the frame loop and from posted renders. It reads the player position, starts
        // at most one due narration clip and updates the caption countdown and alignment. It also
        // logs every 60th call, then draws the overlay bitmap scaled to fit the surface.
        if (overlayRenderer == null) return;
        if (player == null) return;
        final double videoTSec = player.getCurrentPosition() / 1000.0;

        // Start the next due narration clip when nothing is playing
        if (narrationPlayer != null && player.isPlaying()) {
            NarrationPlayer np = narrationPlayer;
            NarrationData narration = np.narration;
            // Narration starts only while the video plays and the narration player is not playing
            // a clip.
            if (narration != null && narration.size() != 0 && (np.player == null || !np.player.isPlaying())) {
                // Scans events in list order and takes the first unplayed event whose window is
                // open.
                for (NarrationData.Event ev : narration.events) {
                    if (ev.played) continue;
                    // play window opens half a clip duration before t_v
                    if (videoTSec < ev.tV - ev.durationS * 0.5) continue;
                    // An event is marked played before the stale and missing-file checks, so it is
                    // never retried. Example: an event at t_v 30 lasting 4 s opens at 28; if first
                    // seen at 40, its lag of 10 s exceeds 8 and it is skipped.
                    ev.played = true;
                    if (videoTSec - ev.tV > 8.0) {
                        Log.i("NarrationPlayer", "skip stale event t_v=" + ev.tV + " (now=" + videoTSec + ", lag "
                                + (videoTSec - ev.tV) + "s)");
                        continue;
                    }
                    String audioPath = narration.resolveAudioPath(ev.audioFile);
                    // A missing audio file ends the scan for this frame; the next frame moves on
                    // to the following event.
                    if (!new File(audioPath).exists()) {
                        Log.w("NarrationPlayer", "audio file \u4e0d\u5b58\u5728: " + audioPath);
                        break;
                    }
                    Log.i("NarrationPlayer", "PLAY t_v=" + ev.tV + " '"
                            + ev.text.substring(0, Math.min(30, ev.text.length())) + "'");
                    try {
                        MediaPlayer mp = new MediaPlayer();
                        mp.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build());
                        mp.setDataSource(audioPath);
                        mp.setVolume(np.volume, np.volume);
                        // prepareAsync avoids blocking the render call; playback starts in the
                        // prepared callback.
                        mp.setOnPreparedListener(m -> m.start());
                        mp.setOnCompletionListener(new NarrationCompletionListener(np));
                        mp.setOnErrorListener(new NarrationErrorListener(np, audioPath));
                        mp.prepareAsync();
                        // While player and currentEvent are both set, updateCaptionCountdown
                        // returns early, so the countdown pauses during the clip.
                        np.player = mp;
                        np.currentEvent = ev;
                        if (np.listener != null) np.listener.onMessage(ev.text);
                    } catch (Throwable t) {
                        Log.e("NarrationPlayer", "playEvent failed", t);
                    }
                    break;
                }
            }
        }

        if (narrationPlayer != null) {
            updateCaptionCountdown(videoTSec);
        }

        // Re-align the caption when the lap table grows
        int currentRowCount = VideoTranscoder.rowCount;
        // The lap table grows as laps complete, so each new positive row count realigns the
        // caption on the UI thread.
        if (currentRowCount != lastAlignedLapHistoryRows && currentRowCount > 0) {
            lastAlignedLapHistoryRows = currentRowCount;
            runOnUiThread(this::alignCaptionWithLaps);
        }
        // The post-increment makes the first call, and every 60th after it, do the log and the
        // chip update.
        if (renderTickCount++ % 60 == 0) {
            // tVboundary is the session time at the current video position; laps that start or end
            // by then are counted as visible in the log.
            double tVboundary = syncOffsetS + videoTSec;
            int eventCount = overlayTimelineData != null ? overlayTimelineData.times.length : 0;
            float spd = -1f; int evtLapIdx = -1;
            double tTimelineMin = -1, tTimelineMax = -1;
            if (overlayTimelineData != null && eventCount > 0) {
                spd = overlayTimelineData.speedAt(videoTSec);
                int ei = overlayTimelineData.findIndex(videoTSec);
                if (ei >= 0 && ei < eventCount) evtLapIdx = overlayTimelineData.laps[ei];
                tTimelineMin = overlayTimelineData.times.length > 0 ? overlayTimelineData.times[0] : 0;
                tTimelineMax = overlayTimelineData.times.length > 0 ? overlayTimelineData.times[overlayTimelineData.times.length - 1] : 0;
            }
            int visibleLaps = 0;
            int totalLapsInAnalysis = 0;
            if (analysisData != null && analysisData.laps != null) {
                totalLapsInAnalysis = analysisData.laps.length;
                for (AnalysisData.LapInfo l : analysisData.laps) {
                    if ((l.endTS > 0 && l.endTS <= tVboundary) || (l.startTS > 0 && l.startTS <= tVboundary)) {
                        visibleLaps++;
                    }
                }
            }
            Log.i(TAG, String.format(Locale.US,
                    "render tSec=%.2f syncOff=%.2f tVbo=%.2f evt[%d, %.1f-%.1f] spd=%.1f lap=%d laps_vis=%d/%d",
                    videoTSec, syncOffsetS, tVboundary, eventCount, tTimelineMin, tTimelineMax, spd, evtLapIdx,
                    visibleLaps, totalLapsInAnalysis));
            // The chip refreshes here rather than every frame, and updateChipForVideoTime returns
            // early when the lap is unchanged.
            runOnUiThread(() -> updateChipForVideoTime(videoTSec));
        }

        try {
            // Rendering gets the whole-file video position and syncOffsetS. A null bitmap skips
            // drawing, leaving the last frame on the surface.
            Bitmap bmp = VideoTranscoder.renderOverlay(overlayRenderer, overlayTimelineData, cachedMiniMap,
                    analysisData, videoTSec, syncOffsetS);
            if (bmp == null) return;
            SurfaceHolder holder = overlaySurface.getHolder();
            Canvas canvas = null;
            try {
                // API 26 and later lock a hardware-accelerated canvas.
                canvas = (Build.VERSION.SDK_INT >= 26)
                        ? holder.lockHardwareCanvas()
                        : holder.lockCanvas();
                if (canvas == null) return;
                // The surface is translucent and above the player, so it is cleared to full
                // transparency before each frame.
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                // fit the bitmap into the surface keeping its aspect ratio
                int cw = overlaySurface.getWidth();
                int ch = overlaySurface.getHeight();
                // Uses the same fit-inside scaling as alignCaptionWithLaps, which keeps the drawn
                // table and the caption in step.
                if (cw > 0 && ch > 0) {
                    int bw = bmp.getWidth(), bh = bmp.getHeight();
                    float canvasAspect = (float) cw / ch;
                    float bmpAspect = (float) bw / bh;
                    Rect dst;
                    if (bmpAspect > canvasAspect) {
                        int dh = (int) (cw / bmpAspect);
                        int top = (ch - dh) / 2;
                        dst = new Rect(0, top, cw, top + dh);
                    } else {
                        int dw = (int) (ch * bmpAspect);
                        int left = (cw - dw) / 2;
                        dst = new Rect(left, 0, left + dw, ch);
                    }
                    canvas.drawBitmap(bmp, null, dst, null);
                }
            } finally {
                if (canvas != null) {
                    // Posting in finally returns the locked canvas even when drawing threw.
                    try { holder.unlockCanvasAndPost(canvas); } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "renderOverlayOnce failed", t);
        }
    }

    private void retrySaveToGallery() {
        // Copies the last export into the media store again on a worker thread and disables the
        // retry button meanwhile. lastSaveError is read on that thread right after the save.
        File file = exportedFile;
        Button retryBtn = findViewById(R.id.exportRetrySaveBtn);
        TextView statusText = findViewById(R.id.exportStatusText);
        if (file != null && file.exists()) {
            if (retryBtn != null) retryBtn.setEnabled(false);
            new Thread(() -> {
                File saved = saveToGallery(file);
                String error = lastSaveError;
                runOnUiThread(() -> onRetrySaveFinished(retryBtn, saved, statusText, file, error));
            }, "retry-save-gallery").start();
            return;
        }
        Toast.makeText(this, strings.saveFailed, Toast.LENGTH_LONG).show();
    }

    private void onRetrySaveFinished(Button retryBtn, File saved, TextView statusText, File file, String error) {
        // On success, updates the status to saved and hides retry; on failure, shows the error
        // text in a toast and keeps retry available.
        if (retryBtn != null) retryBtn.setEnabled(true);
        if (saved != null) {
            Toast.makeText(this, strings.savedToast, Toast.LENGTH_LONG).show();
            if (statusText != null) {
                statusText.setText(strings.exportDonePrefix + file.length() / 1024L / 1024L + " MB, " + strings.savedToGallery);
            }
            if (retryBtn != null) retryBtn.setVisibility(View.GONE);
            return;
        }
        Toast.makeText(this, strings.saveFailed + (error != null ? " (" + error + ")" : ""), Toast.LENGTH_LONG).show();
        Log.e(TAG, "RETRY_SAVE_TO_GALLERY_FAILED: " + error);
    }

    /** Copies the file into the MediaStore video collection; returns null and sets lastSaveError on failure. */
    private File saveToGallery(File file) {
        // Inserts a media row, streams the file into it in 64 KB chunks and returns the input file
        // on success. On API 29 and later, the row goes into a subfolder of Movies and stays
        // pending until the copy finishes. Any failure sets lastSaveError, deletes the row and
        // returns null.
        lastSaveError = null;
        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        try {
            ContentValues values = new ContentValues();
            values.put("_display_name", file.getName());
            values.put("mime_type", "video/mp4");
            if (Build.VERSION.SDK_INT >= 29) {
                values.put("relative_path", Environment.DIRECTORY_MOVIES + "/Kartlog");
                values.put("is_pending", Integer.valueOf(1));
            }
            uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                lastSaveError = strings.mediaStoreInsertFailed;
                Log.e(TAG, "SAVE_TO_GALLERY_FAILED: " + lastSaveError);
                return null;
            }
            try (InputStream in = new FileInputStream(file)) {
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    if (out == null) {
                        lastSaveError = strings.openOutputFailed;
                        Log.e(TAG, "SAVE_TO_GALLERY_FAILED: " + lastSaveError);
                        deleteQuietly(resolver, uri);
                        return null;
                    }
                    byte[] buf = new byte[65536];
                    int read;
                    while ((read = in.read(buf)) > 0) {
                        out.write(buf, 0, read);
                    }
                }
            }
            if (Build.VERSION.SDK_INT >= 29) {
                values.clear();
                values.put("is_pending", Integer.valueOf(0));
                resolver.update(uri, values, null, null);
            }
            return file;
        } catch (Throwable t) {
            lastSaveError = t.getClass().getSimpleName() + (t.getMessage() != null ? ": " + t.getMessage() : "");
            Log.e(TAG, "SAVE_TO_GALLERY_FAILED: " + lastSaveError, t);
            deleteQuietly(resolver, uri);
            return null;
        }
    }

    private void seekToLap(PopupContent lap) {
        // Seeks to the lap's first video time (clamped at 0), starts playback, renders at once
        // instead of waiting for a frame and forces the chip to that lap.
        if (player == null) return;
        double lapTvideoSec = lap.videoTimeS;
        long seekMs = (long) (lapTvideoSec * 1000);
        if (seekMs < 0) seekMs = 0;
        player.seekTo(seekMs);
        player.setPlayWhenReady(true);
        renderHandler.post(this::renderOverlayOnce);
        lastChipLap = -999;  // force the chip to refresh
        updateChipForVideoTime(lapTvideoSec);
        Log.i(TAG, "seekToLap L" + lap.lapNumber + " → videoT=" + lapTvideoSec);
    }

    private void selectAllExportSegs() {
        // Selecting every segment makes the trim range span all of them again.
        exportSelected.clear();
        for (int i = 0; i < exportSegs.size(); i++) exportSelected.add(i);
        refreshExportSelectionUI();
    }

    private void selectTheme(ReviewMenuItem item) {
        // Applies a theme to the renderer and caption, saves it, updates the selector and renders
        // one frame right away; it does nothing before the renderer exists.
        if (overlayRenderer == null) return;
        OverlayStyle theme = item.theme;
        overlayRenderer.setStyle(theme);

        applyCaptionTheme();

        try {
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                    .putString(KEY_OVERLAY_THEME, theme.name()).apply();
        } catch (Throwable t) {
            Log.w(TAG, "save theme failed", t);
        }

        updateThemeSelectorUi(theme);

        // Render one frame with the new theme right away
        renderHandler.post(this::renderOverlayOnce);

        Log.i(TAG, "overlay theme switched: " + theme);
    }

    private void setupExportLapChips() {
        // Rebuilds the segments and one chip per segment; the section hides when no segment
        // survives clipping. All segments start selected, which sets the trim range to their full
        // span.
        LinearLayout row = findViewById(R.id.exportLapChipRow);
        View sectionView = findViewById(R.id.exportLapSelectSection);
        if (row == null || sectionView == null) return;
        buildExportSegments();
        row.removeAllViews();
        exportChipViews.clear();
        exportSelected.clear();

        if (exportSegs.size() < 1) {
            sectionView.setVisibility(View.GONE);
            return;
        }
        sectionView.setVisibility(View.VISIBLE);

        float dp = getResources().getDisplayMetrics().density;
        for (int i = 0; i < exportSegs.size(); i++) {
            final ExportSegment seg = exportSegs.get(i);
            final int idx = i;
            TextView chipV = new TextView(this);
            // The best lap gets a star. Pit chips use a sans-serif face and lap chips a monospace
            // one.
            String lab = seg.isBest ? "★" + seg.label : seg.label;
            chipV.setText(lab);
            chipV.setTextSize(12);
            chipV.setTypeface(Typeface.create(
                    seg.isPit ? Typeface.SANS_SERIF : Typeface.MONOSPACE, Typeface.BOLD));
            int ph = (int)(12*dp); int pv = (int)(7*dp);
            chipV.setPadding(ph, pv, ph, pv);
            chipV.setMinHeight((int)(44*dp));
            chipV.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin = (int)(3*dp);
            lp.setMargins(margin,0,margin,0);
            chipV.setLayoutParams(lp);
            chipV.setClickable(true);
            // The captured index ties each chip to its position in exportSegs.
            chipV.setOnClickListener(v -> toggleExportSeg(idx));
            row.addView(chipV);
            exportChipViews.add(chipV);
        }

        // Default: all segments selected = full range.
        for (int i = 0; i < exportSegs.size(); i++) exportSelected.add(i);
        refreshExportSelectionUI();
    }

    private void setupLapChip() {
        // Hidden when the video shows at most one lap, since there is nothing to choose.
        View chip = findViewById(R.id.lapSelectChip);
        if (chip == null) return;
        buildVideoLaps();
        if (videoLaps.size() <= 1) { chip.setVisibility(View.GONE); return; }
        chip.setVisibility(View.VISIBLE);

        chip.setOnClickListener(v -> showLapPopup(chip));
        // Forces the first update even if lastChipLap already matches.
        lastChipLap = -999;  // force the first update
        updateChipForVideoTime(player != null ? player.getCurrentPosition() / 1000.0 : 0);
    }

    private void setupNarrationControls() {
        // Wires the sample, generate and persona buttons, then refreshes their state and starts
        // the entitlement check. The coach uses voice young and the girl bashful, as in
        // autoLoadCachedNarrations.
        RadioButton coachBtn = findViewById(R.id.personaCoach);
        RadioButton girlBtn = findViewById(R.id.personaGirl);
        RadioButton noneBtn = findViewById(R.id.personaNone);
        Button sampleCoachBtn = findViewById(R.id.sampleCoachBtn);
        Button sampleGirlBtn = findViewById(R.id.sampleGirlBtn);
        Button genCoachBtn = findViewById(R.id.genCoachBtn);
        Button genGirlBtn = findViewById(R.id.genGirlBtn);
        TextView genStatus = findViewById(R.id.narrationGenStatus);
        sampleCoachBtn.setOnClickListener(v -> playSampleAudio(R.raw.sample_coach, sampleCoachBtn, strings.playSample));
        sampleGirlBtn.setOnClickListener(v -> playSampleAudio(R.raw.sample_girl, sampleGirlBtn, strings.playSample));
        genCoachBtn.setOnClickListener(v -> generateNarrationAsync("coach", "young", genCoachBtn, genStatus, coachBtn));
        genGirlBtn.setOnClickListener(v -> generateNarrationAsync("girl", "bashful", genGirlBtn, genStatus, girlBtn));
        View.OnClickListener personaListener = v -> onPersonaClicked(coachBtn, girlBtn, noneBtn, v);
        coachBtn.setOnClickListener(personaListener);
        girlBtn.setOnClickListener(personaListener);
        noneBtn.setOnClickListener(personaListener);
        refreshNarrationTabUI();
        checkNarrationEntitlement();
    }

    private void onPersonaClicked(RadioButton coachBtn, RadioButton girlBtn, RadioButton noneBtn, View clicked) {
        // Keeps the three buttons exclusive by hand. Choosing a persona with data makes it current
        // and resyncs narration to the present position; choosing none clears the narration and
        // hides the caption. A persona without data stays checked but changes nothing else.
        RadioButton selected = (RadioButton) clicked;
        if (selected != coachBtn) coachBtn.setChecked(false);
        if (selected != girlBtn) girlBtn.setChecked(false);
        if (selected != noneBtn) noneBtn.setChecked(false);
        selected.setChecked(true);
        double nowS = player != null ? player.getCurrentPosition() / 1000.0 : 0.0;
        if (selected == coachBtn && narrCoachData != null) {
            currentPersona = "coach";
            if (narrationPlayer == null) initNarrationPlayer();
            applyPersonaStyling("coach");
            narrationPlayer.setNarration(narrCoachData);
            narrationPlayer.syncTo(nowS);
            Log.i(TAG, "switched to coach");
            return;
        }
        if (selected == girlBtn && narrGirlData != null) {
            currentPersona = "girl";
            if (narrationPlayer == null) initNarrationPlayer();
            applyPersonaStyling("girl");
            narrationPlayer.setNarration(narrGirlData);
            narrationPlayer.syncTo(nowS);
            Log.i(TAG, "switched to girl");
            return;
        }
        if (selected == noneBtn) {
            currentPersona = "none";
            if (narrationPlayer != null) narrationPlayer.setNarration(null);
            hideCaption();
            Log.i(TAG, "narration off");
        }
    }

    private void setupOverlayThemePicker() {
        // Runs after the toggle grid is built; it is skipped when the selector view or the
        // renderer is missing.
        View selector = findViewById(R.id.themeSelector);
        if (selector != null && overlayRenderer != null) {
            updateThemeSelectorUi(overlayRenderer.style);
            selector.setOnClickListener(v -> showThemePopup(selector));
            applyCaptionTheme();
        }
    }

    /** Builds the grid of overlay section toggles (once). */
    private void setupOverlayToggleRow() {
        // Adds six toggles in two rows of three, each tied to one renderer section. The
        // child-count guard stops repeated calls from adding duplicates.
        View scroll = findViewById(R.id.overlayToggleScroll);
        GridLayout grid = findViewById(R.id.overlayToggleRow);
        if (scroll == null || grid == null || overlayRenderer == null || grid.getChildCount() > 0) return;
        String[] labels = {strings.sectionOneLabel, strings.sectionTwoLabel, strings.sectionFourLabel,
                strings.sectionZeroLabel, "Sector", "Banner"};
        // sections[i] is the renderer section index for labels[i]; the grid order differs from the
        // index order.
        int[] sections = {1, 2, 4, 0, 3, 5};
        float density = getResources().getDisplayMetrics().density;
        int pad = (int) (10.0f * density);
        int margin = (int) (4.0f * density);
        int minHeight = (int) (density * 44.0f);
        for (int i = 0; i < 6; i++) {
            int section = sections[i];
            String label = labels[i];
            boolean[] visible = overlayRenderer.sectionVisible;
            // A section index outside sectionVisible shows its toggle as off.
            boolean on = section >= 0 && section < visible.length && visible[section];
            ToggleButton toggle = new ToggleButton(this);
            toggle.setTextOn(label);
            toggle.setTextOff(label);
            toggle.setChecked(on);
            toggle.setText(label);
            toggle.setTextColor(on ? 0xFFF5F5F7 : 0xFF666666);
            toggle.setTextSize(12.0f);
            toggle.setAllCaps(false);
            toggle.setTypeface(Typeface.DEFAULT_BOLD);
            toggle.setGravity(Gravity.CENTER);
            toggle.setPadding(pad, pad, pad, pad);
            toggle.setMinHeight(minHeight);
            toggle.setMinimumHeight(minHeight);
            toggle.setBackgroundResource(R.drawable.bg_overlay_toggle_card);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // Width 0 with column weight 1 makes the three columns share the row width equally.
            params.width = 0;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.columnSpec = GridLayout.spec(i % 3, 1, 1.0f);
            params.rowSpec = GridLayout.spec(i / 3, 1);
            params.setMargins(margin, margin, margin, margin);
            toggle.setLayoutParams(params);
            // Updates the renderer and the text colour, then posts a render so the change shows
            // even while paused.
            toggle.setOnCheckedChangeListener((btn, checked) -> {
                if (overlayRenderer != null) overlayRenderer.setSectionVisible(section, checked);
                toggle.setTextColor(checked ? 0xFFF5F5F7 : 0xFF666666);
                renderHandler.post(this::renderOverlayOnce);
            });
            grid.addView(toggle);
        }
        setupOverlayThemePicker();
        scroll.setVisibility(View.VISIBLE);
    }

    private void setupSettingsTabs() {
        // Sets up the three tabs (overlay, narration, export) and starts on overlay. Then it wires
        // narration volume, the duck checkbox and the export buttons, and finally the trim slider.
        TabLayout tabs = findViewById(R.id.settingsTabs);
        View overlayPanel = findViewById(R.id.overlayToggleScroll);
        View narrationPanel = findViewById(R.id.narrationPanel);
        View exportPanel = findViewById(R.id.exportPanel);
        if (tabs == null) return;
        tabs.setVisibility(View.VISIBLE);
        Runnable showOverlay = () -> {
            overlayPanel.setVisibility(View.VISIBLE);
            narrationPanel.setVisibility(View.GONE);
            exportPanel.setVisibility(View.GONE);
        };
        Runnable showNarration = () -> {
            overlayPanel.setVisibility(View.GONE);
            narrationPanel.setVisibility(View.VISIBLE);
            exportPanel.setVisibility(View.GONE);
        };
        Runnable showExport = () -> {
            overlayPanel.setVisibility(View.GONE);
            narrationPanel.setVisibility(View.GONE);
            exportPanel.setVisibility(View.VISIBLE);
        };
        tabs.addOnTabSelectedListener(new TabSelectionListener(new ReviewActionRunnable(overlayPanel, narrationPanel, exportPanel, 0),
                new ReviewActionRunnable(overlayPanel, narrationPanel, exportPanel, 1),
                new ReviewActionRunnable(overlayPanel, narrationPanel, exportPanel, 2)));
        showOverlay.run();
        setupNarrationControls();
        SeekBar volumeBar = findViewById(R.id.narrationVolumeBar);
        CheckBox duckCheck = findViewById(R.id.duckVideoCheck);
        // Volume changes reach the narration player when one exists; initNarrationPlayer reads the
        // slider again if the player is created later.
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (narrationPlayer != null) narrationPlayer.setVolume(progress / 100.0f);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        if (narrationPlayer != null) {
            narrationPlayer.setVolume(volumeBar.getProgress() / 100.0f);
        }
        // Changing the checkbox restores full volume; ducking applies again at the next caption.
        duckCheck.setOnCheckedChangeListener((btn, checked) -> {
            duckVideoEnabled = checked;
            applyDuck(false);
        });
        duckVideoEnabled = duckCheck.isChecked();
        Button exportStartBtn = findViewById(R.id.exportStartBtn);
        Button exportShareBtn = findViewById(R.id.exportShareBtn);
        Button exportOpenBtn = findViewById(R.id.exportOpenBtn);
        Button retryBtn = findViewById(R.id.exportRetrySaveBtn);
        if (exportStartBtn != null) exportStartBtn.setOnClickListener(v -> startExport());
        if (exportShareBtn != null) exportShareBtn.setOnClickListener(v -> shareExportedFile());
        if (exportOpenBtn != null) exportOpenBtn.setOnClickListener(v -> openExportedFile());
        if (retryBtn != null) {
            retryBtn.setText(strings.retrySave);
            retryBtn.setOnClickListener(v -> retrySaveToGallery());
        }
        setupTrimSlider();
    }

    /** Sets up the export trim range slider and the segment chips below it. */
    private void setupTrimSlider() {
        // May run several times: after matches, from setupSettingsTabs and from outside. It keeps
        // the trim range when still valid, and it replaces the slider listener instead of adding
        // another.
        View section = findViewById(R.id.exportTrimSection);
        RangeSlider slider = findViewById(R.id.exportTrimRange);
        TextView lbl = findViewById(R.id.exportTrimLabel);
        Button resetBtn = findViewById(R.id.exportTrimResetBtn);
        if (section == null || slider == null || lbl == null) return;

        exportSlider = slider;
        exportTrimLabelView = lbl;
        if (videoDurationS <= 0) {
            section.setVisibility(View.GONE);
            View exportLapSec = findViewById(R.id.exportLapSelectSection);
            if (exportLapSec != null) exportLapSec.setVisibility(View.GONE);
            return;
        }
        section.setVisibility(View.VISIBLE);

        float dur = (float) videoDurationS;
        slider.setValueFrom(0f);
        slider.setValueTo(dur);
        // Step 0 makes the slider continuous.
        slider.setStepSize(0f);

        // Example: with length 600 and an old range of 700..800, the end exceeds the length and
        // becomes 600. The start is then at or past the length and becomes 0, giving 0..600.
        if (trimEndS <= trimStartS || trimEndS > dur) {
            trimEndS = dur;
        }
        if (trimStartS < 0 || trimStartS >= dur) trimStartS = 0;

        suppressSliderCb = true;
        slider.setValues((float) trimStartS, (float) trimEndS);
        suppressSliderCb = false;
        updateTrimLabel(lbl);

        slider.clearOnChangeListeners();
        slider.addOnChangeListener((rangeSlider, value, fromUser) -> {
            if (suppressSliderCb) return;
            List<Float> values = rangeSlider.getValues();
            if (values.size() >= 2) {
                trimStartS = values.get(0);
                trimEndS = values.get(1);
                updateTrimLabel(lbl);
                // A dragged range selects the segments whose midpoints fall inside it.
                syncExportSelectionFromRange();
            }
        });

        if (resetBtn != null) {
            resetBtn.setOnClickListener(v -> selectAllExportSegs());
        }

        setupExportLapChips();
    }

    private void shareExportedFile() {
        // Sends the last export through a share chooser with a content URI and a read grant.
        File file = exportedFile;
        if (file != null && file.exists()) {
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", exportedFile);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("video/mp4");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, strings.shareChooserTitle));
        }
    }

    private void showCaption(String text) {
        // Null or empty text marks the end of a clip: it only removes ducking and leaves the
        // caption up for the countdown. Other text is quoted and shown at full opacity, sliding in
        // from 40 dp right unless already showing. It also ducks the video and hides the
        // countdown.
        View caption = findViewById(R.id.captionContainer);
        if (caption == null || narrationCaption == null) return;
        if (text == null || text.isEmpty()) {
            applyDuck(false);
            return;
        }
        narrationCaption.setText("\u201c" + text + "\u201d");
        narrationCaption.setAlpha(1.0f);
        boolean slideIn = !(caption.getVisibility() == View.VISIBLE && captionWasVisible);
        caption.setVisibility(View.VISIBLE);
        if (slideIn) {
            caption.setTranslationX(getResources().getDisplayMetrics().density * 40.0f);
            caption.setAlpha(0.0f);
            caption.animate().translationX(0.0f).alpha(1.0f).setDuration(280L)
                    .setInterpolator(new DecelerateInterpolator()).start();
            captionWasVisible = true;
        }
        applyDuck(true);
        View countdown = findViewById(R.id.captionCountdown);
        if (countdown != null) countdown.setVisibility(View.GONE);
    }

    private void showError(final String msg) {
        // Posts to the UI thread, so worker threads can call it.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                extractProgressBar.setVisibility(View.GONE);
                extractStatus.setText("⚠ " + msg);
                extractStatus.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showLapPopup(View anchor) {
        // A second tap on the chip closes the open popup instead of opening another.
        if (lapPopup != null && lapPopup.isShowing()) {
            lapPopup.dismiss(); lapPopup = null; return;
        }
        float dp = getResources().getDisplayMetrics().density;
        int maxW = (int)(232 * dp);
        int maxListH = (int)(262 * dp);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_theme_popup);
        int pad = (int)(5*dp); card.setPadding(pad, pad, pad, pad);

        // A focusable popup, so outside touches and back dismiss it.
        PopupWindow pw = new PopupWindow(card, maxW, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pw.setOutsideTouchable(true);
        pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pw.setElevation(12 * dp);
        lapPopup = pw;

        // Title
        TextView title = new TextView(this);
        title.setText(strings.lapPopupTitlePrefix + videoLaps.size() + strings.lapPopupTitleSuffix);
        title.setTextColor(0xFF666666);
        title.setTextSize(9);
        int tp = (int)(8*dp); int tvp = (int)(6*dp); int tbp = (int)(4*dp);
        title.setPadding(tp, tvp, tp, tbp);
        card.addView(title);

        // Scrollable lap list
        ScrollView scroll = new ScrollView(this);
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, maxListH);
        scroll.setLayoutParams(scrollLp);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        card.addView(scroll);

        for (final PopupContent lap : videoLaps) {
            int lapNum = lap.lapNumber;
            double lapTimeS = lap.lapTimeS;
            String phaseTag = lap.phaseTag;
            boolean isBest = lap.isBest;
            // The lap on the chip is highlighted; otherwise the best lap gets a faint gold fill.
            boolean isActive = (lapNum == lastChipLap);

            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(Gravity.CENTER_VERTICAL);
            int rp = (int)(9*dp);
            rowLayout.setPadding(rp, tp, rp, tp);
            rowLayout.setClickable(true);

            if (isActive) rowLayout.setBackgroundResource(R.drawable.bg_theme_opt_sel);
            else if (isBest) {
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(0x1AFFD700);
                float br = 7*dp; gd.setCornerRadius(br);
                rowLayout.setBackground(gd);
            }

            // Star
            TextView star = new TextView(this);
            star.setText(isBest ? "★" : "");
            star.setTextColor(0xFFFFD700);
            star.setTextSize(11);
            star.setWidth((int)(16*dp));
            rowLayout.addView(star);

            // Lap number: cyan when current, gold when best
            TextView numV = new TextView(this);
            numV.setText("L" + lap.lapNumber);
            numV.setTextColor(isActive ? 0xFF00D4FF : (isBest ? 0xFFFFD700 : 0xFFF5F5F7));
            numV.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            numV.setTextSize(13);
            numV.setWidth((int)(34*dp));
            rowLayout.addView(numV);

            // Tag
            if (!phaseTag.isEmpty()) {
                TextView tagV = new TextView(this);
                tagV.setText(phaseTag);
                tagV.setTextColor(0xFF888888);
                tagV.setTextSize(9);
                tagV.setPadding(0,0, tbp, 0);
                rowLayout.addView(tagV);
            }

            // Spacer
            View spacer = new Space(this);
            spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1f));
            rowLayout.addView(spacer);

            // Time
            TextView timeV = new TextView(this);
            timeV.setText(formatLapTimeShort(lapTimeS));
            timeV.setTextColor(0xFFCFD3DA);
            timeV.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
            timeV.setTextSize(12);
            rowLayout.addView(timeV);

            // Delta to the best lap
            TextView deltaV = new TextView(this);
            // Delta to the best lap: best 52.30 and lap 53.10 give +0.80 in red, while a faster or
            // equal time shows in green. Missing times leave it blank.
            String deltaText = ""; int deltaColor = 0xFF666666;
            if (isBest) { deltaText = "BEST"; deltaColor = 0xFFFFD700; }
            else if (bestLapTimeS > 0 && lapTimeS > 0) {
                double d = lapTimeS - bestLapTimeS;
                deltaText = (d >= 0 ? "+" : "") + String.format(Locale.US, "%.2f", d);
                deltaColor = d > 0 ? 0xFFFF7A72 : 0xFF00FF88;
            }
            deltaV.setText(deltaText);
            deltaV.setTextColor(deltaColor);
            deltaV.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
            deltaV.setTextSize(10);
            deltaV.setWidth((int)(52*dp));
            deltaV.setGravity(Gravity.END);
            deltaV.setPadding(tvp, 0, 0, 0);
            rowLayout.addView(deltaV);

            // Choosing a row seeks to the lap and closes the popup.
            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    seekToLap(lap);
                    pw.dismiss(); lapPopup = null;
                }
            });
            list.addView(rowLayout);
        }

        pw.showAsDropDown(anchor, 0, tbp, Gravity.END);
    }

    private void showProgress(final int percent, final String msg) {
        // Posts to the UI thread; the GPS worker calls it.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                extractProgressBar.setVisibility(View.VISIBLE);
                extractProgressBar.setProgress(percent);
                extractStatus.setText(msg);
                extractStatus.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showThemePopup(View anchor) {
        // Toggles like the lap popup. The popup is as wide as the selector and marks the current
        // theme.
        if (themePopup != null && themePopup.isShowing()) {
            themePopup.dismiss(); themePopup = null; return;
        }
        float dp = getResources().getDisplayMetrics().density;
        int popW = anchor.getWidth();
        OverlayStyle current = overlayRenderer != null ? overlayRenderer.style : OverlayStyle.BROADCAST;

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_theme_popup);
        int pad = (int)(5*dp); card.setPadding(pad, pad, pad, pad);

        PopupWindow pw = new PopupWindow(card, popW, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pw.setOutsideTouchable(true);
        pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pw.setElevation(12 * dp);
        themePopup = pw;

        for (final ReviewMenuItem item : themeOptions()) {
            boolean isSelected = (item.theme == current);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int rp = (int)(8*dp); int rvp = (int)(7*dp);
            row.setPadding(rp, rvp, rp, rvp);
            row.setClickable(true);
            if (isSelected) row.setBackgroundResource(R.drawable.bg_theme_opt_sel);

            ImageView chip = new ImageView(this);
            int cw = (int)(46*dp); int ch = (int)(30*dp);
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(cw, ch);
            cl.setMarginEnd((int)(10*dp));
            chip.setLayoutParams(cl);
            chip.setImageResource(item.iconRes);
            chip.setScaleType(ImageView.ScaleType.FIT_CENTER);
            row.addView(chip);

            LinearLayout textCol = new LinearLayout(this);
            textCol.setOrientation(LinearLayout.VERTICAL);
            textCol.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            String styleName = item.name;
            String chName = item.description;

            TextView nameTv = new TextView(this);
            nameTv.setText(styleName);
            nameTv.setTextColor(0xFFF5F5F7);
            nameTv.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            nameTv.setTextSize(12.5f);

            TextView chTv = new TextView(this);
            chTv.setText(chName);
            chTv.setTextColor(0xFF888888);
            chTv.setTextSize(10);

            textCol.addView(nameTv);
            textCol.addView(chTv);
            row.addView(textCol);

            TextView checkV = new TextView(this);
            checkV.setText(isSelected ? "✓" : "");
            checkV.setTextColor(0xFF00D4FF);
            checkV.setTextSize(13);
            checkV.setTypeface(null, Typeface.BOLD);
            checkV.setMinWidth((int)(16*dp));
            checkV.setGravity(Gravity.CENTER);
            row.addView(checkV);

            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    selectTheme(item); pw.dismiss(); themePopup = null;
                }
            });
            card.addView(row);
        }

        // The chevron points up while the popup is open; the dismiss listener turns it back.
        TextView selectorChevron = findViewById(R.id.themeSelectorChevron);
        if (selectorChevron != null) selectorChevron.setText("▴");
        pw.setOnDismissListener(this::resetThemeChevron);
        pw.showAsDropDown(anchor, 0, (int)(4*dp));
    }

    private void resetThemeChevron() {
        TextView selectorChevron = findViewById(R.id.themeSelectorChevron);
        if (selectorChevron != null) selectorChevron.setText("▾");
    }

    /** Exports the trimmed video with overlay (and narration) on a background thread. */
    private void startExport() {
        // Refuses to run without a picked video or while an export thread is alive. Otherwise it
        // prepares the panel, picks an output folder, prunes old exports and starts the worker.
        Log.i(TAG, "startExport() called. pickedVideoUri=" + (pickedVideoUri != null ? pickedVideoUri.toString() : "NULL")
                + " trimStart=" + trimStartS + " trimEnd=" + trimEndS + " videoDuration=" + videoDurationS
                + " currentPersona=" + currentPersona
                + " narrCoach=" + (narrCoachData != null ? String.valueOf(narrCoachData.size()) : "null")
                + " narrGirl=" + (narrGirlData != null ? String.valueOf(narrGirlData.size()) : "null"));
        if (pickedVideoUri == null) {
            Toast.makeText(this, strings.noVideoPicked, Toast.LENGTH_SHORT).show();
            return;
        }
        if (exportThread != null && exportThread.isAlive()) {
            Log.i(TAG, "startExport: thread already running, ignore");
            return;
        }
        Button startBtn = findViewById(R.id.exportStartBtn);
        ProgressBar progressBar = findViewById(R.id.exportProgressBar);
        TextView statusText = findViewById(R.id.exportStatusText);
        View doneActions = findViewById(R.id.exportDoneActions);
        startBtn.setEnabled(false);
        startBtn.setText(strings.exporting);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(strings.exportPreparing);
        doneActions.setVisibility(View.GONE);
        // Falls back to an internal files/exports folder when the app's external Movies folder
        // cannot be created.
        File dir = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "kartlog");
        if (!dir.exists() && !dir.mkdirs()) {
            dir = new File(getFilesDir(), "exports");
            if (!dir.exists()) dir.mkdirs();
        }
        pruneOldExports(dir, 2);
        // The current time in milliseconds makes each export name unique.
        File outFile = new File(dir, "kartlog_overlay_" + System.currentTimeMillis() + ".mp4");
        exportThread = new Thread(() -> runExport(outFile, progressBar, statusText, startBtn, doneActions), "video-export");
        exportThread.start();
    }

    private void runExport(File outFile, ProgressBar progressBar, TextView statusText, Button startBtn, View doneActions) {
        // Runs on the export worker. It collects the current persona's narration clips whose audio
        // exists and converts the trim range to microseconds. Then it transcodes with the overlay,
        // saves to the gallery and reports on the UI thread.
        try {
            long startMs = System.currentTimeMillis();
            String videoUri = pickedVideoUri.toString();
            ArrayList<ClipInfo> clips = null;
            NarrationData narration;
            if ("coach".equals(currentPersona)) {
                narration = narrCoachData;
            } else if ("girl".equals(currentPersona)) {
                narration = narrGirlData;
            } else {
                narration = null;
            }
            if (narration != null && narration.size() > 0) {
                clips = new ArrayList<>();
                for (NarrationData.Event ev : narration.events) {
                    File audio = new File(narration.resolveAudioPath(ev.audioFile));
                    if (audio.exists()) {
                        clips.add(new ClipInfo(audio, ev.tV, ev.durationS, ev.text, currentPersona));
                    }
                }
                Log.i(TAG, "Export with " + clips.size() + " narrations (" + currentPersona + ")");
            }
            double endS = trimEndS;
            double startS = trimStartS;
            long trimStartUs;
            long trimDurationUs;
            // Example: trim 12.5..72.5 gives a start of 12500000 µs and a duration of 60000000 µs.
            // An empty or inverted range exports the whole video, with Long.MAX_VALUE as the
            // duration.
            if (endS > startS && startS >= 0.0) {
                trimStartUs = (long) (startS * 1e6);
                trimDurationUs = (long) ((endS - startS) * 1e6);
                Log.i(TAG, "Export trim: " + trimStartS + "s..." + trimEndS + "s (" + (trimEndS - trimStartS) + "s segment)");
            } else {
                trimStartUs = 0L;
                trimDurationUs = Long.MAX_VALUE;
            }
            long durationUs = VideoTranscoder.transcode(this, videoUri, outFile, overlayTimelineData, analysisData,
                    syncOffsetS, trimDurationUs, trimStartUs,
                    new ReviewProgress(this, progressBar, startMs, statusText),
                    clips);
            long tookMs = System.currentTimeMillis() - startMs;
            Log.i(TAG, "Export done: " + outFile + " duration=" + durationUs / 1e6 + "s, took " + tookMs / 1000L + "s");
            exportedFile = outFile;
            // VideoTranscoder.lastError is reported only when narration was included.
            String narrationError = VideoTranscoder.lastError;
            int narrationCount = clips != null ? clips.size() : 0;
            boolean hasNarration = narrationCount > 0;
            File saved = saveToGallery(outFile);
            String saveError = lastSaveError;
            runOnUiThread(() -> finishExportUi(progressBar, outFile, saved, saveError, hasNarration, narrationError,
                    narrationCount, statusText, startBtn, doneActions));
        } catch (Throwable t) {
            // On failure the button becomes a retry, and exportedFile keeps the previous export.
            Log.e(TAG, "Export failed", t);
            runOnUiThread(() -> {
                statusText.setText(strings.exportFailedPrefix + t.getMessage());
                startBtn.setText(strings.exportRetry);
                startBtn.setEnabled(true);
            });
        }
    }

    private void updateExportProgress(ProgressBar progressBar, float progress, long startWallTs, TextView statusText, double actualStart, double actualDuration) {
        // Remaining time is elapsed/progress - elapsed, so 30 s at 25 percent gives 120 - 30 = 90
        // s. It stays 0 for the first 2 s and below 1 percent.
        float pct = 100.0f * progress;
        progressBar.setProgress((int) pct);
        long elapsedSec = (System.currentTimeMillis() - startWallTs) / 1000;
        double eta;
        if (elapsedSec > 2 && progress > 0.01) {
            float elapsed = elapsedSec;
            eta = elapsed / progress - elapsed;
        } else {
            eta = 0;
        }
        statusText.setText(String.format(Locale.US, strings.exportProgressFormat, pct,
                actualStart, actualDuration, elapsedSec, eta));
    }

    private void finishExportUi(ProgressBar progressBar, File exported, File saved, String savedError, boolean hasNarration, String narrationError, int narrationCount, TextView statusText, Button startBtn, View doneActions) {
        // Reports size, gallery state and narration result, and shows the retry button when the
        // save failed. The start button becomes a done button whose next tap resets the panel.
        progressBar.setProgress(100);
        String sz = strings.exportDonePrefix + (exported.length() / 1024 / 1024) + " MB, "
                + (saved != null ? strings.savedToGallery : strings.notSavedToGallery);
        if (saved == null) {
            if (savedError != null) sz += strings.saveErrorPrefix + savedError + strings.saveErrorSuffix;
            Toast.makeText(this, strings.saveFailed, Toast.LENGTH_LONG).show();
            Log.e(TAG, "EXPORT_GALLERY_SAVE_FAILED: " + savedError);
            View retryBtn = findViewById(R.id.exportRetrySaveBtn);
            if (retryBtn != null) retryBtn.setVisibility(View.VISIBLE);
        } else {
            View retryBtn = findViewById(R.id.exportRetrySaveBtn);
            if (retryBtn != null) retryBtn.setVisibility(View.GONE);
        }
        if (hasNarration && narrationError != null) {
            sz += strings.narrationMissingPrefix + narrationError + strings.narrationMissingSuffix;
            Toast.makeText(this, strings.narrationMissingToast, Toast.LENGTH_LONG).show();
            Log.e(TAG, "EXPORT_NARRATION_MISSING: " + narrationError);
        } else if (hasNarration) {
            sz += strings.narrationIncludedPrefix + narrationCount + strings.narrationIncludedSuffix;
        }
        statusText.setText(sz);

        startBtn.setText(strings.exportDone);
        startBtn.setEnabled(true);
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                resetExportPanel(progressBar, statusText, doneActions, startBtn);
            }
        });
        doneActions.setVisibility(View.VISIBLE);
    }

    /** Returns the export panel to its initial state. */
    private void resetExportPanel(ProgressBar progressBar, TextView statusText, View doneActions, Button startBtn) {
        // Switches back to the first tab and restores the start button's label and the listener
        // that finishExportUi replaced.
        TabLayout tabs = findViewById(R.id.settingsTabs);
        if (tabs != null) {
            TabLayout.Tab tab0 = tabs.getTabAt(0);
            if (tab0 != null) tab0.select();
        }
        progressBar.setVisibility(View.GONE);
        progressBar.setProgress(0);
        statusText.setVisibility(View.GONE);
        doneActions.setVisibility(View.GONE);
        startBtn.setText(strings.startExport);
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startExport(); }
        });
    }

    private void startFrameLoop() {
        // Ignored while a loop is running, so repeated calls post no extra callbacks.
        if (choreographerRunning) return;
        if (choreographer == null) choreographer = Choreographer.getInstance();
        choreographerRunning = true;
        choreographer.postFrameCallback(frameCallback);
    }

    /** Selects the segments whose midpoint lies in the slider range (or the nearest one). */
    private void syncExportSelectionFromRange() {
        // Selects the segments whose midpoint lies in the trim range, with 0.01 s of slack.
        // Example: segments 0..20, 20..80 and 80..140 with range 15..90 have midpoints 10, 50 and
        // 110, so only the middle one is selected.
        if (exportSegs.isEmpty()) return;
        exportSelected.clear();
        for (int i = 0; i < exportSegs.size(); i++) {
            ExportSegment seg = exportSegs.get(i);
            double mid = (seg.startS + seg.endS) / 2.0;
            if (mid >= trimStartS - 0.01 && mid <= trimEndS + 0.01) exportSelected.add(i);
        }
        // A range holding no midpoint selects the segment closest to its centre. Range 30..40 has
        // centre 35 and distances 25, 15 and 75, so the middle segment is chosen again.
        if (exportSelected.isEmpty()) {
            double center = (trimStartS + trimEndS) / 2.0;
            double bestDist = Double.MAX_VALUE;
            int nearest = 0;
            for (int i = 0; i < exportSegs.size(); i++) {
                ExportSegment seg = exportSegs.get(i);
                double dist = Math.abs((seg.startS + seg.endS) / 2.0 - center);
                if (dist < bestDist) {
                    bestDist = dist;
                    nearest = i;
                }
            }
            exportSelected.add(nearest);
        }
        // Only chip colours change; the dragged trim range is kept as it is.
        updateExportChipVisuals();
    }

    private List<ReviewMenuItem> themeOptions() {
        // Theme choices in popup order; each name string equals its enum name.
        List<ReviewMenuItem> list = new ArrayList<>();
        list.add(new ReviewMenuItem(OverlayStyle.BROADCAST, "BROADCAST", strings.broadcastDescription, R.drawable.theme_icon_broadcast));
        list.add(new ReviewMenuItem(OverlayStyle.CYBERPUNK, "CYBERPUNK", strings.cyberpunkDescription, R.drawable.theme_icon_cyberpunk));
        list.add(new ReviewMenuItem(OverlayStyle.VINTAGE, "VINTAGE", strings.vintageDescription, R.drawable.theme_icon_vintage));
        return list;
    }

    /** Toggles a segment; at least one always stays selected. */
    private void toggleExportSeg(int idx) {
        // Refuses to remove the last selected segment and shows a toast instead.
        if (exportSelected.contains(idx)) {
            if (exportSelected.size() <= 1) {
                Toast.makeText(this, strings.keepOneSegment, Toast.LENGTH_SHORT).show();
                return;
            }
            exportSelected.remove(idx);
        } else {
            exportSelected.add(idx);
        }
        refreshExportSelectionUI();
    }

    private boolean tryRecallAssoc(Uri uri) {
        // Looks up a stored match for this session by file fingerprint and replays it through
        // handleMatchResult, which skips GPS extraction. Returns false without a session id or a
        // stored match.
        if (sessionId != null) {
            long[] sizeOut = new long[1];
            String fingerprint = SessionAssocStore.fingerprint(queryFileName(uri, sizeOut), sizeOut[0]);
            SessionAssoc assoc = SessionAssocStore.find(this, sessionId, fingerprint);
            if (assoc != null) {
                Log.i(TAG, "recall assoc fp=" + fingerprint + " offset=" + assoc.syncOffsetS + " method=" + assoc.method);
                handleMatchResult(SessionAssocStore.toMatch(assoc), uri);
                return true;
            }
        }
        return false;
    }

    /** Shows the progress toward the next narration clip while none is playing. */
    private void updateCaptionCountdown(double videoTSec) {
        // Runs each frame, but quits while a clip is playing or when the caption is not visible.
        NarrationPlayer np = narrationPlayer;
        if (np == null || (np.player != null && np.currentEvent != null)) return;
        View caption = findViewById(R.id.captionContainer);
        ProgressBar countdown = findViewById(R.id.captionCountdown);
        if (caption == null || countdown == null || caption.getVisibility() != View.VISIBLE) return;
        double lastEnd = -1.0;
        if (np.narration != null) {
            // lastEnd is where the last played event in the leading played run ends: start t_v -
            // d/2 plus d, which is t_v + d/2.
            for (NarrationData.Event ev : np.narration.events) {
                if (!ev.played) break;
                lastEnd = ev.tV - ev.durationS * 0.5 + ev.durationS;
            }
        }
        double nextStart = -1.0;
        if (np.narration != null) {
            // nextStart is when the first unplayed event's window opens, t_v - d/2.
            for (NarrationData.Event ev : np.narration.events) {
                if (!ev.played) {
                    nextStart = ev.tV - ev.durationS * 0.5;
                    break;
                }
            }
        }
        if (lastEnd < 0.0) return;
        // Between clips the countdown fills toward the next clip: lastEnd 32, nextStart 42 and
        // video time 37 give 0.5, shown as 50.
        if (nextStart >= 0.0 && nextStart > lastEnd) {
            if (videoTSec >= lastEnd) {
                double fraction = (videoTSec - lastEnd) / (nextStart - lastEnd);
                if (fraction < 0.0) fraction = 0.0;
                double clamped = fraction > 1.0 ? 1.0 : fraction;
                runOnUiThread(() -> showCaptionCountdown(countdown, clamped));
            }
        } else if (videoTSec - lastEnd > 5.0) {
            // With no later clip, the caption hides 5 s after the last clip's end.
            runOnUiThread(this::hideCaption);
        }
    }

    private void showCaptionCountdown(ProgressBar countdown, double fraction) {
        // Shows the progress bar and dims the caption text to 70 percent.
        countdown.setVisibility(View.VISIBLE);
        countdown.setProgress((int) (fraction * 100.0));
        if (narrationCaption != null) narrationCaption.setAlpha(0.7f);
    }

    /** Updates the lap chip to the lap at the given video time. */
    private void updateChipForVideoTime(double videoTSec) {
        // Takes the last lap that starts at or before the time (with 0.01 s of slack), or the
        // first lap when none has started. The loop stops at the first later lap, so it depends on
        // videoLaps being in time order.
        if (videoLaps.isEmpty()) return;
        PopupContent cachedLap = videoLaps.get(0);
        for (PopupContent lp : videoLaps) {
            if (lp.videoTimeS <= videoTSec + 0.01) {
                cachedLap = lp;
            } else {
                break;
            }
        }
        // Views are touched only when the lap changes.
        if (cachedLap.lapNumber == lastChipLap) return;
        lastChipLap = cachedLap.lapNumber;

        TextView chip_textview = findViewById(R.id.lapChipNum);
        TextView tip_textview = findViewById(R.id.lapChipTime);
        if (chip_textview != null) chip_textview.setText("L" + cachedLap.lapNumber);
        if (tip_textview != null) tip_textview.setText(formatLapTimeShort(cachedLap.lapTimeS));
    }

    /** Repaints selected / in-range chip highlighting. */
    private void updateExportChipVisuals() {
        // Selected chips are filled. Unselected chips between the lowest and highest selection,
        // which still fall inside the trim range, get an accent outline; the rest are grey.
        if (exportSegs.isEmpty() || exportChipViews.isEmpty()) return;
        int sLo = exportSelected.isEmpty() ? 0 : Collections.min(exportSelected);
        int sHi = exportSelected.isEmpty() ? 0 : Collections.max(exportSelected);
        float dp = getResources().getDisplayMetrics().density;

        for (int i = 0; i < exportChipViews.size() && i < exportSegs.size(); i++) {
            TextView tv = exportChipViews.get(i);
            boolean sel = exportSelected.contains(i);
            boolean inRange = (i >= sLo && i <= sHi);

            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(8 * dp);
            if (sel) {
                bg.setColor(0xFF00D4FF);
                tv.setTextColor(0xFF001118);
            } else if (inRange) {
                bg.setColor(0x1A00D4FF);
                bg.setStroke((int)(1.5f * dp), 0xFF00D4FF);
                tv.setTextColor(0xFF00D4FF);
            } else {
                bg.setColor(0x14FFFFFF);
                bg.setStroke((int)(1f * dp), 0x33FFFFFF);
                tv.setTextColor(0xFF888888);
            }
            tv.setBackground(bg);
        }
    }

    private void updateThemeSelectorUi(OverlayStyle theme) {
        // Shows the icon and name of the matching theme option; an unknown theme leaves the
        // selector as it is.
        ImageView icon = findViewById(R.id.themeSelectorIcon);
        TextView name = findViewById(R.id.themeSelectorName);
        List<ReviewMenuItem> themeOptions = themeOptions();
        for (ReviewMenuItem item : themeOptions) {
            if (item.theme != theme) continue;
            String styleName = item.name;
            if (icon != null) icon.setImageResource(item.iconRes);
            if (name != null) name.setText(styleName);
            break;
        }
    }

    private void updateTrimLabel(TextView lbl) {
        // Example: 12.4 to 72.6 shows 0:12 → 1:13  (1:00), since each value is rounded separately.
        double dur = trimEndS - trimStartS;
        lbl.setText(formatMmSs(trimStartS) + " → " + formatMmSs(trimEndS) + "  (" + formatMmSs(dur) + ")");
    }

    @Override
    public void attachBaseContext(Context context) {
        // Wraps the base context through AppLocale before the activity uses it.
        super.attachBaseContext(AppLocale.wrap(context));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the window and views and reads the session, analysis, timeline and narration
        // inputs from the intent. It then creates the player and both result launchers, reopens a
        // video stored for this session, and fetches cached narration when the intent carried
        // none.
        super.onCreate(savedInstanceState);
        // Logs an uncaught exception from any thread along with the thread name, then passes it to
        // the handler that was installed before.
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            Log.e(TAG, "============ UNCAUGHT EXCEPTION in thread " + thread.getName() + " ============", e);
            if (previousHandler != null) previousHandler.uncaughtException(thread, e);
        });
        setContentView(R.layout.activity_video_review);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        applyImmersive();

        Intent intent = getIntent();
        sessionId = intent.getStringExtra(EXTRA_SESSION_ID);
        String sessionTitle = intent.getStringExtra(EXTRA_SESSION_TITLE);
        sessionRecordedAtIso = intent.getStringExtra(EXTRA_SESSION_RECORDED_AT);
        sessionDurationS = intent.getDoubleExtra(EXTRA_SESSION_DURATION_S, 0.0);

        String lang = intent.getStringExtra(EXTRA_LANG);
        strings = new Strings("en".equals(lang));

        String apiBasePass = intent.getStringExtra(EXTRA_API_BASE);
        if (apiBasePass != null && !apiBasePass.isEmpty()) {
            apiBaseUrl = apiBasePass.replaceAll("/+$", "");  // strip trailing slashes
        }
        // The watermark is saved only when the extra is present; a null value is saved as an empty
        // string.
        if (intent.hasExtra(EXTRA_BRAND_WATERMARK)) {
            String brandWmVal = intent.getStringExtra(EXTRA_BRAND_WATERMARK);
            try {
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                .putString("brand_watermark", brandWmVal != null ? brandWmVal.trim() : "").apply();
            } catch (Throwable ignored) {}
        }

        playerView = findViewById(R.id.playerView);
        overlaySurface = findViewById(R.id.overlaySurface);
        pickVideoBtn = findViewById(R.id.pickVideoBtn);
        extractProgressBar = findViewById(R.id.extractProgress);
        extractStatus = findViewById(R.id.extractStatus);
        sessionTitleView = findViewById(R.id.sessionTitle);
        sessionTitleView.setText(sessionTitle != null ? sessionTitle : strings.defaultTitle);
        narrationCaption = findViewById(R.id.narrationCaption);
        TextView topBarTitle = findViewById(R.id.topBarTitle);
        if (topBarTitle != null) topBarTitle.setText(sessionTitle != null ? sessionTitle : strings.defaultTitle);
        ImageButton backBtn = findViewById(R.id.backButton);
        if (backBtn != null) backBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        // Places the overlay surface above the player's surface with a translucent format, so
        // cleared pixels show the video.
        overlaySurface.setZOrderOnTop(true);
        overlaySurface.getHolder().setFormat(PixelFormat.TRANSLUCENT);

        // Renders posted through this handler run on the main looper.
        renderHandler = new Handler(Looper.getMainLooper());

        // Diagnostic summaries, logged together after loading.
        String diagAnalysis = "(no analysisJsonPath)";
        String diagOverlay = "(no overlayJsonPath)";
        try {
            String analysisPath = intent.getStringExtra(EXTRA_ANALYSIS_JSON_PATH);
            Log.i(TAG, "EXTRA_ANALYSIS_JSON_PATH=" + analysisPath);
            if (analysisPath != null) {
                try {
                    analysisData = AnalysisData.loadFromFile(analysisPath);
                    diagAnalysis = "analysis: " + (analysisData.laps != null ? analysisData.laps.length : 0) + " laps, best=" + analysisData.bestLapIdx;
                    Log.i(TAG, "loaded " + diagAnalysis);
                } catch (Throwable t) {
                    diagAnalysis = "analysis FAILED: " + t.getMessage();
                    Log.e(TAG, "analysis load failed", t);
                }
            }
            String overlayPath = intent.getStringExtra(EXTRA_OVERLAY_JSON_PATH);
            Log.i(TAG, "EXTRA_OVERLAY_JSON_PATH=" + overlayPath);
            if (overlayPath != null) {
                try {
                    overlayTimeline = OverlayTimeline.load(overlayPath);
                    diagOverlay = "overlay: " + overlayTimeline.times.length + " events, syncOff=" + overlayTimeline.syncOffset;
                    Log.i(TAG, "loaded " + diagOverlay);
                } catch (Throwable t) {
                    diagOverlay = "overlay FAILED: " + t.getMessage();
                    Log.e(TAG, "overlay load failed", t);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "load session data failed", t);
        }

        String diagNarration;
        try {
            // narration: one file set per persona
            String narrCoachJson = intent.getStringExtra(EXTRA_NARRATION_COACH_JSON);
            String narrCoachMp3 = intent.getStringExtra(EXTRA_NARRATION_COACH_MP3_DIR);
            String narrGirlJson = intent.getStringExtra(EXTRA_NARRATION_GIRL_JSON);
            String narrGirlMp3 = intent.getStringExtra(EXTRA_NARRATION_GIRL_MP3_DIR);
            // single narration set, used only when no per-persona set is given
            String narrJson = intent.getStringExtra(EXTRA_NARRATION_JSON_PATH);
            String narrMp3 = intent.getStringExtra(EXTRA_NARRATION_MP3_DIR);

            if (narrCoachJson != null && narrCoachMp3 != null) {
                try {
                    narrCoachData = NarrationData.loadFromFile(narrCoachJson, narrCoachMp3);
                    Log.i(TAG, "loaded coach: " + narrCoachData.size() + " events");
                } catch (Throwable t) {
                    Log.w(TAG, "coach load failed", t);
                }
            }
            if (narrGirlJson != null && narrGirlMp3 != null) {
                try {
                    narrGirlData = NarrationData.loadFromFile(narrGirlJson, narrGirlMp3);
                    Log.i(TAG, "loaded girl: " + narrGirlData.size() + " events");
                } catch (Throwable t) {
                    Log.w(TAG, "girl load failed", t);
                }
            }
            // The single narration set is used only when neither persona set loaded, and it fills
            // the slot named by its persona field, coach by default. It has no try of its own, so
            // a failure falls to the outer catch.
            if (narrCoachData == null && narrGirlData == null && narrJson != null && narrMp3 != null) {
                NarrationData trackBase = NarrationData.loadFromFile(narrJson, narrMp3);
                if ("girl".equals(trackBase.persona)) narrGirlData = trackBase;
                else narrCoachData = trackBase;
            }

            // Coach is preferred as the starting persona when both sets exist.
            if (narrCoachData != null || narrGirlData != null) {
                narrationPlayer = new NarrationPlayer();
                narrationPlayer.listener = new VideoReviewResultCallback(this, 0);
                NarrationData current = (narrCoachData != null) ? narrCoachData : narrGirlData;
                currentPersona = (narrCoachData != null) ? "coach" : "girl";
                applyPersonaStyling(currentPersona);
                narrationPlayer.setNarration(current);
                diagNarration = "narr: " + ((narrCoachData!=null?1:0)+(narrGirlData!=null?1:0)) + " persona ready, current=" + currentPersona + "/" + current.voiceTag + " (" + current.size() + " events)";
                Log.i(TAG, diagNarration);
            } else {
                diagNarration = "(no narration)";
            }
        } catch (Throwable t) {
            diagNarration = "narr FAILED: " + t.getMessage();
            Log.e(TAG, "narration load failed", t);
        }
        Log.i(TAG, "diag: " + diagAnalysis + " | " + diagOverlay + " | " + diagNarration);

        extractStatus.setVisibility(View.GONE);

        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        player.addListener(new VideoReviewPlayerListener(this));

        // Both launchers are registered here because activity result registration must happen
        // before the activity starts.
        filePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                (result) -> {
                    if (result.getResultCode() != RESULT_OK || result.getData() == null) {
                        Log.i(TAG, "user canceled file pick");
                        return;
                    }
                    Uri pickedUri = result.getData().getData();
                    if (pickedUri == null) return;
                    handleVideoPicked(pickedUri);
                });

        alignLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                (result) -> {
                    // The pending URI is cleared before the result is checked, so a cancelled or
                    // failed alignment leaves none behind.
                    Uri pickUriVal = pendingAlignUri;
                    pendingAlignUri = null;
                    if (result.getResultCode() != RESULT_OK || result.getData() == null || pickUriVal == null) {
                        return;
                    }
                    double alignOffset = result.getData().getDoubleExtra("align_offset_s", Double.NaN);
                    if (!Double.isNaN(alignOffset)) {
                        // A manual alignment becomes a MATCHED result, so it takes the same path
                        // as a GPS match. In handleMatchResult the overlap start maps to video
                        // time 0. The end, 1e9 s later, lies past any real video, so the clip trims
                        // nothing.
                        MatchResult manual = MatchResult.matched(alignOffset, 1.0,
                                alignOffset, alignOffset + 1e9, 0, "no_gps_aligned",
                                String.format(Locale.US, strings.manualAlignDetail, alignOffset));
                        handleMatchResult(manual, pickUriVal);
                    }
                });

        pickVideoBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { launchFilePicker(); }
        });
        Button emptyPickBtn = findViewById(R.id.emptyPickVideoBtn);
        if (emptyPickBtn != null) emptyPickBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { launchFilePicker(); }
        });
        Button changeBtn = findViewById(R.id.changeVideoBtn);
        if (changeBtn != null) changeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { launchFilePicker(); }
        });

        // Reopen the video last matched to this session
        if (sessionId != null) {
            // A usable stored video is reopened through handleVideoPicked, which then replays its
            // stored match.
            SessionAssoc recalled = pickAutoLoadAssoc();
            if (recalled != null) {
                Log.i(TAG, "auto-load recalled video: " + recalled.videoUri + " offset=" + recalled.syncOffsetS);
                handleVideoPicked(Uri.parse(recalled.videoUri));
            }
        }

        // Server-cached narration is fetched only when the intent carried none.
        if ((this.narrCoachData == null && narrGirlData == null) && sessionId != null) {
            autoLoadCachedNarrations();
        }
    }

    @Override
    public void onDestroy() {
        // Stops the frame loop, removes pending renders, stops narration and releases the player.
        // With player null, a later renderOverlayOnce returns at once.
        super.onDestroy();
        if (choreographer != null) {
            choreographer.removeFrameCallback(frameCallback);
            choreographerRunning = false;
        }
        if (renderHandler != null) {
            renderHandler.removeCallbacksAndMessages(null);
        }
        if (narrationPlayer != null) {
            narrationPlayer.stop();
            narrationPlayer.narration = null;
            narrationPlayer.listener = null;
            narrationPlayer = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            // Pausing stops playback in the background while keeping the position.
            player.pause();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Focus can return after a dialog or a swipe that showed the system bars, so immersive
            // mode is applied again.
            applyImmersive();
        }
    }

    // Static entry points for the listener and task classes outside this class; each does what
    // the matching click handler above does.

    static void onPopupContentClick(VideoReviewActivity a, PopupContent lap, PopupWindow pw, View v) {
        a.seekToLap(lap);
        pw.dismiss();
        a.lapPopup = null;
    }

    static void onReviewMenuItemClick(VideoReviewActivity a, ReviewMenuItem item, PopupWindow pw, View v) {
        a.selectTheme(item);
        pw.dismiss();
        a.themePopup = null;
    }

    static void onGenCoachClick(VideoReviewActivity a, Button genBtn, TextView status, RadioButton persona, View v) {
        a.generateNarrationAsync("coach", "young", genBtn, status, persona);
    }

    static void onGenGirlClick(VideoReviewActivity a, Button genBtn, TextView status, RadioButton persona, View v) {
        a.generateNarrationAsync("girl", "bashful", genBtn, status, persona);
    }

    static void onRadioClick(VideoReviewActivity a, RadioButton coachBtn, RadioButton girlBtn, RadioButton noneBtn, View v) {
        a.onPersonaClicked(coachBtn, girlBtn, noneBtn, v);
    }

    static void onSampleCoachClick(VideoReviewActivity a, Button button, View v) {
        a.playSampleAudio(R.raw.sample_coach, button, a.strings.playSample);
    }

    static void onSampleGirlClick(VideoReviewActivity a, Button button, View v) {
        a.playSampleAudio(R.raw.sample_girl, button, a.strings.playSample);
    }

    static void applyButtonText(Button button, String text) {
        button.setText(text);
    }

    static void updateStatusText(VideoReviewActivity a, TextView status) {
        // Sets the loading-cached status text.
        status.setText(a.strings.loadingCached);
    }

    static void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    static void loadVideoFromUri(VideoReviewActivity a, Uri uri) {
        a.loadVideoIntoPlayer(uri);
    }

    static void validateVideoUri(VideoReviewActivity a, Uri uri) {
        a.doGpmfAndAlign(uri);
    }

    static void startRender(VideoReviewActivity a, File outFile, ProgressBar bar, TextView status, Button startBtn,
            View doneActions) {
        a.runExport(outFile, bar, status, startBtn, doneActions);
    }

    static void onRenderDone(VideoReviewActivity a, Button retryBtn, File saved, TextView status, File file, String error) {
        a.onRetrySaveFinished(retryBtn, saved, status, file, error);
    }

    static void onConfirmClick(android.content.DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    static void onCancelClick(android.content.DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    static void showStatus(VideoReviewActivity a, String text) {
        // Shows the text as a narration caption.
        a.showCaption(text);
    }

    static void showProgress(VideoReviewActivity a, String text) {
        // Despite the shared name, this overload shows the text as a narration caption and leaves
        // the progress bar alone.
        a.showCaption(text);
    }

    static void showResult(VideoReviewActivity a, String msg) {
        // Shows the message in the extraction status line, posted to the UI thread.
        a.showError(msg);
    }

    static void onPickResult(VideoReviewActivity a, androidx.activity.result.ActivityResult result) {
        // Same handling as the file picker callback in onCreate.
        if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
        Uri pickedUri = result.getData().getData();
        if (pickedUri != null) a.handleVideoPicked(pickedUri);
    }

    static void onImportResult(VideoReviewActivity a, androidx.activity.result.ActivityResult result) {
        // Same as the alignment callback in onCreate: a manual offset becomes a MATCHED result and
        // takes the GPS match path.
        Uri pickUriVal = a.pendingAlignUri;
        a.pendingAlignUri = null;
        if (result.getResultCode() != RESULT_OK || result.getData() == null || pickUriVal == null) return;
        double alignOffset = result.getData().getDoubleExtra("align_offset_s", Double.NaN);
        if (Double.isNaN(alignOffset)) return;
        a.handleMatchResult(MatchResult.matched(alignOffset, 1.0, alignOffset, alignOffset + 1e9, 0, "no_gps_aligned",
                String.format(Locale.US, a.strings.manualAlignDetail, alignOffset)), pickUriVal);
    }

    /** The narration player's message: a caption text, or null when a clip ends. */
    static void onNarrationChanged(VideoReviewActivity a, String text) {
        a.runOnUiThread(() -> a.showCaption(text));
    }

    static void onNarrationEvent(VideoReviewActivity a, String text) {
        // Posts the text to showCaption, as onNarrationChanged does.
        a.runOnUiThread(() -> a.showCaption(text));
    }

    static void onBackClick(VideoReviewActivity a, View v) {
        a.finish();
    }

    static void onPickVideoClick(VideoReviewActivity a, View v) {
        a.launchFilePicker();
    }

    static void onEmptyPickVideoClick(VideoReviewActivity a, View v) {
        a.launchFilePicker();
    }

    static void onChangeVideoClick(VideoReviewActivity a, View v) {
        a.launchFilePicker();
    }

    static void onSelectAllSegsClick(VideoReviewActivity a, View v) {
        a.selectAllExportSegs();
    }

    static void onOpenExportClick(VideoReviewActivity a, View v) {
        a.openExportedFile();
    }

    static void onRetrySaveClick(VideoReviewActivity a, View v) {
        a.retrySaveToGallery();
    }

    static void onStartExportClick(VideoReviewActivity a, View v) {
        a.startExport();
    }

    static void onExportClick(VideoReviewActivity a, View v) {
        a.startExport();
    }

    static void onShareClick(VideoReviewActivity a, View v) {
        a.shareExportedFile();
    }

    static void showControls(View overlayPanel, View narrationPanel, View exportPanel) {
        // Shows only the overlay panel.
        overlayPanel.setVisibility(View.VISIBLE);
        narrationPanel.setVisibility(View.GONE);
        exportPanel.setVisibility(View.GONE);
    }

    static void hideControls(View overlayPanel, View narrationPanel, View exportPanel) {
        // Shows only the narration panel.
        overlayPanel.setVisibility(View.GONE);
        narrationPanel.setVisibility(View.VISIBLE);
        exportPanel.setVisibility(View.GONE);
    }

    static void resetControls(View overlayPanel, View narrationPanel, View exportPanel) {
        // Shows only the export panel.
        overlayPanel.setVisibility(View.GONE);
        narrationPanel.setVisibility(View.GONE);
        exportPanel.setVisibility(View.VISIBLE);
    }

    static void onLapChipClick(VideoReviewActivity a, View anchor, View v) {
        a.showLapPopup(anchor);
    }

    static void onThemeSelectorClick(VideoReviewActivity a, View anchor, View v) {
        a.showThemePopup(anchor);
    }

    static void onItemClick(int idx, View v, VideoReviewActivity a) {
        a.toggleExportSeg(idx);
    }

    static int compareLaps(AnalysisData.LapInfo x, AnalysisData.LapInfo y) {
        // Orders laps by start time, as buildExportSegments sorts them.
        return Double.compare(x.startTS, y.startTS);
    }

    /** Newest first. */
    static int compareFiles(File x, File y) {
        return Long.compare(y.lastModified(), x.lastModified());
    }

    static boolean acceptReviewFile(File dir, String name) {
        // File filter matching the one pruneOldExports uses.
        return name.endsWith(".mp4");
    }

    /** Export progress from VideoTranscoder.transcode; startMs is the export's wall-clock start. */
    static void postEncodeProgress(double encodedSec, double totalSec, float pct, TextView label, ProgressBar bar,
            long startMs, VideoReviewActivity a) {
        a.runOnUiThread(() -> a.updateExportProgress(bar, pct, startMs, label, encodedSec, totalSec));
    }

    static void applyPendingState(VideoReviewActivity a) {
        // Runs the view setup that follows renderer creation; it touches views, so call it on the
        // UI thread.
        a.onOverlayRendererReady();
    }

    static void refreshControls(VideoReviewActivity a) {
        // Builds the overlay toggle grid if it is still empty.
        a.setupOverlayToggleRow();
    }

    static void refreshTimeline(VideoReviewActivity a) {
        // Rebuilds the lap list from the published timeline.
        a.buildVideoLaps();
    }

    static void refreshOverlayPreview(VideoReviewActivity a) {
        a.renderOverlayOnce();
    }

    static void refreshTrackInfo(VideoReviewActivity a) {
        // Refreshes the chip for the player's current position, or for 0 when there is no player.
        a.updateChipForVideoTime(a.player != null ? a.player.getCurrentPosition() / 1000.0 : 0.0);
    }

    static void refreshLapInfo(VideoReviewActivity a) {
        // Rebuilds the lap list and shows or hides the lap chip.
        a.setupLapChip();
    }

    static void refreshNarration(VideoReviewActivity a) {
        a.refreshNarrationTabUI();
    }

    static void refreshExportState(VideoReviewActivity a) {
        a.refreshExportSelectionUI();
    }

    static void refreshStatus(VideoReviewActivity a) {
        // Starts the narration entitlement check.
        a.checkNarrationEntitlement();
    }

    static void refreshLayout(VideoReviewActivity a) {
        // Realigns the caption under the lap table.
        a.alignCaptionWithLaps();
    }
}
