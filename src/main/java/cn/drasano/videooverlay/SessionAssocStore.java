package cn.drasano.videooverlay;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.drasano.videooverlay.match.MatchResult;

/**
 * Session-video association store: every association of a session is kept as JSON in the app's
 * SharedPreferences "video_overlay_shared" under "video_assocs_" + sessionId; the session's
 * current video URI is kept under "video_uri_" + sessionId.
 */
public final class SessionAssocStore {
    private static final String PREFS = "video_overlay_shared";
    private static final String KEY_ASSOCS = "video_assocs_";
    private static final String KEY_CURRENT_URI = "video_uri_";

    private SessionAssocStore() {}

    /** Fingerprint of a video file from display name and size; null when neither is known. */
    public static String fingerprint(String fileName, long size) {
        if (fileName == null && size <= 0) return null;
        return fileName + "|" + size;
    }

    /** Stored association of the session with this fingerprint, or null. */
    public static SessionAssoc find(Context ctx, String sessionId, String fingerprint) {
        if (fingerprint == null) return null;
        for (SessionAssoc a : all(ctx, sessionId)) if (fingerprint.equals(a.fingerprint)) return a;
        return null;
    }

    /** The session's current association, or null. */
    public static SessionAssoc current(Context ctx, String sessionId) {
        String uri = prefs(ctx).getString(KEY_CURRENT_URI + sessionId, null);
        if (uri == null) return null;
        for (SessionAssoc a : all(ctx, sessionId)) if (uri.equals(a.videoUri)) return a;
        return null;
    }

    /** All associations of the session, most recently stored first. */
    public static List<SessionAssoc> all(Context ctx, String sessionId) {
        List<SessionAssoc> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(prefs(ctx).getString(KEY_ASSOCS + sessionId, "[]"));
            for (int i = 0; i < arr.length(); i++) out.add(fromJson(arr.getJSONObject(i)));
        } catch (Exception e) {
            return out;
        }
        out.sort(new SortComparator(2));
        return out;
    }

    /** Makes the association with this fingerprint the session's current one. */
    public static void makeCurrent(Context ctx, String sessionId, String fingerprint) {
        SessionAssoc a = find(ctx, sessionId, fingerprint);
        if (a != null) prefs(ctx).edit().putString(KEY_CURRENT_URI + sessionId, a.videoUri).apply();
    }

    /** Stores the association (replacing one with the same fingerprint) and makes it current. */
    public static void save(Context ctx, String sessionId, SessionAssoc assoc) {
        assoc.timestamp = System.currentTimeMillis();
        JSONArray arr = new JSONArray();
        arr.put(toJson(assoc));
        for (SessionAssoc a : all(ctx, sessionId)) {
            boolean same = assoc.fingerprint != null ? assoc.fingerprint.equals(a.fingerprint)
                    : assoc.videoUri != null && assoc.videoUri.equals(a.videoUri);
            if (!same) arr.put(toJson(a));
        }
        prefs(ctx).edit().putString(KEY_ASSOCS + sessionId, arr.toString())
                .putString(KEY_CURRENT_URI + sessionId, assoc.videoUri).apply();
    }

    /** True when the overlap window is usable: both ends finite and the end after the start. */
    public static boolean hasWindow(double start, double end) {
        return !Double.isNaN(start) && !Double.isInfinite(start)
                && !Double.isNaN(end) && !Double.isInfinite(end) && end > start;
    }

    /** Replays a stored association as a match; without a stored window the video is unbounded. */
    public static MatchResult toMatch(SessionAssoc a) {
        boolean ok = hasWindow(a.overlapStartSessionT, a.overlapEndSessionT);
        return MatchResult.matched(a.syncOffsetS, 1.0,
                ok ? a.overlapStartSessionT : a.syncOffsetS,
                ok ? a.overlapEndSessionT : a.syncOffsetS + 1e9, 0, a.method, "recalled");
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONObject toJson(SessionAssoc a) {
        JSONObject o = new JSONObject();
        try {
            o.put("fingerprint", a.fingerprint).put("videoUri", a.videoUri).put("fileName", a.fileName)
                    .put("fileSize", a.fileSize).put("durationMs", a.durationMs)
                    .put("syncOffsetS", a.syncOffsetS).put("method", a.method)
                    .put("createdAtMs", a.createdAtMs).put("timestamp", a.timestamp);
            // JSON has no NaN: an unset overlap bound is left out.
            if (!Double.isNaN(a.overlapStartSessionT)) o.put("overlapStartSessionT", a.overlapStartSessionT);
            if (!Double.isNaN(a.overlapEndSessionT)) o.put("overlapEndSessionT", a.overlapEndSessionT);
        } catch (Exception ignored) {
        }
        return o;
    }

    private static SessionAssoc fromJson(JSONObject o) {
        SessionAssoc a = new SessionAssoc();
        a.fingerprint = o.optString("fingerprint", null);
        a.videoUri = o.optString("videoUri", null);
        a.fileName = o.optString("fileName", null);
        a.fileSize = o.optLong("fileSize");
        a.durationMs = o.optLong("durationMs");
        a.syncOffsetS = o.optDouble("syncOffsetS", 0);
        a.overlapStartSessionT = o.optDouble("overlapStartSessionT", Double.NaN);
        a.overlapEndSessionT = o.optDouble("overlapEndSessionT", Double.NaN);
        a.method = o.optString("method", null);
        a.createdAtMs = o.optLong("createdAtMs");
        a.timestamp = o.optLong("timestamp");
        return a;
    }
}
