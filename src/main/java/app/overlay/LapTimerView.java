/*
 * Draws a full-screen lap-timing display from its public fields. The speed and lap number sit at
 * the top left. Below come either start-line hints or the predicted gap to the best lap, plus the
 * running lap time, distance and a footer with the last and best laps. onDraw only reads the
 * fields, so a change shows on the next draw. Two shared Paint objects are reused throughout, so
 * each block sets its own typeface, size, color and boldness before drawing. Sizes follow one
 * scale factor, and dimmed fades everything but the footer to 40% alpha.
 */
package app.overlay;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import java.util.Locale;

public final class LapTimerView extends View {
    public final Paint monoPaint;
    public final Paint labelPaint;
    public boolean started;
    public boolean lapRunning;
    public long currentLapMillis;
    public double distanceMeters;
    public float speed;
    /**
     * -1 means no lap recorded yet; the footer shows a dash for any negative value.
     */
    public long lastLapMillis = -1;
    public long bestLapMillis = -1;
    /**
     * A negative value means ahead of the best lap and is drawn green with a minus sign; zero or
     * positive is drawn red with a plus.
     */
    public long deltaMillis;
    public boolean hasBaseline;
    /**
     * Zero-based; shown on screen as lapIndex + 1.
     */
    public int lapIndex;
    public boolean showSpeed;
    public boolean dimmed;

    public LapTimerView(Activity activity) {
        super(activity);
        this.monoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        this.monoPaint.setTypeface(Typeface.MONOSPACE);
        this.labelPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }

