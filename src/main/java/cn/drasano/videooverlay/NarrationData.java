/*
 * Loads narration events from a JSON file on local storage and holds them together with a persona,
 * a voice tag and the directory where per-event MP3 files live. loadFromFile turns both URI
 * strings into filesystem paths and reads the whole JSON as UTF-8. It fills missing keys with
 * defaults and builds one Event per array element. Each Event keeps every field final except a
 * mutable played flag, which resetPlayed clears across all events. Audio file names stay relative
 * until resolveAudioPath joins them with the cache directory.
 */
package cn.drasano.videooverlay;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解说数据：从 narration.json 解析出来的解说事件列表。
 */
final class NarrationData {

    private static final String TAG = "NarrationData";

    // ── 事件 ────────────────────────────────────────────────

    public static final class Event {
        /** 视频时间（秒） */
        final double tV;
        /** 解说文本 */
        final String text;
        /** 圈号，缺省为 -1 */
        final int lap;
        /** 预估时长（秒） */
        final double durationS;
        /** MP3 文件名（相对于 mp3CacheDir） */
        final String audioFile;
        /** 已播放标记 */
        boolean played;

        /**
         * Every event starts unplayed, and played is the only field that can change after
         * construction.
         */
        public Event(double tV, String text, int lap,
                     double durationS, String audioFile) {
            this.tV = tV;
            this.text = text;
            this.lap = lap;
            this.durationS = durationS;
            this.audioFile = audioFile;
            this.played = false;
        }
    }

    // ── 字段 ────────────────────────────────────────────────

    final String persona;
    final String voiceTag;
    final Event[] events;
    /** MP3 缓存目录绝对路径 */
    final String mp3CacheDir;

    /**
     * The array is stored by reference, so resetPlayed and any caller that sets played work on the
     * same Event objects.
     */
    public NarrationData(String persona, String voiceTag,
                         Event[] events, String mp3CacheDir) {
        this.persona = persona;
        this.voiceTag = voiceTag;
        this.events = events;
        this.mp3CacheDir = mp3CacheDir;
    }

    // ── 静态工厂方法 ───────────────────────────────────────

    /**
     * 从 narration.json 文件加载解说数据。
     *
     * @param narrationJsonUri narration.json 的 URI 字符串
     * @param mp3CacheDirUri   MP3 缓存目录的 URI 字符串
     * @return 解析后的 NarrationData 对象
     * @throws IOException  文件读取失败
     * @throws JSONException JSON 解析失败
     */
    public static NarrationData loadFromFile(String narrationJsonUri, String mp3CacheDirUri)
            throws IOException, JSONException {
        Uri jsonUri = Uri.parse(narrationJsonUri);
        Uri dirUri = Uri.parse(mp3CacheDirUri);

        String jsonPath = jsonUri.getPath();
        String dirPath = dirUri.getPath();

        // getPath returns null for an opaque URI such as "x:y", and that case is rejected with an
        // unchecked exception rather than IOException.
        if (jsonPath == null || dirPath == null) {
            throw new IllegalArgumentException(
                    "Narration URI 无 path: " + narrationJsonUri + ", " + mp3CacheDirUri);
        }

        File jsonFile = new File(jsonPath);
        // Only the JSON file is checked for existence; the MP3 directory path is kept as given.
        if (!jsonFile.exists()) {
            throw new IllegalArgumentException("Narration JSON 不存在: " + jsonPath);
        }

        // 读取 JSON
        StringBuilder sb = new StringBuilder((int) jsonFile.length());
        // Reads the file fully as UTF-8 in 4096-char chunks, and try-with-resources closes the
        // stream even when read throws.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(jsonFile), "UTF-8"))) {
            char[] buf = new char[4096];
            int n;
            while ((n = reader.read(buf)) > 0) {
                sb.append(buf, 0, n);
            }
        }

        // Throws JSONException when the text is not a JSON object.
        JSONObject root = new JSONObject(sb.toString());
        String persona = root.optString("persona", "coach");
        String voiceTag = root.optString("voice_tag", "young");
        // When the events key is missing or is not an array, the result is an empty event list and
        // the load log line is skipped.
        JSONArray arr = root.optJSONArray("events");
        if (arr == null) {
            return new NarrationData(persona, voiceTag,
                    new Event[0], dirPath);
        }

        Event[] events = new Event[arr.length()];
        for (int i = 0; i < arr.length(); i++) {
            // getJSONObject throws if any element is not an object, so one bad entry fails the
            // whole load.
            JSONObject obj = arr.getJSONObject(i);
            // Absent keys fall back to defaults: t_v is 0, text and audioFile are empty, and
            // duration_s is 3.0. lap is -1 when absent or null, so {"t_v":12.5,"lap":null} gives
            // tV 12.5, lap -1 and durationS 3.0.
            events[i] = new Event(
                    obj.optDouble("t_v", 0),
                    obj.optString("text", ""),
                    obj.has("lap") && !obj.isNull("lap") ? obj.optInt("lap", -1) : -1,
                    obj.optDouble("duration_s", 3.0),
                    obj.optString("audioFile", ""));
        }

        Log.i(TAG, "loaded narration: persona=" + persona
                + " voice=" + voiceTag + " events=" + events.length + " mp3Dir=" + dirPath);
        return new NarrationData(persona, voiceTag, events, dirPath);
    }

    // ── 工具方法 ───────────────────────────────────────────

    /** 重置所有事件的 played 标记 */
    public void resetPlayed() {
        // Clears played on every event, so each one counts as unplayed again.
        for (Event e : events) {
            e.played = false;
        }
    }

    /** 从相对文件名拼接绝对路径 */
    public String resolveAudioPath(String audioFileName) {
        // Plain string join with the platform separator: "/cache/mp3" and "e1.mp3" give
        // "/cache/mp3/e1.mp3", and the file's existence is not checked.
        return mp3CacheDir + File.separator + audioFileName;
    }

    /** 事件总数 */
    public int size() {
        // Returns 0 when events is null, which the constructor permits.
        return events != null ? events.length : 0;
    }
}
