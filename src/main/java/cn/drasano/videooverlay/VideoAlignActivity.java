/*
 * Runs a two-step screen that lines a video up with a recorded track. In step 1 the user picks a
 * point on the track and marks video times, and updateButtons gates marking and aligning on that
 * pick and on the mark count; in step 2 updateMarkerPosition maps the current video time through
 * offset onto the track's time axis and plots the interpolated position. Input comes only through
 * the static alignData, read in onCreate and cleared in onDestroy, and one ExoPlayer is shared by
 * both PlayerViews, with showMarkStep handing it back to step 1. Button and seek-bar actions go to
 * listener classes keyed by integer kind.
 */
package cn.drasano.videooverlay;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import cn.drasano.videooverlay.views.TrackPickView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Locale;

/**
 * VideoAlignActivity — 仪表 ↔ 视频"两步对齐"页。
 *
 * 第 1 步（stepMarkRoot 可见）：在视频里记录分圈点，每个点一行，可单独删除；
 * 至少 3 个点后【执行对齐】可用，最多记录 5 个点。
 *
 * 第 2 步（stepConfirmRoot 可见）：按 offset 把当前视频时刻映射到仪表时间轴，
 * 在轨迹图上实时标出对应位置。
 *
 * 对齐数据通过 static 字段 {@link #alignData} 传入，本页 onDestroy 时清掉。
 */
public class VideoAlignActivity extends AppCompatActivity {

    /** 一次性 static 缓存（本页 onDestroy 清掉）。 */
    public static AlignData alignData;

    // ── 视频回放 ──
    public ExoPlayer player;
    public PlayerView playerView;
    public TrackPickView trackPick;
    public TextView timeText, progressText, resultText;
    public SeekBar seekBar;
    public boolean seeking = false, paused = false;
    public float speed = 1f;

    // ── 第 1 步：记录分点 ──
    public TextView stepHintText;
    public LinearLayout markList;
    public Button markButton, doButton, perfectButton;
    public Button nudgeMinusButton, nudgePlusButton;
    /**
     * Marked video times in seconds, in the order recorded; each row's delete button carries its
     * index into this list.
     */
    public final ArrayList<Double> markTimes = new ArrayList<>();
    public double pickX = Double.NaN;  // NaN 时【记分点】与【执行对齐】都不可用
    public double pickY = Double.NaN;
    public double offset = Double.NaN;   // alignT = videoT + offset；NaN 时不更新第 2 步的位置标记

    // ── 第 2 步 ──
    public View stepMarkRoot, stepConfirmRoot;
    public PlayerView playerView2;
    public TrackPickView trackPick2;
    public TextView timeText2, offsetText;
    public SeekBar seekBar2;
    public Button playPauseButton2, slowButton2;

    public float rate = 1f;
    /**
     * Tied to the main looper; onDestroy removes every pending callback so none runs once the
     * player is released.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 两步态切换：false = 记录分点（stepMarkRoot），true = 最终确认（stepConfirmRoot）。 */
    public boolean confirmStep = false;

