/*
 * Checks that DashboardDebugActivity writes four PNG files of the lap timer and then finishes
 * itself. The test reads each file back, decodes it and checks its size, and copies each into
 * target/screens.
 */
package cn.drasano.videooverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The developer screen that renders the lap timer in four states to PNG files and closes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardDebugActivityTest {

    @Test
    public void rendersFourStatesToPngFilesThenFinishes() throws Exception {
        // Only create() is run, so all four files must exist once onCreate returns, under
        // dash_debug in the app's external files directory.
        ActivityController<DashboardDebugActivity> c = Robolectric.buildActivity(DashboardDebugActivity.class).create();
        File dir = new File(c.get().getExternalFilesDir(null), "dash_debug");
        for (String tag : new String[]{"1_noline", "2_baseline", "3_ahead", "4_behind"}) {
            File png = new File(dir, tag + ".png");
            assertTrue(tag, png.length() > 0);
            byte[] bytes = Files.readAllBytes(png.toPath());
            Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            assertEquals(2340, b.getWidth());
            assertEquals(1010, b.getHeight());
            new File("target/screens").mkdirs();
            // Each checked file is moved next to the other tests' screenshots, with a dash_debug_
            // prefix.
            png.renameTo(new File("target/screens", "dash_debug_" + tag + ".png"));
        }
        assertTrue(c.get().isFinishing());
    }
}
