/*
 * A comparator whose ordering depends on mode: 0 orders laps with compareLaps, 1 orders float
 * arrays ascending by element 1, 2 orders SessionAssoc newest timestamp first, and any other value
 * orders Files with compareFiles.
 */
package cn.drasano.videooverlay;

import java.io.File;
import java.util.Comparator;

public final class SortComparator implements Comparator {
    public final int mode;

    public SortComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.mode) {
            case 0:
                return VideoReviewActivity.compareLaps((AnalysisData.LapInfo) first, (AnalysisData.LapInfo) second);
            case 1:
                float[] firstPoint = (float[]) first;
                float[] secondPoint = (float[]) second;
                // For example, {0, 5} sorts before {0, 7}; element 0 is ignored.
                return Float.compare(firstPoint[1], secondPoint[1]);
            case 2:
                SessionAssoc sessionAssoc = (SessionAssoc) first;
                // The arguments are swapped, so timestamps 200 and 100 put 200 first.
                return Long.compare(((SessionAssoc) second).timestamp, sessionAssoc.timestamp);
            default:
                File firstFile = (File) first;
                File secondFile = (File) second;
                return VideoReviewActivity.compareFiles(firstFile, secondFile);
        }
    }
}