    public AlignLabels labels;

    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(AppLocale.wrap(base));
    }

    @Override
    public final void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_video_align);

        // 界面语言：取 Intent extra "lang"，"en" 为英文，其余为中文。
        String langExtra = getIntent().getStringExtra("lang");
        boolean en = "en".equals(langExtra);
        labels = new AlignLabels(en);

        playerView = findViewById(R.id.alignPlayerView);
        trackPick = findViewById(R.id.alignTrackPick);
        timeText = findViewById(R.id.alignVtime);
        progressText = findViewById(R.id.alignProgress);
        resultText = findViewById(R.id.alignResultText);
        stepHintText = findViewById(R.id.alignStepHint);
        markList = findViewById(R.id.alignMarkList);
        markButton = findViewById(R.id.alignMarkBtn);
        doButton = findViewById(R.id.alignDoBtn);
        perfectButton = findViewById(R.id.alignPerfectBtn);
        nudgeMinusButton = findViewById(R.id.alignNudgeMinus);
        nudgePlusButton = findViewById(R.id.alignNudgePlus);
        stepMarkRoot = findViewById(R.id.stepMarkRoot);
        stepConfirmRoot = findViewById(R.id.stepConfirmRoot);
        playerView2 = findViewById(R.id.alignPlayerView2);
        trackPick2 = findViewById(R.id.alignTrackPick2);
        timeText2 = findViewById(R.id.alignVtime2);
        offsetText = findViewById(R.id.alignOffsetText);
        seekBar2 = findViewById(R.id.alignSeek2);
        playPauseButton2 = findViewById(R.id.alignPlayPause2);
        slowButton2 = findViewById(R.id.alignSlow2);

        findViewById(R.id.alignBack).setOnClickListener(new VideoAlignClickListener(this, 0));
        findViewById(R.id.alignBack2).setOnClickListener(new VideoAlignClickListener(this, 11));
        findViewById(R.id.alignBackToMark).setOnClickListener(new VideoAlignClickListener(this, 12));

        // Only videoUri and trackXs are checked here; times and trackYs are checked in
        // updateMarkerPosition, which skips drawing when they are null.
        AlignData md = alignData;
        if (md == null || md.videoUri == null || md.trackXs == null) {
            // 缺少对齐数据：toast 提示后直接退回。
            Toast.makeText(this, labels.alignDataMissing, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // The stored track must be float arrays; any other type throws ClassCastException.
        trackPick.setTrack((float[]) md.trackXs, (float[]) md.trackYs);
        trackPick.setOnPickListener(new AnalysisCallbacks(this, 4));

        // ── 视频回放 ──
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        player.setMediaItem(MediaItem.fromUri((Uri) md.videoUri));
        player.prepare();
        // The video is prepared but paused, so playback waits for the play button.
        player.setPlayWhenReady(false);

        seekBar = findViewById(R.id.alignSeek);
        seekBar.setOnSeekBarChangeListener(new AlignSeekBarListener(this, 0));

        findViewById(R.id.alignPlayPause).setOnClickListener(new VideoAlignClickListener(this, 13));
        findViewById(R.id.alignFramePrev).setOnClickListener(new VideoAlignClickListener(this, 1));
        findViewById(R.id.alignFrameNext).setOnClickListener(new VideoAlignClickListener(this, 2));
        findViewById(R.id.alignSlow).setOnClickListener(new VideoAlignClickListener(this, 3));

        markButton.setOnClickListener(new VideoAlignClickListener(this, 4));
        doButton.setOnClickListener(new VideoAlignClickListener(this, 5));
        nudgeMinusButton.setOnClickListener(new VideoAlignClickListener(this, 6));
        nudgePlusButton.setOnClickListener(new VideoAlignClickListener(this, 7));
        perfectButton.setOnClickListener(new VideoAlignClickListener(this, 8));
        playPauseButton2.setOnClickListener(new VideoAlignClickListener(this, 9));
        slowButton2.setOnClickListener(new VideoAlignClickListener(this, 10));
        seekBar2.setOnSeekBarChangeListener(new AlignSeekBarListener(this, 1));

        stepHintText.setText(labels.step1Hint);
        updateButtons();
        // Posting defers the task until after onCreate has returned.
        MainThreadTask uiTask = new MainThreadTask(4, this);
        mainHandler.post(uiTask);
    }

    public final void refreshMarkList() {
        // All rows are rebuilt on each call so the #n labels and delete indices match list
        // positions after a removal.
        markList.removeAllViews();
        for (int i = 0; i < markTimes.size(); i++) {
            View row = getLayoutInflater().inflate(R.layout.row_align_mark, markList, false);
            ((TextView)row.findViewById(R.id.markIdx)).setText("#" + (i + 1));
            ((TextView)row.findViewById(R.id.markTime)).setText(formatTime(markTimes.get(i)));
            row.findViewById(R.id.markDel).setOnClickListener(new ItemClickListener(this, i, 0));
            markList.addView(row);
        }
        int n = markTimes.size();
        String status;
        // Status by count: 5 or more uses enoughHint, 3 or 4 appends "5)" to canAlignHint, and
        // fewer builds a prompt for at least 3; with 4 marks the line shows the canAlign text
        // followed by 5).
        if (n >= 5) status = labels.enoughHint;
        else if (n >= 3) status = labels.canAlignHint.concat("5)");
        else status = labels.atLeastPrefix + "3" + labels.timesSuffix;
        progressText.setText(String.format(Locale.US, labels.markedStatusFormat, n, status));
    }

    /**
     * Marking needs a picked point (pickX) and fewer than 5 marks. Aligning needs it and at least
     * 3 marks. Disabled buttons are drawn at 40% alpha.
     */
    public final void updateButtons() {
        // With a picked point and 3 marks both buttons are enabled; at 5 marks marking turns off
        // while aligning stays on; with pickX NaN both are off whatever the count.
        boolean marksOk = !Double.isNaN(pickX) && markTimes.size() < 5;
        markButton.setEnabled(marksOk);
        markButton.setAlpha(marksOk ? 1f : 0.4f);
        // 执行对齐：凑 ≥3 个分圈点就可以（不必等 5 个）
        boolean aligned = !Double.isNaN(pickX) && markTimes.size() >= 3;
        doButton.setEnabled(aligned);
        doButton.setAlpha(aligned ? 1f : 0.4f);
    }

    public final void seekFrames(int delta) {
        if (player == null) return;
        player.setPlayWhenReady(false);
        // Each step is 33 ms, about one frame at 30 fps, and playback is paused first. At 20 ms a
        // step of -1 gives -13, which is clamped to 0.
        long ns = player.getCurrentPosition() + delta * 33L;
        if (ns < 0) ns = 0;
        player.seekTo(ns);
    }

    /**
     * 按 offset 把当前视频时刻映射到仪表时间轴，在第 2 步轨迹图上插值标出位置；
     * 落在轨迹时间范围外或相邻点无效时清除标记。
     */
    public final void updateMarkerPosition() {
        if (trackPick2 == null || player == null) return;
        AlignData md = alignData;
        if (md == null || md.times == null || md.trackXs == null || md.trackYs == null || Double.isNaN(offset)) return;
        // getCurrentPosition is in ms and the track times are in seconds: 12500 ms with offset 3.0
        // gives alignT 15.5.
        double videoT = player.getCurrentPosition() / 1000.0;
        double alignT = videoT + offset;
        double[] times = (double[]) md.times;
        float[] xs = (float[]) md.trackXs;
        float[] ys = (float[]) md.trackYs;
        // Using the shortest of the three arrays keeps every index in range when their lengths
        // differ.
        int n = Math.min(times.length, Math.min(xs.length, ys.length));
        // The bounds are strict, so a time equal to the first or last sample also clears the
        // marker.
        if (n < 2 || alignT <= times[0] || alignT >= times[n-1]) {
            trackPick2.setPositionMarker(Double.NaN, Double.NaN);
            return;
        }
        int lo = 0, hi = n-1;
        // The binary search keeps times[lo] <= alignT < times[hi] until the two indices are
        // adjacent; times must be sorted ascending for this to hold.
        while (lo+1 < hi) { int mid=(lo+hi)>>>1; if (times[mid]<=alignT) lo=mid; else hi=mid; }
        if (Float.isNaN(xs[lo])||Float.isNaN(ys[lo])||Float.isNaN(xs[hi])||Float.isNaN(ys[hi])) {
            trackPick2.setPositionMarker(Double.NaN, Double.NaN);
            return;
        }
        // Linear interpolation between the two samples; the 1e-6 floor avoids division by zero
        // when they share a time. With times 10 and 12, alignT 10.5 gives f 0.25, so xs 0 and 8
        // give x 2.
        double f = (alignT - times[lo])/Math.max(1e-6, times[hi]-times[lo]);
        trackPick2.setPositionMarker(xs[lo]+f*(xs[hi]-xs[lo]), ys[lo]+f*(ys[hi]-ys[lo]));
    }

    /** 回到第 1 步：暂停播放，把播放器从第 2 步的 PlayerView 切回第 1 步的。 */
    public final void showMarkStep() {
        confirmStep = false;
        // 同一个 ExoPlayer 不同时挂在两个 PlayerView 上：先解绑 playerView2 再绑 playerView。
        // Step 1 plays again at its own rate, which step 2 reset to 1×.
        if (player != null) { player.setPlayWhenReady(false); player.setPlaybackParameters(new PlaybackParameters(rate)); }
        playerView2.setPlayer(null);
        playerView.setPlayer(player);
        // Clearing the step-2 marker keeps it from showing an old position the next time step 2
        // appears.
        trackPick2.setPositionMarker(Double.NaN, Double.NaN);
        stepConfirmRoot.setVisibility(View.GONE);
        stepMarkRoot.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onBackPressed() {
        // In step 2 back returns to step 1; only from step 1 does it cancel and leave.
        if (confirmStep) { showMarkStep(); return; }
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Nulling the player makes seekFrames and updateMarkerPosition return early if anything
        // calls them afterwards.
        if (player != null) { player.release(); player = null; }
        // Clearing the static data means a later launch without new data cancels at once.
        alignData = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    // ── 通用工具 ──
    public static String formatTime(double sec) {
        if (sec < 0) sec = 0;
        // Minutes, then seconds with two decimals zero-padded to width 5: 65.5 gives 1:05.50, and
        // a negative input shows 0:00.00.
        int m = (int)(sec/60); double s = sec - m*60;
        return String.format(Locale.US, "%d:%05.2f", m, s);
    }
}
