/*
 * Single click handler for the video alignment screen, where the action number fixed at
 * construction selects the behaviour. The screen has a mark step, where the user taps times in the
 * video, and a confirm step. Action 5 feeds those mark times and the picked track point to
 * NoGpsAligner.align and, on success, moves the player to the second view and shows the offset.
 * Actions 6 and 7 then nudge the offset, and action 8 returns it to the caller. All actions read
 * and write VideoAlignActivity fields directly, such as markTimes, offset, rate, speed and player.
 */
package cn.drasano.videooverlay;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.media3.common.PlaybackParameters;

import cn.drasano.videooverlay.match.NoGpsAligner;

import java.util.ArrayList;
import java.util.Locale;

/**
 * VideoAlignActivity 各控件的 OnClickListener. 按 action 分发: 取消 / 帧步进 / 速度切换 / 打点 /
 * 对齐计算并切到确认步 / 微调 ±33ms / 确认返回偏移 / 播放暂停 / 回到打点步.
 */
public final class VideoAlignClickListener implements View.OnClickListener {

    public final VideoAlignActivity activity;
    public final int action;

    public VideoAlignClickListener(VideoAlignActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        int action = this.action;
        // Defaults for the speed cycles in actions 3 and 10: when neither branch below changes
        // them, the result is 0.25 with label 0.25×.
        String label = "0.25×";
        float nextRate = 0.25f;
        VideoAlignActivity activity = this.activity;
        switch (action) {
            case 0:
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
                break;
            case 1:
                activity.seekFrames(-1);
                break;
            case 2:
                activity.seekFrames(1);
                break;
            case 3: {
                // 1× → 0.5× → 0.25× → 1×
                Button btn = (Button) v;
                float currentRate = activity.rate;
                // 1.0 goes to 0.5, 0.5 keeps the default 0.25, and any other value, including
                // 0.25, goes back to 1.0.
                if (currentRate == 1.00f) {
                    nextRate = 0.5f;
                } else if (currentRate != 0.5f) {
                    nextRate = 1.0f;
                }
                activity.rate = nextRate;
                activity.player.setPlaybackParameters(new PlaybackParameters(activity.rate));
                float rate = activity.rate;
                // The label is chosen from the new rate; 0.25 falls through to the default label.
                if (rate == 1.00f) {
                    label = "1×";
                } else if (rate == 0.5f) {
                    label = "0.5×";
                }
                btn.setText(label);
                break;
            }
            case 4:
                if (activity.player != null) {
                    // Marks are stored in seconds: a player position of 12500 ms is recorded as
                    // 12.5.
                    activity.markTimes.add(Double.valueOf(
                            activity.player.getCurrentPosition() / 1000.0));
                    activity.refreshMarkList();
                    activity.updateButtons();
                }
                break;
            case 5: {
                // 跑 NoGpsAligner.align + 切确认步 UI
                ArrayList<Double> marks = activity.markTimes;
                // The boxed list is copied in mark order into a primitive array, because align
                // takes double[].
                double[] videoMarks = new double[marks.size()];
                for (int i = 0; i < videoMarks.length; i++) videoMarks[i] = marks.get(i).doubleValue();
                // The track arrays come from the static alignData and are cast to the array types
                // that align takes.
                NoGpsAligner.AlignResult rr = NoGpsAligner.align(
                        activity.pickX, activity.pickY, videoMarks,
                        (float[]) VideoAlignActivity.alignData.trackXs,
                        (float[]) VideoAlignActivity.alignData.trackYs,
                        (double[]) VideoAlignActivity.alignData.times,
                        (int[]) VideoAlignActivity.alignData.laps);

                if (rr.status == NoGpsAligner.Status.OK) {
                    activity.offset = rr.offsetS;
                    activity.confirmStep = true;

                    // The player is detached from the mark-step view before it is attached to the
                    // confirm-step view, so only one view shows it.
                    activity.playerView.setPlayer(null);
                    activity.playerView2.setPlayer(activity.player);
                    activity.trackPick2.setTrack((float[]) VideoAlignActivity.alignData.trackXs,
                            (float[]) VideoAlignActivity.alignData.trackYs);
                    activity.trackPick2.setPickEnabled(false);
                    // NaN pickX means no point was picked, so no pick marker is drawn.
                    if (!Double.isNaN(activity.pickX)) {
                        activity.trackPick2.setPickMeters(activity.pickX, activity.pickY);
                    }
                    activity.stepMarkRoot.setVisibility(View.GONE);
                    activity.stepConfirmRoot.setVisibility(View.VISIBLE);

                    // The confirm step starts at normal speed, independent of the mark-step rate,
                    // and its speed button label is reset to match.
                    activity.speed = 1.0f;
                    activity.player.setPlaybackParameters(new PlaybackParameters(1.0f));
                    activity.slowButton2.setText("1×");

                    String detailForShow = null;
                    // Debuggable builds show the formatted offset plus the aligner's detail text;
                    // other builds show only the success message.
                    boolean debugFlag = (activity.getApplicationInfo().flags
                            & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                    if (debugFlag) detailForShow = rr.detail;
                    String showText;
                    if (debugFlag) {
                        String offsetLine = String.format(Locale.US,
                                activity.labels.alignedOffsetFormat, activity.offset);
                        showText = detailForShow != null ? offsetLine + "\n" + detailForShow : offsetLine;
                    } else {
                        showText = activity.labels.alignedSuccessMessage;
                    }
                    activity.resultText.setText(showText);
                    // offsetText may be null, so it is checked before use here and in the nudge
                    // actions.
                    if (activity.offsetText != null) {
                        activity.offsetText.setText(String.format(Locale.US,
                                activity.labels.offsetFormat, activity.offset));
                    }
                    // Playback restarts at the first mark, converted from seconds to milliseconds
                    // (3.2 s becomes 3200 ms), so the alignment can be checked there.
                    if (!marks.isEmpty()) activity.player.seekTo((long) (marks.get(0).doubleValue() * 1000.0));
                    activity.player.setPlayWhenReady(true);
                    activity.updateMarkerPosition();

                    // medium 置信度且打点少于 5 个时提示
                    if ("medium".equals(rr.confidence) && marks.size() < 5) {
                        Toast.makeText(activity, activity.labels.confidenceMediumHint, Toast.LENGTH_LONG).show();
                    }
                } else if (rr.status == NoGpsAligner.Status.NEED_MORE) {
                    activity.stepHintText.setText(activity.labels.almostThereHint);
                    Toast.makeText(activity, activity.labels.markOneMoreHint, Toast.LENGTH_SHORT).show();
                } else if (rr.status == NoGpsAligner.Status.BAD_INPUT) {
                    activity.stepHintText.setText(activity.labels.alignIssuePrefix + rr.detail);
                } else {
                    // Every other status, such as NO_MATCH, NO_PASS or AMBIGUOUS, lands here. With
                    // fewer than five marks the message shows the mark count against 5 plus
                    // tryOneMoreHint; otherwise it reports that five marks still found no match.
                    int MARKS = 5;
                    if (marks.size() < MARKS) {
                        activity.stepHintText.setText(String.format(Locale.US,
                                activity.labels.noMatchMessage, marks.size(), MARKS, rr.detail));
                        Toast.makeText(activity, activity.labels.tryOneMoreHint, Toast.LENGTH_SHORT).show();
                    } else {
                        activity.stepHintText.setText(activity.labels.markedPrefix
                                + MARKS + activity.labels.stillNoMatchMessage + rr.detail);
                        Toast.makeText(activity, String.valueOf(MARKS).concat(activity.labels.stillNoMatchShort),
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 6:
                // The nudge is skipped while offset is NaN. Otherwise each press subtracts 0.033 s
                // (1.250 becomes 1.217), and the track marker is repositioned.
                if (!Double.isNaN(activity.offset)) {
                    activity.offset += -0.033;
                    if (activity.offsetText != null) activity.offsetText.setText(String.format(
                            Locale.US, activity.labels.offsetFormat, activity.offset));
                    activity.updateMarkerPosition();
                }
                break;
            case 7:
                // Same as action 6, but adds 0.033 s.
                if (!Double.isNaN(activity.offset)) {
                    activity.offset += 0.033;
                    if (activity.offsetText != null) activity.offsetText.setText(String.format(
                            Locale.US, activity.labels.offsetFormat, activity.offset));
                    activity.updateMarkerPosition();
                }
                break;
            case 8:
                // Only a non-NaN offset is returned, under the extra align_offset_s with
                // RESULT_OK; otherwise the click does nothing and the screen stays open.
                if (!Double.isNaN(activity.offset)) {
                    Intent intent = new Intent();
                    intent.putExtra("align_offset_s", activity.offset);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }
                break;
            case 9:
                // Toggles between playing and paused by inverting playWhenReady.
                activity.player.setPlayWhenReady(!activity.player.getPlayWhenReady());
                break;
            case 10: {
                // 1× → 0.5× → 0.25× → 1×
                Button btn = (Button) v;
                // Same cycle as action 3, but applied to the confirm-step speed field.
                float currentSpeed = activity.speed;
                if (currentSpeed == 1.00f) {
                    nextRate = 0.5f;
                } else if (currentSpeed != 0.5f) {
                    nextRate = 1.0f;
                }
                activity.speed = nextRate;
                activity.player.setPlaybackParameters(new PlaybackParameters(activity.speed));
                float speed = activity.speed;
                if (speed == 1.00f) {
                    label = "1×";
                } else if (speed == 0.5f) {
                    label = "0.5×";
                }
                btn.setText(label);
                break;
            }
            case 11:
                // Actions 11 and 12 both return to the mark step.
                activity.showMarkStep();
                break;
            case 12:
                activity.showMarkStep();
                break;
            default:
                // Unknown actions behave like action 9.
                activity.player.setPlayWhenReady(!activity.player.getPlayWhenReady());
                break;
        }
    }
}
