/*
 * Adapts DjiGpsExtractor.createList to a raw Function by casting each argument to Integer before
 * the call.
 */
package cn.drasano.videooverlay.match;

import java.util.function.Function;

/** Function wrapper around DjiGpsExtractor.createList. */
public final class DjiFieldListFunction implements Function {
    @Override
    public final Object apply(Object value) {
        return DjiGpsExtractor.createList((Integer) value);
    }
}
