/*
 * Groups static helpers with a few abstract drag callbacks. The Android helpers tint a text
 * field's icon button from the merged drawable state of field and button, and set its focus and
 * accessibility flags. parseGpsFix turns a 20-byte payload into a GpsFix whose time counts 2 ms
 * steps in 21 bits, so it repeats every 2^22 ms; writeTrackFile undoes that wrap while writing
 * fixes as rows of a sectioned text file. The rest are index and argument checks, overflow-aware
 * integer arithmetic and array conversions.
 */
package app.overlay;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.function.Supplier;

public abstract class TrackUtils {

    /**
     * Returns with nothing changed when there is no drawable or the tint list is null or not
     * stateful; otherwise it tints a wrapped, mutated drawable with one color resolved for the
     * merged state.
     */
    public static void applyIconTint(
            TextInputLayout inputLayout, CheckableImageButton imageView, ColorStateList imageIconTintList) {
        Drawable drawable = imageView.getDrawable();
        if (imageView.getDrawable() == null || imageIconTintList == null || !imageIconTintList.isStateful()) {
            return;
        }
        int[] leftCompoundDrawableState = inputLayout.getDrawableState();
        int[] state = imageView.getDrawableState();
        int stateLength = leftCompoundDrawableState.length;
        // The merged state lists the layout's states first, then the button's: [a, b] and [c] give
        // [a, b, c]. If no state matches, the list's default color is used.
        leftCompoundDrawableState = Arrays.copyOf(leftCompoundDrawableState, leftCompoundDrawableState.length + state.length);
        System.arraycopy(state, 0, leftCompoundDrawableState, stateLength, state.length);
        int color = imageIconTintList.getColorForState(
                leftCompoundDrawableState, imageIconTintList.getDefaultColor());

        drawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(color));
        imageView.setImageDrawable(drawable);
    }

    /**
     * Saturates instead of wrapping: 3_000_000_000L gives Integer.MAX_VALUE, where a plain cast
     * would give a negative int.
     */
    public static int clampToInt(long value) {
        if (value > 2147483647L) {
            return Integer.MAX_VALUE;
        }
        if (value < -2147483648L) {
            return Integer.MIN_VALUE;
        }
        return (int) value;
    }

    public static long saturatedMultiply(long a, long b) {
        // For each operand, the leading zeros of x and ~x add up to the length of its run of
        // leading sign bits, so a larger sum means smaller operands. Above 65 the product surely
        // fits: for 3 × 5 the sum is 62 + 0 + 61 + 0 = 123, and the result is 15.
        int leadingZeros = Long.numberOfLeadingZeros(a) + Long.numberOfLeadingZeros(~a)
                + Long.numberOfLeadingZeros(b) + Long.numberOfLeadingZeros(~b);
        if (leadingZeros > 65) {
            return a * b;
        }
        // Long.MAX_VALUE for a positive product, Long.MIN_VALUE for a negative one.
        long limit = ((a ^ b) >>> 63) + Long.MAX_VALUE;
        // Below 64 the product cannot fit: 2^32 × 2^32 sums to 62 and gives Long.MAX_VALUE. A
        // negative a times Long.MIN_VALUE also overflows. Otherwise the product is kept only if
        // dividing it by a gives b back.
        if (!(leadingZeros < 64 | (b == Long.MIN_VALUE & a < 0L))) {
            long result = a * b;
            if (a == 0L || result / a == b) {
                return result;
            }
        }
        return limit;
    }

    /**
     * Unlike the three-argument form, this one always wraps and mutates an existing icon. A
     * stateful list is resolved to one color; any other list, null included, is applied as is. The
     * mode is set only when it is non-null.
     */
    public static void applyIconTint(
            TextInputLayout inputLayout,
            CheckableImageButton imageView,
            ColorStateList imageIconTintList,
            PorterDuff.Mode mode) {

        Drawable icon = imageView.getDrawable();

        if (icon != null) {
            icon = DrawableCompat.wrap(icon).mutate();

            if ( imageIconTintList != null && imageIconTintList.isStateful()) {
                int[] leftCompoundDrawableState = inputLayout.getDrawableState();
                int[] state = imageView.getDrawableState();
                int stateLength = leftCompoundDrawableState.length;
                leftCompoundDrawableState = Arrays.copyOf(leftCompoundDrawableState, leftCompoundDrawableState.length + state.length);
                System.arraycopy(state, 0, leftCompoundDrawableState, stateLength, state.length);
                int color = imageIconTintList.getColorForState(
                        leftCompoundDrawableState, imageIconTintList.getDefaultColor());

                DrawableCompat.setTintList(icon, ColorStateList.valueOf(color));

            } else {
                DrawableCompat.setTintList(icon, imageIconTintList);
            }

            if (mode != null) {
                DrawableCompat.setTintMode(icon, mode);
            }
        }

        if (imageView.getDrawable() != icon) {
            imageView.setImageDrawable(icon);
        }
    }

    /**
     * The button is focusable if it is clickable or has a long-click listener, and important for
     * accessibility only when focusable.
     */
    public static void updateFocusability(
            CheckableImageButton imageView,
            View.OnLongClickListener imageButtonOnLongClickListener) {
        // Clickable and pressable follow the click listeners already on the view, while
        // long-clickable follows only whether a listener is passed in; the listener itself is not
        // attached here.
        final boolean imageClickable = ViewCompat.hasOnClickListeners(imageView);
        final boolean imageHasOnLongClick = imageButtonOnLongClickListener != null;
        final boolean imageFocusable = imageClickable || imageHasOnLongClick;
        imageView.setFocusable(imageFocusable);
        imageView.setClickable(imageClickable);
        imageView.setPressable(imageClickable);
        imageView.setLongClickable(imageHasOnLongClick);

        ViewCompat.setImportantForAccessibility(
                imageView,
                imageFocusable ? ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES : ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * An IntArrayList is copied from its array over [start, end). Any other element must be a
     * Number, or the cast throws.
     */
    public static int[] toIntArray(Collection collection) {
        if (collection instanceof IntArrayList) {
            IntArrayList intList = (IntArrayList) collection;
            return Arrays.copyOfRange(intList.array, intList.start, intList.end);
        }
        Object[] values = collection.toArray();
        int length = values.length;
        int[] result = new int[length];
        for (int i = 0; i < length; i++) {
            Object value = values[i];
            // intValue narrows wider numbers, so a Long of 2^32 becomes 0; a null element throws
            // NullPointerException.
            result[i] = ((Number) value).intValue();
        }
        return result;
    }

    /**
     * Codes 0 to 6 map in order; every other code falls back to CENTER, the same as code 4.
     */
    public static ImageView.ScaleType scaleTypeFromCode(int code) {
        switch (code) {
            case 0:
                return ImageView.ScaleType.FIT_XY;
            case 1:
                return ImageView.ScaleType.FIT_START;
            case 2:
                return ImageView.ScaleType.FIT_CENTER;
            case 3:
                return ImageView.ScaleType.FIT_END;
            case 4:
                return ImageView.ScaleType.CENTER;
            case 5:
                return ImageView.ScaleType.CENTER_CROP;
            case 6:
                return ImageView.ScaleType.CENTER_INSIDE;
            default:
                return ImageView.ScaleType.CENTER;
        }
    }

    /**
     * A null list writes the headers and no rows, and null or invalid fixes are skipped and left
     * out of Samples. Row times of day start at endTimeEpochMillis, so the first valid fix is
     * stamped with the end time and each later fix with the end time plus its elapsed time.
     */
    public static void writeTrackFile(ArrayList<GpsFix> fixes, long endTimeEpochMillis, File output) throws IOException {
        List<GpsFix> fixList = fixes == null ? Collections.<GpsFix>emptyList() : fixes;
        // The base for elapsed time; Long.MIN_VALUE when no element passes the null and isValid
        // test.
        long firstFixEpochMillisCandidate = firstValidFixEpochMillis(fixList);

        final long wrapModularOffsetGuard = 2097152L;
        final long wrapPeriodMillis = 4194304L;
        final long dayMillis = 24L * 60L * 60L * 1000L;
        StringBuilder data = new StringBuilder(256 + fixList.size() * 72);
        long firstFixEpochMillis = firstFixEpochMillisCandidate;
        long accumulatedModularWrapOffsetMillis = 0L;
        // Holds the raw previous time, so each wrap test compares raw values, and the first fix
        // never counts as a wrap.
        long previousKnownEpochMillis = firstFixEpochMillis;
        int validSamples = 0;

        for (GpsFix fix : fixList) {
            if (fix == null || !fix.isValid()) {
                continue;
            }

            // Packet timestamps wrap around every 2^22 ms; a backwards jump of more
            // than half that period is counted as one wrap.
            long knownEpochMillis = fix.timeMs;
            // Previous raw 4,190,000, next 1,000: since 1,000 < 4,190,000 − 2,097,152 = 2,092,848,
            // the offset grows by 4,194,304 and the fix maps to 4,195,304.
            if (knownEpochMillis < previousKnownEpochMillis - wrapModularOffsetGuard) {
                accumulatedModularWrapOffsetMillis += wrapPeriodMillis;
            }
            previousKnownEpochMillis = knownEpochMillis;
            long epochMillis = knownEpochMillis + accumulatedModularWrapOffsetMillis;
            validSamples++;
            // UTC time of day of the sample, counted from endTimeEpochMillis at the first fix.
            long adjustedElapsedMillis =
                    ((epochMillis - firstFixEpochMillis + endTimeEpochMillis) % dayMillis + dayMillis) % dayMillis;
            // The double modulo keeps the value in [0, day) even when it is negative. With the end
            // time 86,399,000 ms into its UTC day (23:59:59) and a fix 2,000 ms after the first,
            // the value wraps to 1,000, which is written as 00:00:01.000.
            int hour = (int) (adjustedElapsedMillis / (60L * 60L * 1000L));
            int minute = (int) ((adjustedElapsedMillis / (60_000L)) % 60L);
            double second = (adjustedElapsedMillis % 60_000L) / 1000.0;

            // Degrees become minutes, and the longitude's sign is flipped: 2.5 becomes −150.00000.
            double latitudeMinutes = fix.lat * 60.0;
            double longitudeMinutes = -fix.lon * 60.0;
            // NaN speed, heading or altitude is written as 0, as is a negative satellite count
            // (parseGpsFix maps a raw 63 to −1).
            double speedKmh = Double.isNaN(fix.speed) ? 0.0 : fix.speed;
            double course = Double.isNaN(fix.heading) ? 0.0 : fix.heading;
            double altitude = Double.isNaN(fix.altitude) ? 0.0 : fix.altitude;
            int satellites = fix.satellites >= 0 ? fix.satellites : 0;

            // Time is written as HHMMSS.sss, so 7 satellites at 09:30:05.25 begin "007
            // 093005.250".
            data.append(String.format(Locale.US,
                    "%03d %02d%02d%06.3f %+012.5f %+012.5f %07.3f %06.2f %+09.2f%n",
                    satellites,
                    hour,
                    minute,
                    second,
                    latitudeMinutes,
                    longitudeMinutes,
                    speedKmh,
                    course,
                    altitude));
        }

        StringBuilder contents = new StringBuilder(512 + data.length());
        // The creation line and [date] both use endTimeEpochMillis in UTC, day first; [date] is
        // DDMMYY, with the year taken modulo 100.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        calendar.setTimeInMillis(endTimeEpochMillis);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        contents.append(String.format(Locale.US,
                "File created on %02d/%02d/%04d at %02d:%02d:%02d%n",
                day, month, year, hour, minute, second));
        contents.append(System.lineSeparator())
                .append("[header]").append(System.lineSeparator())
                .append("satellites").append(System.lineSeparator())
                .append("time").append(System.lineSeparator())
                .append("latitude").append(System.lineSeparator())
                .append("longitude").append(System.lineSeparator())
                .append("velocity kmh").append(System.lineSeparator())
                .append("heading").append(System.lineSeparator())
                .append("height").append(System.lineSeparator())
                .append(System.lineSeparator())
                .append("[comments]").append(System.lineSeparator())
                .append("Source: ").append("圈速本实时仪表盘 (Race Log live dashboard)").append(System.lineSeparator())
                .append("Device: ").append("RaceChrono BLE GPS (GPS-only, no IMU)").append(System.lineSeparator())
                .append("Samples: ").append(validSamples).append(System.lineSeparator())
                .append(System.lineSeparator())
                .append("[date]").append(System.lineSeparator())
                .append(String.format(Locale.US,
                        "%02d%02d%02d",
                        day,
                        month,
                        year % 100))
                .append(System.lineSeparator()).append(System.lineSeparator())
                .append("[column names]").append(System.lineSeparator())
                .append("sats time lat long velocity heading height").append(System.lineSeparator())
                .append(System.lineSeparator())
                .append("[data]").append(System.lineSeparator())
                .append(data);

        // The file is created or truncated and written as UTF-8; the writer is closed even if
        // writing fails, and IOException reaches the caller.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(output), StandardCharsets.UTF_8)) {
            writer.write(contents.toString());
        }
    }

    private static long firstValidFixEpochMillis(List<GpsFix> fixes) {
        if (fixes != null) {
            for (GpsFix fix : fixes) {
                if (fix != null && fix.isValid()) {
                    return fix.timeMs;
                }
            }
        }
        return Long.MIN_VALUE;
    }

    /**
     * Zero arguments give the shared empty list; otherwise the result is an IntArrayList over
     * positions 0 to length of the given array.
     */
    public static List asIntList(int... values) {
        if (values.length == 0) {
            return Collections.EMPTY_LIST;
        }
        return new IntArrayList(0, values.length, values);
    }

    /**
     * Builds the message without throwing for the index. A negative index is reported first;
     * otherwise the index is taken to be above size. A negative size then throws
     * IllegalArgumentException.
     */
    public static String badPositionIndexMessage(int index, int size, String description) {
        if (index < 0) {
            return Checks.format("%s (%s) must not be negative", description, index);
        }
        if (size < 0) {
            throw new IllegalArgumentException("negative size: " + size);
        }
        return Checks.format("%s (%s) must not be greater than size (%s)", description, index, size);
    }

    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Formatter prints a negative Byte as unsigned, so each byte yields two lowercase
            // digits: {0x0A, -1} gives "0aff".
            builder.append(String.format("%02x", Byte.valueOf(bytes[i])));
        }
        return builder.toString();
    }

    public static void checkArgument(boolean expression, String template, long value) {
        if (!expression) {
            String message = Checks.format(template, value);
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * The valid range is 0 ≤ index < size. A negative index is reported before size is looked at,
     * so only a non-negative index with a negative size throws IllegalArgumentException.
     */
    public static void checkElementIndex(int index, int size) {
        if (index >= 0 && index < size) {
            return;
        }
        String message;
        if (index >= 0) {
            if (size < 0) {
                throw new IllegalArgumentException("negative size: " + size);
            }
            message = Checks.format("%s (%s) must be less than size (%s)", "index", index, size);
        } else {
            message = Checks.format("%s (%s) must not be negative", "index", index);
        }
        throw new IndexOutOfBoundsException(message);
    }

    public static void checkNotNull(String message, Object value) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }

    /**
     * Unlike checkElementIndex, index == size passes, so index 3 is accepted for size 3.
     */
    public static void checkPositionIndex(int index, int size) {
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException(badPositionIndexMessage(index, size, "index"));
        }
    }

    /**
     * Requires 0 ≤ start ≤ end ≤ size. The message blames start if it lies outside [0, size], else
     * end if it does, else their order: start 5, end 3, size 10 reports end 3 below start 5.
     */
    public static void checkPositionIndexes(int start, int end, int size) {
        if (start < 0 || end < start || end > size) {
            String message = start >= 0 && start <= size
                    ? end >= 0 && end <= size
                    ? Checks.format("end index (%s) must not be less than start index (%s)", Integer.valueOf(end),
                    Integer.valueOf(start)) : badPositionIndexMessage(end, size, "end index")
                    : badPositionIndexMessage(start, size, "start index");
            throw new IndexOutOfBoundsException(message);
        }
    }

    /**
     * Narrows, then compares with the original: 2^31 becomes Integer.MIN_VALUE, which differs, so
     * the call throws IllegalArgumentException.
     */
    public static int checkedCast(long value) {
        int result = (int) value;
        checkArgument(result == value, "Out of range: %s", value);
        return result;
    }

    /**
     * Clamps into [min, 1073741823], which is 2^30 − 1: value 5 with min 10 gives 10,
     * Integer.MAX_VALUE gives 1073741823, and a min above that bound throws.
     */
    public static int constrainToRange(int value, int min) {
        if (!(min <= 1073741823)) {
            String message = Checks.format("min (%s) must be less than or equal to max (%s)", min, 1073741823);
            throw new IllegalArgumentException(message);
        }
        return Math.min(Math.max(value, min), 1073741823);
    }

    /**
     * An int[] is widened into a new array, a long[] is returned as the same instance, and any
     * other input, null included, gives null.
     */
    public static long[] toLongArray(Serializable serializable) {
        if (serializable instanceof int[]) {
            int[] ints = (int[]) serializable;
            long[] longs = new long[ints.length];
            for (int i = 0; i < ints.length; i++) {
                longs[i] = ints[i];
            }
            return longs;
        }
        if (serializable instanceof long[]) {
            return (long[]) serializable;
        }
        return null;
    }

    /**
     * Starts from Java's truncating division, which rounds toward zero, and adds sign only when
     * the mode rounds away from zero; a zero divisor throws ArithmeticException there. For −7 / 2
     * with FLOOR: quotient −3, remainder −1, sign −1, result −4.
     */
    public static long divide(long dividend, long divisor, RoundingMode mode) {
        Objects.requireNonNull(mode);
        long quotient = dividend / divisor;
        long remainder = dividend - divisor * quotient;
        if (remainder != 0L) {
            // +1 or -1, the sign of the exact quotient
            int sign = (int) ((dividend ^ divisor) >> 63) | 1;
            // Each case either returns the truncated quotient or breaks to step one away from
            // zero: FLOOR steps only for negative results, CEILING only for positive ones, UP
            // always, DOWN never.
            switch (mode) {
                case UNNECESSARY:
                    if (remainder != 0L) {
                        throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
                    }
                    return quotient;
                case DOWN:
                    return quotient;
                case FLOOR:
                    if (sign < 0) {
                        break;
                    }
                    return quotient;
                case UP:
                    break;
                case CEILING:
                    if (sign > 0) {
                        break;
                    }
                    return quotient;
                case HALF_DOWN:
                case HALF_UP:
                case HALF_EVEN:
                    {
                        long absRemainder = Math.abs(remainder);
                        // comparison is 2|r| − |divisor|: positive past the halfway point, zero
                        // exactly on it. On a tie, HALF_UP steps, HALF_EVEN steps only for an odd
                        // quotient, and HALF_DOWN never steps. For 7 / 2 with HALF_EVEN: q 3, r 1,
                        // comparison 0, q is odd, so the result is 4.
                        long comparison = absRemainder - (Math.abs(divisor) - absRemainder);
                        if (comparison == 0L
                                ? mode == RoundingMode.HALF_UP || mode == RoundingMode.HALF_EVEN && (1L & quotient) != 0L
                                : comparison > 0L) {
                            break;
                        }
                        return quotient;
                    }
                default:
                    throw new AssertionError();
            }
            return quotient + sign;
        }
        return quotient;
    }

    public static Object firstNonNull(Object first, Object second) {
        if (first != null) {
            return first;
        }
        if (second == null) {
            throw new NullPointerException("Both parameters are null");
        }
        return second;
    }

    /**
     * Zero acts as identity, so gcd(0, b) is b. Only the odd parts are reduced, and shifting by
     * the smaller trailing-zero count restores the shared power of two: gcd(12, 18) reduces odd
     * parts 3 and 9 to 3, then shifts by min(2, 1), giving 6.
     */
    public static long gcd(long a, long b) {
        Checks.checkNonNegative("a", a);
        Checks.checkNonNegative("b", b);
        if (a == 0L) {
            return b;
        }
        if (b == 0L) {
            return a;
        }
        int aTrailingZeros = Long.numberOfTrailingZeros(a);
        long oddA = a >> aTrailingZeros;
        int bTrailingZeros = Long.numberOfTrailingZeros(b);
        long oddB = b >> bTrailingZeros;
        // Binary GCD on the odd parts
        while (oddA != oddB) {
            // delta >> 63 is all ones only for a negative delta, so negativeDeltaOrZero is either
            // delta or 0. absDelta becomes |delta|, oddB becomes the smaller value, and oddA
            // becomes the difference with its factors of two stripped, so both stay odd.
            long delta = oddA - oddB;
            long negativeDeltaOrZero = delta >> 63 & delta;
            long absDelta = delta - negativeDeltaOrZero - negativeDeltaOrZero;
            oddB += negativeDeltaOrZero;
            oddA = absDelta >> Long.numberOfTrailingZeros(absDelta);
        }
        return oddA << Math.min(aTrailingZeros, bTrailingZeros);
    }

    /**
     * Memoizing inputs are returned unchanged. A Serializable supplier is wrapped in a
     * SerializableMemoizingSupplier, and any other is stored in a new MemoizingSupplier.
     */
    public static Supplier memoize(Supplier supplier) {
        if (!(supplier instanceof MemoizingSupplier)) {
            if (supplier instanceof SerializableMemoizingSupplier) {
                return supplier;
            }
            if (supplier instanceof Serializable) {
                return new SerializableMemoizingSupplier(supplier);
            }
            MemoizingSupplier memoizing = new MemoizingSupplier();
            memoizing.delegate = supplier;
            return memoizing;
        }
        return supplier;
    }

    /**
     * Reads big-endian fields from bytes 0–19; a shorter payload throws IllegalArgumentException,
     * and later bytes are ignored. Each field's all-ones sentinel becomes NaN, or −1 for
     * satellites.
     */
    public static GpsFix parseGpsFix(byte[] payload) {
        if (payload.length < 20) {
            throw new IllegalArgumentException("0x0003 payload \u9700 \u226520 \u5b57\u8282, got " + payload.length);
        }
        // Bytes 0–2 form a 24-bit header: the top 3 bits hold the sequence, and the low 21 bits
        // count 2 ms steps, so times run from 0 to 4,194,302 ms.
        int header = (payload[0] & 0xff) << 16 | (payload[1] & 0xff) << 8 | payload[2] & 0xff;
        int sequence = header >> 21 & 7;
        long timeMillis = (header & 0x1fffff) * 2L;
        byte fixInfo = payload[3];
        // Byte 3 holds the fix type in its top two bits and the satellites in its low six; the & 3
        // drops the sign bits that >> 6 copies in from a negative byte.
        int fixType = fixInfo >> 6 & 3;
        int rawSatellites = fixInfo & 0x3f;
        int satellites = rawSatellites == 63 ? -1 : rawSatellites;
        int rawLatitude = (payload[4] & 0xff) << 24 | (payload[5] & 0xff) << 16 | (payload[6] & 0xff) << 8 | payload[7] & 0xff;
        // Signed 32-bit value divided by 10^7, so 515000000 becomes 51.5.
        double latitude = rawLatitude == Integer.MAX_VALUE ? Double.NaN : rawLatitude / 1E07;
        int rawLongitude = (payload[8] & 0xff) << 24 | (payload[9] & 0xff) << 16 | (payload[10] & 0xff) << 8 | payload[11] & 0xff;
        double longitude = rawLongitude == Integer.MAX_VALUE ? Double.NaN : rawLongitude / 1E07;
        int rawAltitude = (payload[12] & 0xff) << 8 | payload[13] & 0xff;
        // The top bit picks the scale: clear means tenths minus 500 (5000 gives 0.0), set means
        // whole units of the low 15 bits minus 500 (0x8000 | 600 gives 100).
        double altitude = rawAltitude == 65535 ? Double.NaN
                : (rawAltitude & 0x8000) != 0 ? (rawAltitude & 0x7fff) - 500 : rawAltitude / 10.0 - 500.0;
        int rawSpeed = (payload[14] & 0xff) << 8 | payload[15] & 0xff;
        double speed;
        if (rawSpeed == 65535) {
            speed = Double.NaN;
        } else if ((rawSpeed & 0x8000) != 0) {
            speed = (rawSpeed & 0x7fff) / 10.0;
        } else {
            speed = rawSpeed / 100.0;
        }
        int rawHeading = (payload[16] & 0xff) << 8 | payload[17] & 0xff;
        // Heading is stored in hundredths, and HDOP and VDOP in tenths.
        double heading = rawHeading == 65535 ? Double.NaN : rawHeading / 100.0;
        int rawHdop = payload[18] & 0xff;
        double hdop = rawHdop == 255 ? Double.NaN : rawHdop / 10.0;
        int rawVdop = payload[19] & 0xff;
        double vdop = rawVdop == 255 ? Double.NaN : rawVdop / 10.0;
        return new GpsFix(timeMillis, sequence, fixType, satellites, latitude, longitude, altitude, speed, heading, hdop, vdop);
    }

    /**
     * Drag ranges default to 0 and capture to a no-op; subclasses may override these and must
     * implement the abstract callbacks.
     */
    public int getHorizontalDragRange(View child) {
        return 0;
    }

    public int getVerticalDragRange() {
        return 0;
    }

    public void onViewCaptured(int pointerId, View child) {}

    public abstract boolean tryCaptureView(int pointerId, View child);

    public abstract int clampHorizontal(int position, View child);

    public abstract int clampVertical(int position, View child);

    public abstract void onDragStateChanged(int state);

    public abstract void onViewPositionChanged(View child, int left, int top);

    public abstract void onViewReleased(View child, float velocityX, float velocityY);

}
