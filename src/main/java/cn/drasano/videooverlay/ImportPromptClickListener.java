/*
 * Handles clicks on a popup in LiveDashboardActivity. Mode 0 only removes the popup from the root
 * frame, while any other mode also ends the session. On that path, an empty fix list finishes the
 * activity without setting a result. Otherwise the fixes are written to a .vbo file in the cache,
 * and its path and sample count are returned with RESULT_OK before the activity finishes.
 */
package cn.drasano.videooverlay;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.overlay.TrackUtils;

import java.io.File;
import java.util.ArrayList;

public final class ImportPromptClickListener implements View.OnClickListener {
    public final int mode;
    public final LiveDashboardActivity activity;
    public final FrameLayout layout;

    public ImportPromptClickListener(LiveDashboardActivity activity, FrameLayout layout, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                FrameLayout layout = this.layout;
                activity.rootFrame.removeView(layout);
                return;
            }
            default: {
                FrameLayout popup = this.layout;
                LiveDashboardActivity activity = this.activity;
                activity.rootFrame.removeView(popup);
                ArrayList fixes = activity.gpsFixes;
                // With no recorded fixes there is nothing to write, so the activity closes without
                // calling setResult.
                if (fixes.isEmpty()) {
                    activity.finish();
                } else {
                    try {
                        File dir = new File(activity.getCacheDir(), "livedash");
                        // Creates the livedash folder in the cache directory if it does not exist
                        // yet.
                        if (!dir.exists()) dir.mkdirs();
                        long now = activity.startedAt;
                        // Falls back to the current time when no start time was recorded. For
                        // example, a startedAt of 12345 yields the file name session_12345.vbo.
                        if (now <= 0L) now = System.currentTimeMillis();
                        File out = new File(dir, "session_" + now + ".vbo");
                        TrackUtils.writeTrackFile(fixes, now, out);
                        Intent back = new Intent();
                        // The caller reads the file path and the sample count from these two
                        // extras.
                        back.putExtra("vboFilePath", out.getAbsolutePath());
                        back.putExtra("sampleCount", fixes.size());
                        activity.setResult(Activity.RESULT_OK, back);
                        activity.finish();
                    } catch (Throwable t) {
                        Toast.makeText(activity,
                                "生成 VBO 失败: " + t.getClass().getSimpleName() + ": " + t.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
        }
    }
}
