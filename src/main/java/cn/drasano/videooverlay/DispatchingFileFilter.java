/*
 * A filename filter that picks its test by mode: 0 uses VideoOverlayPlugin.acceptOverlayFile and
 * any other value uses VideoReviewActivity.acceptReviewFile, with the directory and name passed
 * unchanged.
 */
package cn.drasano.videooverlay;

import java.io.File;
import java.io.FilenameFilter;

public final class DispatchingFileFilter implements FilenameFilter {
    public final int mode;

    public DispatchingFileFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean accept(File dir, String name) {
        switch (this.mode) {
            case 0:
                return VideoOverlayPlugin.acceptOverlayFile(dir, name);
            default:
                return VideoReviewActivity.acceptReviewFile(dir, name);
        }
    }
}
