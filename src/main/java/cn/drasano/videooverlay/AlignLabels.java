/*
 * Holds every user-facing string of the lap-alignment flow. The constructor picks English or
 * Chinese once, and because the fields are final, one instance serves a single language. Several
 * fields are fragments or format patterns rather than finished sentences, and they read correctly
 * only once a caller joins or formats them.
 */
package cn.drasano.videooverlay;

public final class AlignLabels {
    public final String alignDataMissing;
    public final String step1Hint;
    public final String step2Hint;
    public final String enoughHint;
    public final String canAlignHint;
    public final String atLeastPrefix;
    public final String timesSuffix;
    public final String markedStatusFormat;
    public final String confidenceMediumHint;
    public final String almostThereHint;
    public final String markOneMoreHint;
    public final String alignIssuePrefix;
    public final String noMatchMessage;
    public final String tryOneMoreHint;
    public final String markedPrefix;
    public final String stillNoMatchMessage;
    public final String stillNoMatchShort;
    public final String alignedOffsetFormat;
    public final String alignedSuccessMessage;
    public final String offsetFormat;

    public AlignLabels(boolean en) {
        this.alignDataMissing = en ? "Align data missing" : "对齐数据缺失";
        this.step1Hint = en ? "Step 1: Tap a recognizable spot on the track map" : "第 1 步：在赛道图上点一个好认的位置";
        this.step2Hint = en ? "Step 2: In the video, mark when the car passes this point on consecutive laps (at least 3, don't skip)" : "第 2 步：视频里标车连续几圈开到这个点 (至少 3 次, 别漏圈)";
        this.enoughHint = en ? "Enough · tap \"Align\"" : "已够, 点「对齐」";
        // Ends with an open parenthesis and no number, so the text stays incomplete until a
        // maximum and a closing parenthesis are appended.
        this.canAlignHint = en ? "Can align; more marks = more accurate (max " : "可对齐; 开得稳多标更准 (最多 ";
        // atLeastPrefix and timesSuffix surround a count, e.g. 3 gives "At least 3 times ·
        // consecutive, no skipped laps".
        this.atLeastPrefix = en ? "At least " : "至少 ";
        this.timesSuffix = en ? " times · consecutive, no skipped laps" : " 次 · 连续别漏圈";
        // Takes an integer count, then a string, e.g. 4 and enoughHint give "Marked 4 times ·
        // Enough · tap "Align"".
        this.markedStatusFormat = en ? "Marked %d times · %s" : "已标 %d 次 · %s";
        this.confidenceMediumHint = en ? "Confidence medium; please confirm preview doesn't miss a whole lap; mark one more to be safe" : "把握一般, 请在预览确认没差整圈; 不放心可多标 1 次再对";
        this.almostThereHint = en ? "Almost there: multiple laps pass this point. Mark 1 more (next consecutive lap through P) to pin down which one" : "还差一点：多圈都过该点, 再标 1 次(连续的下一圈经过 P)定哪圈";
        this.markOneMoreHint = en ? "Mark 1 more to pin down which lap" : "再标 1 次定哪圈";
        this.alignIssuePrefix = en ? "Align data issue: " : "对齐数据有问题：";
        // Takes three arguments in order: marks made and marks wanted (both %d), then a trailing
        // %s. The embedded newlines split the message into three lines.
        this.noMatchMessage = en ? "No match — likely a skipped lap, or marks were not the same point.\nMark 1 more (next consecutive lap through P, don't skip). Marked %d/%d.\n%s" : "对不上 — 可能漏了一圈, 或这几次标的不是同一个点。\n再标 1 次(车连续下一圈经过 P, 别跳圈)。已标 %d/%d。\n%s";
        this.tryOneMoreHint = en ? "Try one more mark (don't skip laps)" : "再标 1 次试试 (别跳圈)";
        this.markedPrefix = en ? "Marked " : "标了 ";
        // Starts with a space and ends with a newline because it follows markedPrefix plus a
        // count, e.g. "Marked 5 times, still no match…".
        this.stillNoMatchMessage = en ? " times, still no match — this video may not be from this session, or marks were inconsistent.\nDelete and remark, or quit and skip alignment (existing video link kept).\n" : " 次仍对不上 — 这段视频可能不是本场, 或每次标的点不一致。\n建议删掉重标, 或退出放弃对齐(原视频关联保留)。\n";
        this.stillNoMatchShort = en ? " marks still no match. Retry or quit." : " 次仍对不上, 建议重标或放弃";
        // The %+.2f pattern always shows a sign and two decimals, so 1.5 becomes "+1.50s" and
        // -0.234 becomes "-0.23s". offsetFormat follows the same rule.
        this.alignedOffsetFormat = en ? "Aligned · offset %+.2fs" : "对齐成功 · 偏移 %+.2fs";
        this.alignedSuccessMessage = en ? "✓ Aligned · lap times match" : "✓ 对齐成功 · 圈时吻合";
        this.offsetFormat = en ? "Offset %+.2fs" : "偏移 %+.2fs";
    }
}
