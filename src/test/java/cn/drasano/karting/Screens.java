/*
 * Renders activities, dialogs and single views into bitmaps and writes them as PNG files, and
 * installs the WebView package that MainActivity's WebView setup reads. A dialog lives in its own
 * window, so the dialog overload composes a picture: it draws the activity, dims it, then draws
 * the dialog's decor view centred on top. draw measures and lays out a view itself when it is not
 * laid out at the wanted width, so views with no size yet still render. Files are named by the
 * caller and overwritten on each run.
 */
package cn.drasano.karting;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;

/** Test helpers of the start screens: host set-up for Capacitor, PNGs under target/screens/. */
public final class Screens {
    /** Host fix (BUILD-FACTS): Capacitor reads the WebView package's version before it loads. */
    public static void installWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(info);
    }

    public static void save(Activity activity, String name) throws Exception {
        save(activity.getWindow().getDecorView(), name);
    }

    /** The dialog drawn over its activity. */
    public static void save(Activity activity, Dialog dialog, String name) throws Exception {
        View below = activity.getWindow().getDecorView();
        Bitmap bitmap = draw(below, below.getWidth(), below.getHeight());
        View decor = dialog.getWindow().getDecorView();
        // A dialog decor with no width yet gets 90% of the activity width, e.g. 1080 px becomes
        // 972 px.
        int width = decor.getWidth() > 0 ? decor.getWidth() : bitmap.getWidth() * 9 / 10;
        // The negative height caps the dialog at 90% of the activity's height while letting it be
        // shorter.
        Bitmap top = draw(decor, width, -bitmap.getHeight() * 9 / 10);
        Canvas canvas = new Canvas(bitmap);
        // Alpha 0x99 (153 of 255, about 60%) black dims the activity beneath the dialog.
        canvas.drawARGB(0x99, 0, 0, 0);
        // Centres the dialog horizontally; vertically it is centred too, but clamped to the top
        // when it is taller than the activity.
        canvas.drawBitmap(top, (bitmap.getWidth() - top.getWidth()) / 2f,
                Math.max(0, (bitmap.getHeight() - top.getHeight()) / 2f), null);
        write(bitmap, name);
    }

    public static void save(View view, String name) throws Exception {
        write(draw(view, view.getWidth(), view.getHeight()), name);
    }

    /** A negative height is the most the view may take. */
    private static Bitmap draw(View view, int width, int height) {
        // A view without width is drawn 320 px wide.
        if (width <= 0) width = 320;
        // Re-lays out when the view's width differs or the height is only an upper bound;
        // otherwise its existing layout is drawn as is.
        if (view.getWidth() != width || height <= 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    height > 0 ? View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
                            : View.MeasureSpec.makeMeasureSpec(-height, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, width, view.getMeasuredHeight());
        }
        // At least 1 px high, since Bitmap.createBitmap rejects a zero height.
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void write(Bitmap bitmap, String name) throws Exception {
        File dir = new File("target/screens");
        // The result is not checked; an existing directory is fine.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
