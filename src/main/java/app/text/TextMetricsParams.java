/*
 * Holds one PrecomputedTextCompat.Params. It is built either by wrapping a platform
 * PrecomputedText.Params or from a paint, a text direction, a break strategy and a hyphenation
 * frequency.
 */
package app.text;

import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;

import androidx.core.text.PrecomputedTextCompat;

/** Text measurement parameters, held as androidx's PrecomputedTextCompat.Params. */
public final class TextMetricsParams {
    public final PrecomputedTextCompat.Params params;

    public TextMetricsParams(PrecomputedText.Params params) {
        this.params = new PrecomputedTextCompat.Params(params);
    }

    /**
     * breakStrategy and hyphenationFrequency take the same int values that NarrationCue reads from
     * a TextView.
     */
    public TextMetricsParams(TextPaint paint, TextDirectionHeuristic direction, int breakStrategy, int hyphenationFrequency) {
        this.params = new PrecomputedTextCompat.Params.Builder(paint).setTextDirection(direction)
                .setBreakStrategy(breakStrategy).setHyphenationFrequency(hyphenationFrequency).build();
    }
}