    /**
     * Scales the color's own alpha rather than replacing it: 0.4 on 0xFFF5F5F7 gives round(255 *
     * 0.4) = 102 = 0x66, so 0x66F5F5F7. An alpha of 1 or more returns the color unchanged.
     */
    public static int withAlpha(float alpha, int color) {
        if (alpha >= 1f) {
            return color;
        }
        int a = Math.round(Color.alpha(color) * alpha);
        return (a << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Centres horizontally only; the baseline is used as given.
     */
    public static void drawCentered(Canvas canvas, String text, float cx, float baseline, Paint paint) {
        float width = paint.measureText(text);
        canvas.drawText(text, cx - width / 2f, baseline, paint);
    }

    /**
     * Splits milliseconds into m:ss.mmm, with no cap on minutes: 83456 gives 1, 23 and 456, so
     * 1:23.456. Negative input returns an em dash.
     */
    public static String formatLapTime(long ms) {
        if (ms < 0) {
            return "\u2014";
        }
        long minutes = ms / 60_000;
        long seconds = (ms % 60_000) / 1_000;
        long millis = ms % 1_000;
        return String.format(Locale.US, "%d:%02d.%03d", minutes, seconds, millis);
    }

    /**
     * Draws bold monospace text at 64 scaled units, centred on cx, with the baseline 0.34 of the
     * text size below cy so the glyphs sit roughly centred on it.
     */
    public final void drawBigText(Canvas canvas, float s, float cx, float cy, String text, int color) {
        Typeface typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
        Paint paint = this.monoPaint;
        paint.setTypeface(typeface);
        paint.setColor(color);
        float size = 64.0f * s;
        paint.setTextSize(size);
        canvas.drawText(text, cx - paint.measureText(text) / 2.0f, size * 0.34f + cy, paint);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // The solid background is painted first, so each frame starts from a full fill.
        canvas.drawColor(0xFF0A0A0C);

        int width = getWidth();
        int height = getHeight();

        if (width == 0 || height == 0) {
            return;
        }

        // Layout is laid out on an 844 x 356 reference area, scaled and centred.
        float scale = Math.min((float) width / 844.0f, (float) height / 356.0f);
        // For a 1000 x 356 view, scale is min(1.18, 1.0) = 1.0, so offsetX is (1000 - 844) / 2 =
        // 78 and offsetY is 0.
        float offsetX = (width - 844.0f * scale) / 2.0f;
        float offsetY = (height - 356.0f * scale) / 2.0f;
        // withAlpha multiplies each dimmed color's alpha by this factor.
        float dimAlpha = this.dimmed ? 0.4f : 1.0f;

        if (this.started || this.showSpeed) {
            float hmx = offsetX + 20.0f * scale;
            float hmy = offsetY + 16.0f * scale;
            Typeface boldMono = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
            Paint speedPaint = this.monoPaint;
            speedPaint.setTypeface(boldMono);
            speedPaint.setColor(withAlpha(dimAlpha, 0xFFF5F5F7));
            speedPaint.setTextSize(44.0f * scale);

            // Negative speed is shown as 0, and the value is rounded to a whole number.
            String speedStr = String.valueOf(Math.round(Math.max(0.0f, this.speed)));
            float baseline = hmy + 40.0f * scale;
            canvas.drawText(speedStr, hmx, baseline, speedPaint);

            // The unit label starts 6 scaled units after the measured speed text, so it follows
            // the number's width.
            float speedW = speedPaint.measureText(speedStr);
            Paint unitPaint = this.labelPaint;
            unitPaint.setColor(withAlpha(dimAlpha, 0xFF666666));
            unitPaint.setTextSize(12.0f * scale);
            unitPaint.setFakeBoldText(true);
            canvas.drawText("KM/H", hmx + speedW + 6.0f * scale, baseline, unitPaint);

            unitPaint.setColor(withAlpha(dimAlpha, 0xFF666666));
            unitPaint.setTextSize(13.0f * scale);
            unitPaint.setFakeBoldText(false);
            // Shows the one-based lap number while a lap runs and a not-started label otherwise.
            canvas.drawText(this.lapRunning ? ("第 " + (this.lapIndex + 1) + " 圈") : "未开始计圈", hmx, hmy + 64.0f * scale, unitPaint);
        }

        float centerX = width / 2.0f;
        // The vertical centre is 45% of the full height rather than of the reference area, while
        // sizes still follow scale.
        float centerY = getHeight() * 0.45f;

        // Before a start line is set, only the two hint lines are drawn and the footer is skipped.
        if (!this.started) {
            Paint hintPaint = this.labelPaint;
            hintPaint.setFakeBoldText(true);
            hintPaint.setColor(withAlpha(dimAlpha, 0xFFAAAAAA));
            hintPaint.setTextSize(30.0f * scale);
            drawCentered(canvas, "⚑ 冲过起跑线时点「设起跑线」", centerX, centerY, hintPaint);

            hintPaint.setFakeBoldText(false);
            hintPaint.setColor(withAlpha(dimAlpha, 0xFF666666));
            hintPaint.setTextSize(15.0f * scale);
            drawCentered(canvas, "设好后开始计圈 + 显示与最佳圈的预测差距", centerX, 38.0f * scale + centerY, hintPaint);
        } else {
            Paint titlePaint = this.labelPaint;
            titlePaint.setFakeBoldText(true);
            titlePaint.setColor(withAlpha(dimAlpha, 0xFFAAAAAA));
            titlePaint.setTextSize(15.0f * scale);
            drawCentered(canvas, "预测 · vs 今日最佳", centerX, centerY - 96.0f * scale, titlePaint);

            // Three cases: waiting for the line crossing, a lap with no baseline to compare
            // against, or the signed gap.
            if (!this.lapRunning) {
                drawBigText(canvas, scale, centerX, centerY, "等待冲线", withAlpha(dimAlpha, 0xFF666666));
            } else if (!this.hasBaseline) {
                drawBigText(canvas, scale, centerX, centerY, "基准圈", withAlpha(dimAlpha, 0xFF00D4FF));
            } else {
                // deltaMillis -1234 gives a green minus sign and 1.23; 0 counts as behind and
                // shows +0.00 in red.
                boolean ahead = this.deltaMillis < 0;
                int color = withAlpha(dimAlpha, ahead ? 0xFF00FF88 : 0xFFE10600);
                String sign = ahead ? "\u2212" : "+";
                String num = String.format(Locale.US, "%.2f", Math.abs(this.deltaMillis) / 1000.0);
                Typeface boldMono = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
                Paint deltaPaint = this.monoPaint;
                deltaPaint.setTypeface(boldMono);

                // The sign and unit are drawn at 0.6 and 0.34 of the number's size.
                float mainSize = 168.0f * scale;
                float smallSize = mainSize * 0.6f;
                float unitSize = mainSize * 0.34f;

                deltaPaint.setColor(color);
                deltaPaint.setTextSize(mainSize);
                // Each part is measured at its own size first, so the whole group can be centred
                // before anything is drawn.
                float numW = deltaPaint.measureText(num);

                deltaPaint.setTextSize(smallSize);
                float signW = deltaPaint.measureText(sign);

                deltaPaint.setTextSize(unitSize);
                float unitW = deltaPaint.measureText("s");

                float totalW = signW + numW + unitW + 6.0f * scale;
                float startX = centerX - totalW / 2.0f;
                // All three parts share one baseline, placed unitSize below the centre line.
                float baseline = centerY + unitSize;

                deltaPaint.setTextSize(smallSize);
                deltaPaint.setColor(color);
                canvas.drawText(sign, startX, baseline, deltaPaint);
                float numX = startX + signW;
                deltaPaint.setTextSize(mainSize);
                canvas.drawText(num, numX, baseline, deltaPaint);
                deltaPaint.setTextSize(unitSize);
                deltaPaint.setColor(withAlpha(dimAlpha, 0xFFAAAAAA));
                canvas.drawText("s", numX + numW + 6.0f * scale, baseline, deltaPaint);
            }

            if (this.lapRunning) {
                float cy = centerY + 86.0f * scale;
                Paint labelStyle = this.labelPaint;
                labelStyle.setFakeBoldText(true);
                labelStyle.setColor(withAlpha(dimAlpha, 0xFF666666));
                labelStyle.setTextSize(13.0f * scale);

                Paint numStyle = this.monoPaint;
                numStyle.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
                numStyle.setColor(withAlpha(dimAlpha, 0xFFF5F5F7));
                numStyle.setTextSize(36.0f * scale);

                // The tag and the time use different paints, so both widths are measured and the
                // pair is centred together.
                String timeStr = formatLapTime(this.currentLapMillis);
                float timeW = numStyle.measureText(timeStr);
                float tagW = labelStyle.measureText("本圈 ");
                float startX = centerX - (timeW + tagW) / 2.0f;

                canvas.drawText("本圈 ", startX, 30.0f * scale + cy, labelStyle);
                canvas.drawText(timeStr, startX + tagW, 30.0f * scale + cy, numStyle);

                labelStyle.setFakeBoldText(false);
                labelStyle.setColor(withAlpha(dimAlpha, 0xFF666666));
                labelStyle.setTextSize(12.0f * scale);
                // Distance is rounded to whole metres.
                drawCentered(canvas, String.format(Locale.US, "距离 %.0f m   ·   第 %d 圈", this.distanceMeters, this.lapIndex + 1), centerX, 46.0f * scale + cy, labelStyle);
            }

            // The footer spans the full view width at the bottom, outside the reference area, with
            // a top border at least 1 pixel tall.
            float footerHeight = 34.0f * scale;
            float footerTop = (float) height - footerHeight;
            Paint footerPaint = this.labelPaint;
            footerPaint.setStyle(Paint.Style.FILL);
            footerPaint.setColor(0xFF14141A);
            canvas.drawRect(0.0f, footerTop, (float) width, (float) height, footerPaint);

            footerPaint.setColor(0xFF2A2A35);
            canvas.drawRect(0.0f, footerTop, (float) width, footerTop + Math.max(1.0f, scale), footerPaint);

            // The text baseline sits two thirds of the way down the footer.
            float ty = footerTop + 0.66f * footerHeight;
            footerPaint.setFakeBoldText(true);
            footerPaint.setColor(0xFF666666);
            footerPaint.setTextSize(11.0f * scale);

            // The last-lap label starts at the reference left margin and the best-lap label 24
            // scaled units right of centre; each value is placed 10 units after its measured
            // label.
            float x1 = offsetX + 24.0f * scale;
            canvas.drawText("上一圈", x1, ty, footerPaint);
            float x2 = x1 + footerPaint.measureText("上一圈") + 10.0f * scale;

            Paint valPaint = this.monoPaint;
            valPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
            valPaint.setColor(0xFFF5F5F7);
            valPaint.setTextSize(15.0f * scale);
            String lastStr = this.lastLapMillis >= 0 ? formatLapTime(this.lastLapMillis) : "\u2014";
            canvas.drawText(lastStr, x2, ty, valPaint);

            footerPaint.setColor(0xFF00FF88);
            footerPaint.setTextSize(11.0f * scale);
            float midX = 24.0f * scale + centerX;
            canvas.drawText("今日最佳", midX, ty, footerPaint);
            float midX2 = midX + footerPaint.measureText("今日最佳") + 10.0f * scale;

            valPaint.setColor(0xFF00FF88);
            String bestStr = this.bestLapMillis >= 0 ? formatLapTime(this.bestLapMillis) : "\u2014";
            canvas.drawText(bestStr, midX2, ty, valPaint);

            // Fake bold is switched off before returning; other settings stay on the shared paint
            // until a later block sets them.
            footerPaint.setFakeBoldText(false);
        }
    }
}
