/*
 * Gathers every user-facing text of the replay screen in one immutable object, choosing English or
 * Chinese once in the constructor so callers read fields instead of branching on language. Values
 * named as prefixes end in a colon and space, and those named as suffixes begin with a space, so
 * each reads correctly when joined to runtime text.
 */
package cn.drasano.videooverlay;

/**
 * Bilingual UI strings; the constructor flag selects English (true) or Chinese (false).
 */
public final class LocalizedStrings {
    public final String title;
    public final String dataLoadFailedPrefix;
    public final String missingFilesMessage;
    public final String noLapDataMessage;
    /**
     * This is a String.format pattern with one %.2f slot for the offset in seconds, e.g. 1.234
     * yields "Manual align offset=1.23s".
     */
    public final String manualOffsetFormat;
    public final String invalidSuffix;
    public final String noVideoSuffix;
    public final String filePickerFailedPrefix;
    public final String verifyingVideo;
    public final String loadVideoFailedPrefix;
    public final String wrongVideoTitle;
    public final String wrongVideoMessage;
    public final String cannotAlignNow;
    public final String traceNotReadyMessage;
    public final String alignPageFailed;
    public final String pickOtherVideo;
    public final String cancel;
    // ─ Dual-video gating ─
    public final String needSessionVideoMessage;
    public final String needTwoLapsMessage;
    public final String sectorNoLapsMessage;
    // ─ dual-video pane labels ─
    public final String referenceLapLabel;
    public final String fastestSuffix;
    public final String compareLapLabel;

    /**
     * Each field is final and assigned exactly once here, so an instance never changes language,
     * and showing the other language needs a new instance.
     */
    public LocalizedStrings(boolean english) {
        title = english ? "Race Replay" : "赛事复现";
        dataLoadFailedPrefix = english ? "Data load failed: " : "数据加载失败: ";
        missingFilesMessage = english ? "Missing analysis.json / overlay.json. Please load the full session in Video Replay first."
                                  : "缺 analysis.json / overlay.json, 请先在视频复盘加载完整 session";
        noLapDataMessage = english ? "No usable lap data" : "无可用 lap 数据";
        manualOffsetFormat = english ? "Manual align offset=%.2fs" : "手动对齐 offset=%.2fs";
        invalidSuffix = english ? " (invalid)" : " (无效)";
        noVideoSuffix = english ? " (no video)" : " (无视频)";
        filePickerFailedPrefix = english ? "File picker start failed: " : "file picker 启动失败: ";
        verifyingVideo = english ? "Verifying video…" : "校验视频中…";
        loadVideoFailedPrefix = english ? "Failed to load video: " : "加载视频失败: ";
        wrongVideoTitle = english ? "⚠ Wrong video for this session" : "⚠ 视频不是这场比赛";
        // The text ends in two newlines, leaving a blank line between this sentence and whatever
        // is appended after it.
        wrongVideoMessage = english ? "This video does not match the current session:\n\n"
                                  : "检测到视频跟当前 session 不匹配:\n\n";
        cannotAlignNow = english ? "⚠ Cannot align right now" : "⚠ 暂时无法对齐";
        traceNotReadyMessage = english ? "Session trace data not ready. Please retry shortly."
                                  : "session 轨迹数据未就绪, 请稍后重试.";
        alignPageFailed = english ? "⚠ Align page failed to start" : "⚠ 对齐页启动失败";
        pickOtherVideo = english ? "Pick another video" : "选其他视频";
        cancel = english ? "Cancel" : "取消";
        needSessionVideoMessage = english ? "Load a session video first before dual-video comparison"
                                      : "请先载入本场视频再做双视频对比";
        needTwoLapsMessage = english ? "Dual-video comparison needs ≥2 valid laps with video"
                                    : "双视频对比需要 ≥2 个有视频的有效圈";
        sectorNoLapsMessage = english ? "This sector has no laps to compare" : "该段缺可对比的视频圈";
        // These are short pane labels for the dual-video view. For example, joining "Ref L", lap 3
        // and fastestSuffix gives "Ref L3 fastest", because the suffix carries its own leading
        // space.
        referenceLapLabel = english ? "Ref L" : "参照 L";
        fastestSuffix = english ? " fastest" : " 最快";
        compareLapLabel = english ? "Cmp L" : "对比 L";
    }
}
