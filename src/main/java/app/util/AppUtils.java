/*
 * Collects static helpers and a set of callback hooks that subclasses implement. SDK-version shims
 * cover views, drawables, key dispatch, text metrics and edge effects, and they cache reflective
 * lookups in the static fields declared first. Other helpers parse vector path strings into
 * PathNode arrays, keep the app locale list in a private XML file, run an HTTP update check that
 * posts a prompt to the main thread, and open an APK install intent. An MP4 box walker gathers the
 * samples of a gpmd track into one byte array. The audio pipeline decodes sources to 48 kHz
 * interleaved 16-bit stereo, mixes narration clips over the base track with ducking, and encodes
 * the result to AAC, so each mixer and encoder relies on decodeAudioPcm's fixed output format.
 */
package app.util;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ColorStateListDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.InsetDrawable;
import android.icu.text.DecimalFormatSymbols;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.StrictMode;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.util.Xml;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;
import android.widget.EdgeEffect;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.R;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.KeyEventDispatcher;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.widget.EdgeEffectCompat;
import androidx.emoji2.text.MetadataRepo;

import com.google.common.base.Strings;

import kotlin.jvm.internal.Intrinsics;

import app.compat.PathNode;

import app.drawable.DrawableHolder;
import app.drawable.TintDrawableWrapper;
import app.drawable.TintSupportingDrawable;

import app.elevation.ElevationOverlay;

import app.overlay.ValuePair;

import app.reflect.ClassReference;

import app.runtime.ClassContainer;

import app.shape.CutCorner;
import app.shape.ElevatedShapeDrawable;
import app.shape.RoundedCorner;
import app.shape.ShapeState;

import app.text.TextMetricsParams;

import app.client.UpdatePromptTask;

import app.view.KeyDispatchComponent;
import app.view.UnhandledKeyTracker;


import cn.drasano.karting.MainActivity;
import cn.drasano.videooverlay.AacEncoder;
import cn.drasano.videooverlay.ClipInfo;
import cn.drasano.videooverlay.PcmSamples;
import cn.drasano.videooverlay.SampleRange;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import app.input.ActionModeCallbackWrapper;
import app.input.NarrationCue;

public abstract class AppUtils {
    /**
     * Reflective handle for Drawable.setLayoutDirection, used only below SDK 23; the Fetched flag
     * records that the lookup ran even when it failed, so a missing method is never searched for
     * twice, and a failed invoke nulls the handle for good.
     */
    public static Method setLayoutDirectionMethod;
    public static boolean setLayoutDirectionFetched;
    /**
     * Same one-time lookup and null-on-failure scheme for Drawable.getLayoutDirection, also used
     * only below SDK 23.
     */
    public static Method getLayoutDirectionMethod;
    public static boolean getLayoutDirectionFetched;
    /**
     * Starts true and is cleared the first time suppressLayout throws NoSuchMethodError below SDK
     * 29; after that, setSuppressLayout does nothing on those devices.
     */
    public static boolean suppressLayoutSupported = true;
    /**
     * Caches onMenuKeyEvent, looked up on the class of the first action bar seen and reused for
     * later action bars; none of these caches is synchronized, so concurrent first calls may each
     * repeat the lookup.
     */
    public static boolean onMenuKeyEventFetched;
    public static Method onMenuKeyEventMethod;
    /**
     * Caches Dialog's private mOnKeyListener field, made accessible once; a null field after the
     * fetch means a dialog's key listener is never consulted.
     */
    public static boolean onKeyListenerFetched;
    public static Field onKeyListenerField;
    /** Update-check endpoint; tests point it at a local server. */
    public static String updateCheckUrl = "https://updates.example/api/check-update";

    /**
     * Returns false here; a subclass may override it to report that its compat path is needed.
     */
    public boolean isCompatRequired() {
        return false;
    }

    /**
     * The abstract hooks from here on are not called anywhere in this class; each subclass
     * supplies its own handling for failures, a loaded MetadataRepo, progress and a retrieved
     * Typeface.
     */
    public abstract void onError(Throwable throwable);

    /**
     * Both enable-state hooks default to no-ops, so a subclass overrides only the one it needs.
     */
    public void onStateChanged(boolean enabled) {
    }

    public void onLifecycleChanged(boolean enabled) {
    }

    public abstract void onSuccess(MetadataRepo metadata);

    public abstract void onFailed(int reason);

    public abstract void onFinished();

    public abstract void onProgress(int progress);

    public abstract void onFontRetrieved(Typeface typeface, boolean fromCache);

    /**
     * Reads a future that must already be complete, so get() does not wait for a result; a future
     * that is not done fails fast with IllegalStateException instead.
     */
    public static Object getDone(Future future) throws ExecutionException {
        boolean done = future.isDone();
        // Interrupts during get() are swallowed and the read is retried, and the thread's
        // interrupt flag is restored before returning or rethrowing, so callers still see that the
        // interrupt happened.
        boolean interrupted = false;
        if (!done) {
            throw new IllegalStateException(Strings.lenientFormat("Future was expected to be done: %s", future));
        }
        while (true) {
            Object result;
            try {
                result = future.get();
            } catch (InterruptedException e) {
                interrupted = true;
                continue;
            } catch (Throwable e) {
                // ExecutionException and unchecked failures from get() propagate unchanged, after
                // the interrupt flag is restored.
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                throw e;
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            return result;
        }
    }

    /**
     * Morphing needs both arrays non-null, of equal length, and each node pair sharing the command
     * letter and parameter count; e.g. M(2 params),L(2) against M(2),L(2) passes, while M,L
     * against M,C fails on the second node. Parameter values themselves are not compared.
     */
    public static boolean canMorphPaths(PathNode[] nodesFrom, PathNode[] nodesTo) {
        if (nodesFrom != null && nodesTo != null) {
            if (nodesFrom.length != nodesTo.length) {
                return false;
            }
            for (int i = 0; i < nodesFrom.length; ++i) {
                if (nodesFrom[i].type == nodesTo[i].type && nodesFrom[i].params.length == nodesTo[i].params.length) continue;
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Copies every node and its params array, so editing the copy's floats never reaches the
     * source; null gives null and an empty array gives an empty array.
     */
    public static PathNode[] deepCopyPathData(PathNode[] source) {
        if (source == null) {
            return null;
        }
        PathNode[] copy = new PathNode[source.length];
        for (int i = 0; i < source.length; ++i) {
            PathNode node = source[i];
            PathNode nodeCopy = new PathNode();
            nodeCopy.type = node.type;
            float[] params = node.params;
            nodeCopy.params = AppUtils.copyOfFloats(params, params.length);
            copy[i] = nodeCopy;
        }
        return copy;
    }

    /**
     * Returns null only for null pathData; a bad number already fails inside parsePathData, and a
     * failure while building the Path is rethrown with the offending string in the message.
     */
    public static Path createPathFromData(String pathData) {
        Path path = new Path();
        PathNode[] nodes = AppUtils.parsePathData(pathData);
        if (nodes != null) {
            try {
                PathNode.toPath(nodes, path);
                return path;
            }
            catch (RuntimeException runtimeException) {
                throw new RuntimeException("Error in parsing " + pathData, runtimeException);
            }
        }
        return null;
    }

    /**
     * Splits the string at each ASCII letter other than e and E, then reads the numbers after each
     * command letter. Tracing "M1,2L3-4z": the scan stops at L, giving "M1,2" with params [1,2];
     * the next stops at z, giving "L3-4", where the minus both ends 3 and starts -4, so params are
     * [3,-4]; the trailing z is left over and added after the loop with no params.
     */
    public static PathNode[] parsePathData(String pathData) {
        if (pathData == null) {
            return null;
        }
        ArrayList<PathNode> nodes = new ArrayList<PathNode>();
        // end starts at 1 so that the command letter at index 0 never counts as the boundary of
        // its own segment; start marks where the current segment began.
        int end = 1;
        int start = 0;
        for (; end < pathData.length(); end++) {
            // advance to the next command letter (exponent markers are not commands)
            for (; end < pathData.length(); end++) {
                char c = pathData.charAt(end);
                // Each product is non-positive exactly when c lies within A..Z or within a..z; e
                // and E are excluded so exponent notation such as 1e-5 stays inside one number.
                if (((c - 90) * (c - 65) <= 0 || (c - 122) * (c - 97) <= 0) && c != 'e' && c != 'E') {
                    break;
                }
            }
            // trim drops surrounding spaces, so whitespace between commands yields no node.
            String segment = pathData.substring(start, end).trim();
            if (segment.length() > 0) {
                float[] values;
                // z and Z close the path and take no numbers, so they get an empty params array
                // without parsing.
                if (segment.charAt(0) != 'z' && segment.charAt(0) != 'Z') {
                    try {
                        // Every number uses at least one character, so the segment length bounds
                        // the count; the real count is trimmed off by copyOfFloats afterwards.
                        float[] results = new float[segment.length()];
                        int length = segment.length();
                        // Parsing starts at 1 to skip the command letter.
                        int startPosition = 1;
                        int count = 0;
                        while (startPosition < length) {
                            int position = startPosition;
                            // Per-number state: whether the last character was an exponent marker,
                            // whether a dot was seen, whether the number has ended, and whether
                            // the ending character must also begin the next number.
                            boolean previousWasExponent = false;
                            boolean foundDot = false;
                            boolean endOfNumber = false;
                            boolean endsWithSeparator = false;
                            for (; position < segment.length(); position++) {
                                char c = segment.charAt(position);
                                if (c != ' ') {
                                    if (c != 'E' && c != 'e') {
                                        switch (c) {
                                            case ',':
                                                previousWasExponent = false;
                                                endOfNumber = true;
                                                break;
                                            case '-':
                                                // A minus ends the current number and begins the
                                                // next one unless it is the first character or
                                                // follows an exponent marker; "3-4" gives 3 and -4,
                                                // while "1e-5" stays one number.
                                                if (position != startPosition && !previousWasExponent) {
                                                    previousWasExponent = false;
                                                    endOfNumber = true;
                                                    endsWithSeparator = true;
                                                    break;
                                                }
                                                previousWasExponent = false;
                                                break;
                                            case '.':
                                                // A second dot also starts a new number, so ".5.5"
                                                // reads as 0.5 and 0.5.
                                                if (!foundDot) {
                                                    previousWasExponent = false;
                                                    foundDot = true;
                                                    break;
                                                }
                                                previousWasExponent = false;
                                                endOfNumber = true;
                                                endsWithSeparator = true;
                                                break;
                                            default:
                                                previousWasExponent = false;
                                                break;
                                        }
                                    } else {
                                        previousWasExponent = true;
                                    }
                                } else {
                                    // A space ends the number and is consumed like a comma;
                                    // neither becomes part of the next number.
                                    previousWasExponent = false;
                                    endOfNumber = true;
                                }
                                if (endOfNumber) {
                                    break;
                                }
                            }
                            // Two separators in a row leave an empty stretch, which adds no value.
                            if (startPosition < position) {
                                results[count] = Float.parseFloat(segment.substring(startPosition, position));
                                count++;
                            }
                            // When the terminator begins the next number (a minus or a second dot)
                            // the scan restarts on it; a comma or space is stepped over.
                            if (endsWithSeparator) {
                                startPosition = position;
                            } else {
                                startPosition = position + 1;
                            }
                        }
                        values = AppUtils.copyOfFloats(results, count);
                    }
                    catch (NumberFormatException numberFormatException) {
                        // A malformed number is rethrown with its segment quoted so the failing
                        // command is visible.
                        throw new RuntimeException("error in parsing \"" + segment + "\"", numberFormatException);
                    }
                } else {
                    values = new float[0];
                }
                char type = segment.charAt(0);
                PathNode node = new PathNode();
                node.type = type;
                node.params = values;
                nodes.add(node);
            }
            // The next segment begins at the letter that ended this one.
            start = end;
        }
        // A single trailing command letter, such as the final z, is still pending after the loop;
        // one character between start and end with start inside the string marks that case. A
        // one-letter input like "z" also ends up here, since the loop body never runs.
        if (end - start == 1 && start < pathData.length()) {
            char type = pathData.charAt(start);
            float[] values = new float[0];
            PathNode node = new PathNode();
            node.type = type;
            node.params = values;
            nodes.add(node);
        }
        return nodes.toArray(new PathNode[nodes.size()]);
    }

    /**
     * Returns a new array of newLength; shorter lengths truncate and longer ones pad with zeros,
     * e.g. [1,2,3] with 5 gives [1,2,3,0,0]. A negative length throws IllegalArgumentException.
     */
    public static float[] copyOfFloats(float[] original, int newLength) {
        if (newLength < 0) {
            throw new IllegalArgumentException();
        }
        int originalLength = original.length;
        if (originalLength < 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int copyLength = Math.min(newLength, originalLength);
        float[] result = new float[newLength];
        System.arraycopy(original, 0, result, 0, copyLength);
        return result;
    }

    /**
     * Stores the locale list as one locales element with an application_locales attribute in the
     * app's private files; mode 0 is MODE_PRIVATE, which replaces any earlier record. An empty
     * string deletes the record instead, matching loadAppLocales, which treats empty as absent.
     */
    public static void saveAppLocales(Context context, String locales) {
        if (locales.equals("")) {
            context.deleteFile("androidx.appcompat.app.AppCompatDelegate.application_locales_record_file");
            return;
        }
        FileOutputStream fileOutputStream;
        try {
            fileOutputStream = context.openFileOutput("androidx.appcompat.app.AppCompatDelegate.application_locales_record_file", 0);
        }
        catch (FileNotFoundException fileNotFoundException) {
            Log.w("AppLocalesStorageHelper", "Storing App Locales : FileNotFoundException: Cannot open file androidx.appcompat.app.AppCompatDelegate.application_locales_record_file for writing ");
            return;
        }
        XmlSerializer xmlSerializer = Xml.newSerializer();
        try {
            xmlSerializer.setOutput(fileOutputStream, null);
            // The document is written as standalone UTF-8, the encoding loadAppLocales reads it
            // back with.
            xmlSerializer.startDocument("UTF-8", (Boolean)true);
            xmlSerializer.startTag(null, "locales");
            xmlSerializer.attribute(null, "application_locales", locales);
            xmlSerializer.endTag(null, "locales");
            xmlSerializer.endDocument();
            Log.d("AppLocalesStorageHelper", "Storing App Locales : app-locales: " + locales + " persisted successfully.");
        }
        catch (Exception exception) {
            // Serializer failures are logged, not thrown, so a caller cannot tell a failed save
            // from a successful one.
            Log.w("AppLocalesStorageHelper", "Storing App Locales : Failed to persist app-locales: ".concat(locales), exception);
        }
        finally {
            // The stream is closed on every path, and a failure while closing is ignored.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                }
                catch (IOException iOException) {
                }
            }
        }
    }

    /**
     * Returns the saved locale list, or an empty string when the record is missing, unreadable or
     * has no locales element.
     */
    public static String loadAppLocales(Context context) {
        String locales = "";
        FileInputStream fileInputStream;
        try {
            fileInputStream = context.openFileInput("androidx.appcompat.app.AppCompatDelegate.application_locales_record_file");
        }
        catch (FileNotFoundException fileNotFoundException) {
            Log.w("AppLocalesStorageHelper", "Reading app Locales : Locales record file not found: androidx.appcompat.app.AppCompatDelegate.application_locales_record_file");
            return "";
        }
        try {
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(fileInputStream, "UTF-8");
            // The starting depth is 0, so the loop ends at END_DOCUMENT (1) or at an END_TAG (3)
            // that closes back to that depth; TEXT (4) and inner END_TAGs are passed over, and the
            // first start tag named locales supplies the attribute.
            int depth = xmlPullParser.getDepth();
            while (true) {
                int type = xmlPullParser.next();
                if (type == 1 || (type == 3 && xmlPullParser.getDepth() <= depth)) break;
                if (type == 3 || type == 4) continue;
                if (!xmlPullParser.getName().equals("locales")) continue;
                locales = xmlPullParser.getAttributeValue(null, "application_locales");
                break;
            }
        }
        catch (IOException | XmlPullParserException exception) {
            Log.w("AppLocalesStorageHelper", "Reading app Locales : Unable to parse through file :androidx.appcompat.app.AppCompatDelegate.application_locales_record_file");
        }
        finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                }
                catch (IOException iOException) {
                }
            }
        }
        // An empty result also deletes the file, so an empty or broken record is not read again
        // later.
        if (locales.isEmpty()) {
            context.deleteFile("androidx.appcompat.app.AppCompatDelegate.application_locales_record_file");
            return locales;
        }
        Log.d("AppLocalesStorageHelper", "Reading app Locales : Locales read from file: androidx.appcompat.app.AppCompatDelegate.application_locales_record_file , appLocales: ".concat(locales));
        return locales;
    }

    public static void setWindowBarAppearance(Window window, boolean decorFitsSystemWindows) {
        if (Build.VERSION.SDK_INT >= 30) {
            WindowCompat.setDecorFitsSystemWindows(window, decorFitsSystemWindows);
            return;
        }
        WindowCompat.setDecorFitsSystemWindows(window, decorFitsSystemWindows);
    }

    /**
     * Builds a dynamic proxy that implements only the given interface, loaded through this class's
     * loader, so every call on it goes to handler; a null handler yields null. type must be an
     * interface or newProxyInstance throws.
     */
    public static Object createProxy(Class type, InvocationHandler handler) {
        if (handler == null) {
            return null;
        }
        return type.cast(Proxy.newProxyInstance(AppUtils.class.getClassLoader(), new Class[]{type}, handler));
    }

    /**
     * Throws NullPointerException carrying message when object is null; note the message comes
     * first in the argument list.
     */
    public static void checkNotNull(String message, Object object) {
        if (object == null) {
            throw new NullPointerException(message);
        }
    }

    /**
     * Throws IllegalArgumentException carrying message when condition is false.
     */
    public static void checkArgument(String message, boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Rejects negatives with an IllegalArgumentException that has no message; zero passes.
     */
    public static void checkNonNegative(int value) {
        if (value < 0) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Bounds value to [min, max], e.g. clamp(15, 0, 10) gives 10; min is checked first, so with
     * min above max a low value returns min.
     */
    public static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * From SDK 28 the platform call does the work. Older devices emulate it with top padding,
     * where fontTop is the negative top (with font padding) or ascent: height 20 and ascent -15
     * give padding 20 + (-15) = 5. A height at or under the font's extent, e.g. 10 against -15,
     * leaves padding untouched.
     */
    public static void setFirstBaselineToTopHeight(TextView textView, int height) {
        AppUtils.checkNonNegative(height);
        if (Build.VERSION.SDK_INT >= 28) {
            textView.setFirstBaselineToTopHeight(height);
            return;
        }
        Paint.FontMetricsInt fontMetricsInt = textView.getPaint().getFontMetricsInt();
        int fontTop = textView.getIncludeFontPadding() ? fontMetricsInt.top : fontMetricsInt.ascent;
        if (height > Math.abs(fontTop)) {
            textView.setPadding(textView.getPaddingLeft(), height + fontTop, textView.getPaddingRight(), textView.getPaddingBottom());
        }
    }

    /**
     * The padding emulation runs on every SDK. fontBottom is positive, so height 20 with descent 4
     * gives bottom padding 16; a height at or under the descent leaves padding unchanged, and a
     * negative height is rejected by checkNonNegative first.
     */
    public static void setLastBaselineToBottomHeight(TextView textView, int height) {
        AppUtils.checkNonNegative(height);
        Paint.FontMetricsInt fontMetricsInt = textView.getPaint().getFontMetricsInt();
        int fontBottom = textView.getIncludeFontPadding() ? fontMetricsInt.bottom : fontMetricsInt.descent;
        if (height > Math.abs(fontBottom)) {
            textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight(), height - fontBottom);
        }
    }

    /**
     * Uses the context-free overload from SDK 23 and, below it, the older overload that takes the
     * view's own context.
     */
    public static void setTextAppearanceCompat(TextView textView, int resId) {
        if (Build.VERSION.SDK_INT >= 23) {
            textView.setTextAppearance(resId);
            return;
        }
        textView.setTextAppearance(textView.getContext(), resId);
    }

    /**
     * suppressLayout is public from SDK 29. Older devices try the same call and, on
     * NoSuchMethodError, clear suppressLayoutSupported so later calls skip it, which drops the
     * request silently.
     */
    public static void setSuppressLayout(ViewGroup viewGroup, boolean suppress) {
        if (Build.VERSION.SDK_INT >= 29) {
            viewGroup.suppressLayout(suppress);
            return;
        }
        if (suppressLayoutSupported) {
            try {
                viewGroup.suppressLayout(suppress);
            }
            catch (NoSuchMethodError noSuchMethodError) {
                suppressLayoutSupported = false;
            }
        }
    }

    /**
     * Delegates to the shared ResourceManagerInternal instance, which resolves resId against
     * context.
     */
    public static Drawable getDrawable(Context context, int resId) {
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }

    /**
     * Below SDK 28 only: returns true when the event's key code has a captured entry in the view's
     * tracker; returns false from SDK 28 on, for a repeat of the last event seen, or when no
     * capture exists.
     */
    public static boolean preDispatchUnhandledKey(View view, KeyEvent keyEvent) {
        if (Build.VERSION.SDK_INT < 28) {
            ArrayList listenerViews = UnhandledKeyTracker.listenerViews;
            // The tracker is kept in the view's tag and created empty on first use, so its state
            // persists across events for that view.
            UnhandledKeyTracker tracker = (UnhandledKeyTracker) view.getTag(R.id.tag_unhandled_key_event_manager);
            Reference captured = null;
            if (tracker == null) {
                tracker = new UnhandledKeyTracker();
                tracker.capturedViews = null;
                tracker.capturedKeys = null;
                tracker.lastDispatchedEvent = null;
                view.setTag(R.id.tag_unhandled_key_event_manager, tracker);
            }
            Reference lastEvent = tracker.lastDispatchedEvent;
            // A weak reference to the last event processed makes each KeyEvent object count once
            // without keeping it alive.
            if (lastEvent == null || lastEvent.get() != keyEvent) {
                tracker.lastDispatchedEvent = new WeakReference<>(keyEvent);
                if (tracker.capturedKeys == null) {
                    tracker.capturedKeys = new SparseArray<>();
                }
                SparseArray capturedKeys = tracker.capturedKeys;
                // On ACTION_UP (1) the capture for that key code is removed as it is read, so the
                // matching up event releases it; other actions only look it up.
                if (keyEvent.getAction() == 1) {
                    int index = capturedKeys.indexOfKey(keyEvent.getKeyCode());
                    if (index >= 0) {
                        captured = (WeakReference) capturedKeys.valueAt(index);
                        capturedKeys.removeAt(index);
                    }
                }
                if (captured == null) {
                    captured = (WeakReference) capturedKeys.get(keyEvent.getKeyCode());
                }
                if (captured != null) {
                    View target = (View) captured.get();
                    if (target != null && ViewCompat.isAttachedToWindow(target)) {
                        ArrayList listeners = (ArrayList) target.getTag(R.id.tag_unhandled_key_listeners);
                        if (listeners != null) {
                            int last = listeners.size() - 1;
                            if (last >= 0) {
                                listeners.get(last).getClass();
                                throw new ClassCastException();
                            }
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false when component is null, and from SDK 28 lets the component's
     * superDispatchKeyEvent decide. Below SDK 28 an Activity or Dialog callback gets a dispatch
     * through its window built here, and any other callback goes to the view's pre-hierarchy
     * listeners, then to the component.
     */
    public static boolean dispatchKeyEvent(KeyDispatchComponent component, View view, Window.Callback callback, KeyEvent event) {
        boolean handled = false;
        if (component != null) {
            if (Build.VERSION.SDK_INT >= 28) {
                return component.superDispatchKeyEvent(event);
            }
            boolean isActivity = callback instanceof Activity;
            KeyEvent.DispatcherState state = null;
            boolean result = true;
            if (isActivity) {
                Activity activity = (Activity) callback;
                activity.onUserInteraction();
                Window window = activity.getWindow();
                // Feature 8 is Window.FEATURE_ACTION_BAR and key code 82 is KEYCODE_MENU; only in
                // that case is the action bar offered the key through its reflectively found
                // onMenuKeyEvent.
                if (window.hasFeature(8)) {
                    ActionBar actionBar = activity.getActionBar();
                    if (event.getKeyCode() == 82 && actionBar != null) {
                        if (!onMenuKeyEventFetched) {
                            try {
                                onMenuKeyEventMethod = actionBar.getClass().getMethod("onMenuKeyEvent", KeyEvent.class);
                            } catch (NoSuchMethodException e) {
                            }
                            // Set even when the lookup fails, so a missing method costs one lookup
                            // rather than one per key press.
                            onMenuKeyEventFetched = true;
                        }
                        Method method = onMenuKeyEventMethod;
                        if (method != null) {
                            try {
                                Object value = method.invoke(actionBar, event);
                                if (value != null) {
                                    handled = (Boolean) value;
                                }
                            } catch (IllegalAccessException | InvocationTargetException e) {
                            }
                        }
                        // A true answer from the action bar ends dispatch as handled.
                        if (handled) {
                            return result;
                        }
                    }
                }
                // The window's view tree sees the event first; if nothing consumes it, the decor
                // view's pre-hierarchy listeners go next, and last KeyEvent.dispatch calls the
                // activity's own key callbacks, using the decor view's dispatcher state for
                // long-press tracking.
                if (!window.superDispatchKeyEvent(event)) {
                    View decorView = window.getDecorView();
                    if (!KeyEventDispatcher.dispatchBeforeHierarchy(decorView, event)) {
                        // result keeps its initial true whenever an earlier stage consumed the
                        // event; a null decor view dispatches with no dispatcher state.
                        result = event.dispatch(activity, decorView != null ? decorView.getKeyDispatcherState() : state,
                                activity);
                    }
                }
                return result;
            }
            if (callback instanceof Dialog) {
                Dialog dialog = (Dialog) callback;
                // Reading the private listener field lets the dialog's OnKeyListener see the key
                // before the window does; if the field cannot be found or read, the listener is
                // skipped.
                if (!onKeyListenerFetched) {
                    try {
                        onKeyListenerField = Dialog.class.getDeclaredField("mOnKeyListener");
                        onKeyListenerField.setAccessible(true);
                    } catch (NoSuchFieldException e) {
                    }
                    onKeyListenerFetched = true;
                }
                Field field = onKeyListenerField;
                DialogInterface.OnKeyListener listener;
                if (field != null) {
                    try {
                        listener = (DialogInterface.OnKeyListener) field.get(dialog);
                    } catch (IllegalAccessException e) {
                        listener = null;
                    }
                } else {
                    listener = null;
                }
                if (listener == null || !listener.onKey(dialog, event.getKeyCode(), event)) {
                    Window window = dialog.getWindow();
                    if (!window.superDispatchKeyEvent(event)) {
                        View decorView = window.getDecorView();
                        if (!KeyEventDispatcher.dispatchBeforeHierarchy(decorView, event)) {
                            result = event.dispatch(dialog, decorView != null ? decorView.getKeyDispatcherState() : state,
                                    dialog);
                        }
                    }
                }
                return result;
            }
            // && binds tighter than ||, so the pre-hierarchy listeners run only for a non-null
            // view, and the component gets the event whenever they do not consume it.
            if (view != null && KeyEventDispatcher.dispatchBeforeHierarchy(view, event) || component.superDispatchKeyEvent(event)) {
                return true;
            }
        }
        return false;
    }

    public static void walkToRootView(EditorInfo editorInfo, InputConnection inputConnection, TextView textView) {
        ViewParent viewParent;
        if (inputConnection != null && editorInfo.hintText == null) {
            viewParent = textView.getParent();
            while (viewParent instanceof View) {
                viewParent = viewParent.getParent();
            }
        }
    }

    /**
     * Overwrites file with the whole stream in 1 KB reads, lifting StrictMode's disk-write check
     * for this thread only while copying and restoring the earlier policy in finally. Returns
     * false on any IOException, possibly leaving a partial file; inputStream is left open for the
     * caller.
     */
    public static boolean copyStreamToFile(File file, InputStream inputStream) {
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file, false);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, read);
            }
            return true;
        }
        catch (IOException iOException) {
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + iOException.getMessage());
            return false;
        }
        finally {
            closeQuietly(fileOutputStream);
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    /**
     * Creates a new empty file in the cache directory named from the process id, thread id and a
     * counter, e.g. .font1234-1240-0, then -1, and so on for up to 100 names; an existing name
     * makes createNewFile return false and the next suffix is tried. Returns null with no cache
     * directory or when every name fails.
     */
    public static File createTempFontFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        String prefix = ".font" + Process.myPid() + "-" + Process.myTid() + "-";
        for (int i = 0; i < 100; ++i) {
            File tempFile = new File(cacheDir, prefix + i);
            try {
                if (!tempFile.createNewFile()) continue;
                return tempFile;
            }
            catch (IOException iOException) {
            }
        }
        return null;
    }

    /**
     * Performs blocking network I/O, so it must run off the main thread; only the prompt is posted
     * to the main looper. It sends the app's version as query parameters, allows 8 s to connect
     * and 8 s per read, and returns on any status other than 200 without touching preferences.
     * IOException and JSONException reach the caller; the connection is disconnected in finally.
     */
    public static void checkForUpdate(MainActivity activity, SharedPreferences preferences) throws IOException, JSONException {
        String url = updateCheckUrl + "?versionCode=15&versionName=".concat("1.0.6");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setRequestProperty("User-Agent", "KartLogApp-Updater/".concat("1.0.6"));
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                Log.i("UpdateChecker", "check-update HTTP " + responseCode);
                return;
            }
            StringBuilder body = new StringBuilder();
            // Lines are joined without separators, which JSON parsing does not need.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                body.append(line);
            }
            reader.close();
            JSONObject object = new JSONObject(body.toString());
            // Missing fields fall back to defaults, so an empty object counts as no update.
            boolean hasUpdate = object.optBoolean("hasUpdate", false);
            String latestVersionName = object.optString("latestVersionName", "");
            int latestVersionCode = object.optInt("latestVersionCode", 0);
            String downloadUrl = object.optString("downloadUrl", "");
            // Every 200 response with a parseable body records last_check_at_ms, whether or not a
            // prompt follows.
            if (!hasUpdate) {
                preferences.edit().putLong("last_check_at_ms", System.currentTimeMillis()).apply();
                return;
            }
            // A latestVersionCode equal to the stored dismissed_version_code is not offered again,
            // while any other code still prompts; with nothing stored, the default 0 matches only
            // a server code of 0, which is also what a missing field yields.
            if (preferences.getInt("dismissed_version_code", 0) == latestVersionCode) {
                preferences.edit().putLong("last_check_at_ms", System.currentTimeMillis()).apply();
                return;
            }
            preferences.edit().putLong("last_check_at_ms", System.currentTimeMillis()).apply();
            // The prompt is posted to the main looper, so UpdatePromptTask runs on the main thread
            // with the version name, download URL and code.
            new Handler(Looper.getMainLooper()).post(new UpdatePromptTask(activity, latestVersionName, downloadUrl, latestVersionCode));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Opens the package installer on a content URI from the FileProvider registered under the
     * package name plus .fileprovider; flag 1 grants the receiver read access to that URI, and
     * NEW_TASK allows starting it from a non-activity context. A missing file or any failure is
     * logged and swallowed.
     */
    public static void triggerInstall(Context context, File file) {
        try {
            if (!file.exists()){
                Log.w("UpdateChecker", "apk file missing: " + file);
                return;
            }
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(1);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        catch (Throwable t) {
            Log.w("UpdateChecker", "triggerInstall failed", t);
        }
    }

    /**
     * Builds text measuring parameters. From SDK 28 they are copied from the view. Below it they
     * come from a copy of the view's paint, the view's break strategy and hyphenation frequency
     * read through NarrationCue from SDK 23 (0 before that), and a direction heuristic chosen from
     * the view's settings.
     */
    public static TextMetricsParams createTextDirectionParams(AppCompatTextView textView) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 28) {
            return new TextMetricsParams(textView.getTextMetricsParams());
        }
        TextPaint textPaint = new TextPaint(textView.getPaint());
        boolean rtlLayout = false;
        int breakStrategy;
        int hyphenationFrequency;
        if (sdk >= 23) {
            breakStrategy = 1;
            hyphenationFrequency = 1;
        } else {
            breakStrategy = 0;
            hyphenationFrequency = 0;
        }
        TextDirectionHeuristic textDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR;
        if (sdk >= 23) {
            breakStrategy = NarrationCue.getBreakStrategy(textView);
            hyphenationFrequency = NarrationCue.getHyphenationFrequency(textView);
        }
        // A password transformation forces LTR.
        if (textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
            textDirectionHeuristic = TextDirectionHeuristics.LTR;
        } else if (sdk >= 28 && (textView.getInputType() & 0xf) == 3) {
            byte directionality = Character.getDirectionality(DecimalFormatSymbols.getInstance(textView.getTextLocale()).getDigitStrings()[0].codePointAt(0));
            textDirectionHeuristic = directionality != 1 && directionality != 2 ? TextDirectionHeuristics.LTR
                    : TextDirectionHeuristics.RTL;
        } else {
            // Cases 2 to 7 are the View text direction values ANY_RTL, LTR, RTL, LOCALE,
            // FIRST_STRONG_LTR and FIRST_STRONG_RTL, and case 6 keeps the FIRSTSTRONG_LTR default;
            // any other value follows layout direction, so an RTL layout gives FIRSTSTRONG_RTL.
            if (textView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                rtlLayout = true;
            }
            switch (textView.getTextDirection()) {
                case 2: {
                    textDirectionHeuristic = TextDirectionHeuristics.ANYRTL_LTR;
                    break;
                }
                case 3: {
                    textDirectionHeuristic = TextDirectionHeuristics.LTR;
                    break;
                }
                case 4: {
                    textDirectionHeuristic = TextDirectionHeuristics.RTL;
                    break;
                }
                case 5: {
                    textDirectionHeuristic = TextDirectionHeuristics.LOCALE;
                    break;
                }
                case 6: {
                    break;
                }
                case 7: {
                    textDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                    break;
                }
                default: {
                    if (rtlLayout) {
                        textDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                    }
                    break;
                }
            }
        }
        return new TextMetricsParams(textPaint, textDirectionHeuristic, breakStrategy, hyphenationFrequency);
    }

    /**
     * Resolves attr against the context's theme, following references to the final value; returns
     * null when the theme does not define it.
     */
    public static TypedValue resolveThemeAttribute(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, typedValue, true)) {
            return typedValue;
        }
        return null;
    }

    /**
     * Only a resolved value of type 18, TypedValue.TYPE_INT_BOOLEAN, counts, with any nonzero data
     * read as true; another type or an unset attribute returns defaultValue.
     */
    public static boolean getThemeBoolean(Context context, int attr, boolean defaultValue) {
        TypedValue typedValue = resolveThemeAttribute(context, attr);
        if (typedValue != null && typedValue.type == 18) {
            return typedValue.data != 0;
        }
        return defaultValue;
    }

    /**
     * Like resolveThemeAttribute, but an unset attribute throws IllegalArgumentException naming
     * componentName and the attribute's resource name.
     */
    public static TypedValue getRequiredThemeAttribute(Context context, int attr, String componentName) {
        TypedValue typedValue = resolveThemeAttribute(context, attr);
        if (typedValue != null) {
            return typedValue;
        }
        throw new IllegalArgumentException(String.format("%1$s requires a value for the %2$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).", componentName, context.getResources().getResourceName(attr)));
    }

    /**
     * From SDK 23 DrawableCompat answers. Below it the hidden method is looked up once and invoked
     * reflectively; a failed invoke logs, drops the cached method for good and returns 0, the LTR
     * value, which is also the result when no method was found.
     */
    public static int getLayoutDirection(Drawable drawable) {
        if (Build.VERSION.SDK_INT >= 23) {
            return DrawableCompat.getLayoutDirection(drawable);
        }
        if (!getLayoutDirectionFetched) {
            try {
                getLayoutDirectionMethod = Drawable.class.getDeclaredMethod("getLayoutDirection", new Class[0]);
                getLayoutDirectionMethod.setAccessible(true);
            }
            catch (NoSuchMethodException noSuchMethodException) {
                Log.i("DrawableCompat", "Failed to retrieve getLayoutDirection() method", noSuchMethodException);
            }
            getLayoutDirectionFetched = true;
        }
        if (getLayoutDirectionMethod != null) {
            try {
                return (Integer) getLayoutDirectionMethod.invoke(drawable, new Object[0]);
            }
            catch (Exception exception) {
                Log.i("DrawableCompat", "Failed to invoke getLayoutDirection() via reflection", exception);
                getLayoutDirectionMethod = null;
                return 0;
            }
        }
        return 0;
    }

    /**
     * From SDK 23 returns DrawableCompat's result. Below it returns true only after the reflective
     * call succeeds; once an invoke fails the method is dropped and every later call returns
     * false.
     */
    public static boolean setDrawableLayoutDirection(Drawable drawable, int layoutDirection) {
        if (Build.VERSION.SDK_INT >= 23) {
            return DrawableCompat.setLayoutDirection(drawable, layoutDirection);
        }
        if (!setLayoutDirectionFetched) {
            try {
                setLayoutDirectionMethod = Drawable.class.getDeclaredMethod("setLayoutDirection", Integer.TYPE);
                setLayoutDirectionMethod.setAccessible(true);
            }
            catch (NoSuchMethodException noSuchMethodException) {
                Log.i("DrawableCompat", "Failed to retrieve setLayoutDirection(int) method", noSuchMethodException);
            }
            setLayoutDirectionFetched = true;
        }
        if (setLayoutDirectionMethod != null) {
            try {
                setLayoutDirectionMethod.invoke(drawable, layoutDirection);
                return true;
            }
            catch (Exception exception) {
                Log.i("DrawableCompat", "Failed to invoke setLayoutDirection(int) via reflection", exception);
                setLayoutDirectionMethod = null;
                return false;
            }
        }
        return false;
    }

    /**
     * Clears the filter on drawable and, below SDK 23, recurses into wrapped children: an
     * InsetDrawable's inner drawable, a DrawableHolder's wrapped drawable, and each non-null child
     * in a DrawableContainer's state.
     */
    public static void clearColorFilter(Drawable drawable) {
        if (Build.VERSION.SDK_INT >= 23) {
            drawable.clearColorFilter();
            return;
        }
        drawable.clearColorFilter();
        if (drawable instanceof InsetDrawable) {
            clearColorFilter(((InsetDrawable) drawable).getDrawable());
            return;
        }
        if (drawable instanceof DrawableHolder) {
            clearColorFilter(((TintDrawableWrapper) drawable).wrapped);
            return;
        }
        if (drawable instanceof DrawableContainer) {
            DrawableContainer.DrawableContainerState constantState = (DrawableContainer.DrawableContainerState) ((DrawableContainer) drawable)
                    .getConstantState();
            if (constantState != null) {
                int childCount = constantState.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    Drawable child = constantState.getChild(i);
                    if (child != null) {
                        clearColorFilter(child);
                    }
                }
            }
        }
    }

    /**
     * Returns drawable unchanged on SDK 23 and up or when it already supports tinting; otherwise
     * wraps it in a TintDrawableWrapper given fresh state before the drawable is set.
     */
    public static Drawable wrapDrawableForTint(Drawable drawable) {
        if (Build.VERSION.SDK_INT >= 23 || drawable instanceof TintSupportingDrawable) return drawable;
        TintDrawableWrapper wrapper = new TintDrawableWrapper();
        wrapper.state = wrapper.createState();
        wrapper.setWrappedDrawable(drawable);
        TintDrawableWrapper.ensureInitialized();
        return wrapper;
    }

    /**
     * Only for drawables with an enabled elevation overlay: sums the elevation of every View
     * ancestor up to the root and stores it as parentElevation. updateElevation runs only when the
     * total changed, e.g. ancestors at 2 and 4 give 6, and a second call on the same tree does
     * nothing.
     */
    public static void updateAncestorOffsets(View view, ElevatedShapeDrawable drawable) {
        ElevationOverlay elevationOverlay = drawable.state.elevationOverlay;
        if (elevationOverlay == null || !elevationOverlay.enabled) return;
        ViewParent viewParent = view.getParent();
        float elevation = 0.0f;
        while (viewParent instanceof View) {
            View ancestor = (View)viewParent;
            elevation += ViewCompat.getElevation(ancestor);
            viewParent = viewParent.getParent();
        }
        ShapeState state = drawable.state;
        if (state.parentElevation == elevation) return;
        state.parentElevation = elevation;
        drawable.updateElevation();
    }

    /**
     * On SDK 26 and up returns the callback a wrapper holds, else the callback itself, so callers
     * get back what they handed to wrapActionModeCallback.
     */
    public static ActionMode.Callback unwrapActionModeCallback(ActionMode.Callback callback) {
        return callback instanceof ActionModeCallbackWrapper && Build.VERSION.SDK_INT >= 26
                ? ((ActionModeCallbackWrapper) callback).wrappedCallback : callback;
    }

    /**
     * Wraps only on SDK 26 and 27, and never wraps null or an existing wrapper, so repeated calls
     * do not nest wrappers.
     */
    public static ActionMode.Callback wrapActionModeCallback(ActionMode.Callback callback, TextView textView) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk < 26 || sdk > 27 || callback instanceof ActionModeCallbackWrapper || callback == null) {
            return callback;
        }
        return new ActionModeCallbackWrapper(callback, textView);
    }

    /**
     * cornerFamily 1 gives a cut corner; 0 and every other value give a rounded one.
     */
    public static com.google.android.material.shape.CornerTreatment createCornerTreatment(int cornerFamily) {
        if (cornerFamily != 0) {
            if (cornerFamily != 1) {
                return new RoundedCorner();
            }
            return new CutCorner();
        }
        return new RoundedCorner();
    }

    public static void tintDrawable(Drawable drawable, int tint) {
        DrawableCompat.setTint(drawable, tint);
    }

    /**
     * Null in, null out. With a tint list the drawable is wrapped for tinting and mutated so tint
     * changes are not shared with other drawables built from the same state, and mode is applied
     * when given; without a list only pre-23 drawables are mutated.
     */
    public static Drawable applyTint(Drawable drawable, ColorStateList colorStateList, PorterDuff.Mode mode) {
        int legacy = Build.VERSION.SDK_INT < 23 ? 1 : 0;
        if (drawable == null) {
            return null;
        }
        if (colorStateList != null) {
            drawable = AppUtils.wrapDrawableForTint(drawable).mutate();
            if (mode != null) {
                DrawableCompat.setTintMode(drawable, mode);
            }
            return drawable;
        }
        if (legacy != 0) {
            drawable.mutate();
        }
        return drawable;
    }

    /**
     * A ColorDrawable yields a single-color list and, from SDK 29, a ColorStateListDrawable yields
     * its own list; anything else yields null.
     */
    public static ColorStateList getColorStateList(Drawable drawable) {
        if (drawable instanceof ColorDrawable) {
            return ColorStateList.valueOf(((ColorDrawable) drawable).getColor());
        }
        if (Build.VERSION.SDK_INT >= 29 && drawable instanceof ColorStateListDrawable) {
            return ((ColorStateListDrawable) drawable).getColorStateList();
        }
        return null;
    }

    /**
     * From SDK 31 returns the distance the edge effect actually consumed; older devices apply the
     * pull and report the whole deltaDistance as consumed.
     */
    public static float onPullDistance(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        if (Build.VERSION.SDK_INT >= 31) {
            return EdgeEffectCompat.onPullDistance(edgeEffect, deltaDistance, displacement);
        }
        EdgeEffectCompat.onPull(edgeEffect, deltaDistance, displacement);
        return deltaDistance;
    }

    /**
     * Below SDK 31 no stretch distance exists to read, so 0 is returned.
     */
    public static float getDistance(EdgeEffect edgeEffect) {
        if (Build.VERSION.SDK_INT >= 31) {
            return EdgeEffectCompat.getDistance(edgeEffect);
        }
        return 0.0F;
    }

    /**
     * Finds the installed WebView implementation's class loader, directly from SDK 28 or, below
     * it, from the class of the object WebView's hidden static getFactory returns, then calls the
     * static createWebViewProviderFactory of the glue class loaded from there. Reflection failures
     * before SDK 28 are wrapped in RuntimeException; the rest propagate as declared.
     */
    public static InvocationHandler createWebViewProviderFactory() throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        ClassLoader loader;
        if (Build.VERSION.SDK_INT >= 28) {
            loader = WebView.getWebViewClassLoader();
        } else {
            Object factory;
            try {
                Method getFactory = WebView.class.getDeclaredMethod("getFactory");
                getFactory.setAccessible(true);
                factory = getFactory.invoke(null);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            loader = factory.getClass().getClassLoader();
        }
        return (InvocationHandler) Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false,
                loader).getDeclaredMethod("createWebViewProviderFactory").invoke(null);
    }

    /**
     * Walks moov, trak, mdia, then hdlr and minf/stbl to find the first track whose sample entry
     * is gpmd, expands its chunk and size tables into one offset and size per sample, and returns
     * those samples' bytes joined in table order. Returns null when no track qualifies. Bad table
     * counts throw IOException, while bad individual samples are logged and skipped.
     */
    public static byte[] extractGpmdPayload(FileChannel ch) throws IOException {
        long fileSize = ch.size();
        ValuePair gpmdTrack = null;

        // 遍历顶层 box, 找 moov
        long pos = 0;
        while (pos < fileSize) {
            SampleRange box = AppUtils.readBoxHeader(ch, pos);
            if (box == null) break;
            if ("moov".equals(box.label)) {
                // Each moov resets the result, so with several moov boxes the last one scanned
                // decides.
                gpmdTrack = null;
                long trakPos = box.startMs;
                long moovEnd = box.endMs;
                while (trakPos < moovEnd) {
                    SampleRange trak = AppUtils.readBoxHeader(ch, trakPos);
                    if (trak == null) break;
                    if ("trak".equals(trak.label)) {
                        long[] sampleOffsets = null;
                        int[] sampleSizes = null;
                        // Set by a meta or gpmd handler type, or by the stsd check further down.
                        boolean isGpmdOrMeta = false;
                        long tp = trak.startMs;
                        while (tp < trak.endMs) {
                            SampleRange tb = AppUtils.readBoxHeader(ch, tp);
                            if (tb == null) break;
                            if ("mdia".equals(tb.label)) {
                                long mp = tb.startMs;
                                while (mp < tb.endMs) {
                                    SampleRange mb = AppUtils.readBoxHeader(ch, mp);
                                    if (mb == null) break;
                                    if ("hdlr".equals(mb.label)) {
                                        // A hdlr payload holds version and flags (4 bytes),
                                        // pre_defined (4) and then the handler type, so the type
                                        // starts at offset 8 of the 12 bytes read.
                                        ByteBuffer hb = ByteBuffer.allocate(12);
                                        ch.read(hb, mb.startMs);
                                        hb.flip();
                                        hb.position(8);
                                        byte[] hdType = new byte[4];
                                        hb.get(hdType);
                                        String hdStr = new String(hdType, "UTF-8");
                                        if ("meta".equals(hdStr) || "gpmd".equals(hdStr)) isGpmdOrMeta = true;
                                    } else if ("minf".equals(mb.label)) {
                                        long mn = mb.startMs;
                                        while (mn < mb.endMs) {
                                            SampleRange mnb = AppUtils.readBoxHeader(ch, mn);
                                            if (mnb == null) break;
                                            if ("stbl".equals(mnb.label)) {
                                                // 解析 stbl: stsd / stsc / stsz / stco (或 co64)
                                                long sp = mnb.startMs;
                                                long[] stco = null;
                                                int[][] stsc = null;
                                                long[] stsz = null;
                                                boolean isGpmdFmt = false;
                                                while (sp < mnb.endMs) {
                                                    SampleRange sb = AppUtils.readBoxHeader(ch, sp);
                                                    if (sb == null) break;
                                                    switch (sb.label) {
                                                        case "stsd":
                                                            // 读 first sample entry 4cc 判断是否 gpmd
                                                            ByteBuffer sd = ByteBuffer.allocate(Math.min(AppUtils.boxPayloadSize(sb), 64));
                                                            ch.read(sd, sb.startMs);
                                                            sd.flip();
                                                            // stsd: version+flags(4) + entry_count(4) + first entry: size(4) + fourCC(4)
                                                            if (sd.remaining() >= 16) {
                                                                sd.position(8); // skip version+flags + entry_count
                                                                sd.position(sd.position() + 4); // skip entry size
                                                                byte[] fcc = new byte[4];
                                                                sd.get(fcc);
                                                                String entry = new String(fcc, "UTF-8");
                                                                if ("gpmd".equals(entry)) {
                                                                    Log.i("Mp4GpmdParser", "stsd format = gpmd, this is GPMF track");
                                                                    isGpmdFmt = true;
                                                                } else {
                                                                    Log.d("Mp4GpmdParser", "stsd format = ".concat(entry));
                                                                }
                                                            }
                                                            break;
                                                        case "stsz":
                                                            ByteBuffer sz = ByteBuffer.allocate(AppUtils.boxPayloadSize(sb));
                                                            ch.read(sz, sb.startMs);
                                                            sz.flip();
                                                            sz.position(4); // version+flags
                                                            // stsz holds a uniform sample_size and a
                                                            // sample_count; a nonzero uniform size means no
                                                            // per-sample table follows and every sample gets
                                                            // that size.
                                                            int uniformSize = sz.getInt();
                                                            int sampleCount = sz.getInt();
                                                            // The count is rejected when negative, larger than
                                                            // the 4-byte entries the box holds, or, with a
                                                            // uniform size, implying more bytes than the whole
                                                            // file; e.g. 1000 samples of 4096 bytes in a 1 MB
                                                            // file fail. Sizes are read as unsigned.
                                                            if (sampleCount < 0
                                                                    || (uniformSize == 0 && sampleCount > sz.remaining() / 4)
                                                                    || (uniformSize != 0 && (long) sampleCount * (uniformSize & 0xFFFFFFFFL) > fileSize)) {
                                                                throw new IOException("invalid stsz sample count " + sampleCount);
                                                            }
                                                            if (uniformSize == 0) {
                                                                stsz = new long[sampleCount];
                                                                for (int i = 0; i < sampleCount; i++) {
                                                                    stsz[i] = sz.getInt() & 0xFFFFFFFFL;
                                                                }
                                                            } else {
                                                                stsz = new long[sampleCount];
                                                                for (int i = 0; i < sampleCount; i++) stsz[i] = uniformSize;
                                                            }
                                                            break;
                                                        case "stco":
                                                        case "co64":
                                                            ByteBuffer co = ByteBuffer.allocate(AppUtils.boxPayloadSize(sb));
                                                            ch.read(co, sb.startMs);
                                                            co.flip();
                                                            co.position(4);
                                                            int coCount = co.getInt();
                                                            // stco entries are 4-byte unsigned offsets and co64
                                                            // entries are 8 bytes; the count may not exceed what
                                                            // the payload holds.
                                                            if (coCount < 0 || coCount > co.remaining() / ("stco".equals(sb.label) ? 4 : 8)) {
                                                                throw new IOException("invalid " + sb.label + " entry count " + coCount);
                                                            }
                                                            stco = new long[coCount];
                                                            if ("stco".equals(sb.label)) {
                                                                for (int i = 0; i < coCount; i++) stco[i] = co.getInt() & 0xFFFFFFFFL;
                                                            } else {
                                                                for (int i = 0; i < coCount; i++) stco[i] = co.getLong();
                                                            }
                                                            break;
                                                        case "stsc":
                                                            ByteBuffer sc = ByteBuffer.allocate(AppUtils.boxPayloadSize(sb));
                                                            ch.read(sc, sb.startMs);
                                                            sc.flip();
                                                            sc.position(4);
                                                            int scCount = sc.getInt();
                                                            // Each stsc entry is 12 bytes, and only first_chunk
                                                            // and samples_per_chunk are kept.
                                                            if (scCount < 0 || scCount > sc.remaining() / 12) {
                                                                throw new IOException("invalid stsc entry count " + scCount);
                                                            }
                                                            stsc = new int[scCount][2];
                                                            for (int i = 0; i < scCount; i++) {
                                                                stsc[i][0] = sc.getInt();  // first_chunk
                                                                stsc[i][1] = sc.getInt();  // samples_per_chunk
                                                                sc.getInt();               // sample_description_index
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    // Boxes are stepped by their end offset, which
                                                    // readBoxHeader has already clamped to the file
                                                    // size.
                                                    sp = sb.stepMs;
                                                }
                                                // {offsets, sizes, {1 if gpmd format}}
                                                long[][] table;
                                                // table[2][0] is 1 when the stsd entry was gpmd;
                                                // offsets and sizes are filled only when stco, stsz
                                                // and stsc were all found.
                                                if (!isGpmdFmt) {
                                                    table = new long[][]{null, null, {0L}};
                                                } else if (stco != null && stsz != null && stsc != null) {
                                                    // 展开 sample offsets + sizes
                                                    long[] sampOff = new long[stsz.length];
                                                    int sampIdx = 0;
                                                    int chunkIdx = 0;
                                                    // 简化: 按 stsc 循环分配
                                                    while (chunkIdx < stco.length && sampIdx < stsz.length) {
                                                        // Chunk numbers in stsc are 1-based, and the last
                                                        // entry whose first_chunk is at or below the chunk
                                                        // sets its sample count. With stsc [[1,3],[3,1]],
                                                        // chunk offsets [100,200,300] and seven 10-byte
                                                        // samples, chunks 1 and 2 hold three samples each at
                                                        // 100,110,120 and 200,210,220, and chunk 3 holds one
                                                        // at 300.
                                                        int firstChunk = chunkIdx + 1;
                                                        int samplesPerChunk = stsc[0][1];
                                                        for (int s = 0; s < stsc.length; s++) {
                                                            if (stsc[s][0] <= firstChunk) samplesPerChunk = stsc[s][1];
                                                            else break;
                                                        }
                                                        long off = stco[chunkIdx];
                                                        // Samples in a chunk are contiguous, so each offset
                                                        // is the previous one plus its size; expansion stops
                                                        // when either chunks or samples run out.
                                                        for (int s = 0; s < samplesPerChunk && sampIdx < stsz.length; s++) {
                                                            sampOff[sampIdx] = off;
                                                            off += stsz[sampIdx];
                                                            sampIdx++;
                                                        }
                                                        chunkIdx++;
                                                    }
                                                    table = new long[][]{sampOff, stsz, {1L}};
                                                } else {
                                                    table = new long[][]{null, null, {1L}};
                                                }
                                                if (table.length > 2) {
                                                    long[] gpmdFlag = table[2];
                                                    if (gpmdFlag != null && gpmdFlag.length > 0 && gpmdFlag[0] == 1L) {
                                                        isGpmdOrMeta = true;
                                                    }
                                                }
                                                // Offsets and sizes are kept only for a track marked
                                                // by its handler or its stsd entry. Sizes are
                                                // narrowed to int at this point.
                                                // A track without tables is passed over, so the
                                                // trak search goes on.
                                                if (isGpmdOrMeta && table[1] != null) {
                                                    sampleOffsets = table[0];
                                                    sampleSizes = new int[table[1].length];
                                                    for (int i = 0; i < table[1].length; i++) sampleSizes[i] = (int) table[1][i];
                                                }
                                            }
                                            mn = mnb.stepMs;
                                        }
                                    }
                                    mp = mb.stepMs;
                                    if (mp > mb.endMs) mp = mb.endMs;
                                }
                            }
                            tp = tb.stepMs;
                        }
                        // A track qualifies only with offset and size arrays of equal length; the
                        // first qualifying trak ends the search in this moov.
                        if (isGpmdOrMeta && sampleOffsets != null && sampleSizes != null
                                && sampleOffsets.length == sampleSizes.length) {
                            gpmdTrack = new ValuePair(6, false);
                            gpmdTrack.first = sampleOffsets;
                            gpmdTrack.second = sampleSizes;
                        } else {
                            gpmdTrack = null;
                        }
                        if (gpmdTrack != null) break;
                    }
                    trakPos = trak.stepMs;
                }
                if (gpmdTrack != null) {
                    Log.i("Mp4GpmdParser", "found gpmd trak: " + ((long[]) gpmdTrack.first).length + " samples");
                }
            }
            pos = box.stepMs;
        }

        if (gpmdTrack == null) {
            Log.w("Mp4GpmdParser", "no gpmd trak found in moov");
            return null;
        }

        // 按 sampleOffsets/sampleSizes 顺序读 sample 拼成 GPMF payload
        long[] offsets = (long[]) gpmdTrack.first;
        int[] sizes = (int[]) gpmdTrack.second;
        ByteArrayOutputStream out = new ByteArrayOutputStream(1 * 1024 * 1024);
        ByteBuffer buf = ByteBuffer.allocate(2 * 1024 * 1024);
        long totalBytes = 0;
        // A sample must be positive in size and lie wholly inside the file; others are logged and
        // skipped, as is a positional read that returns fewer bytes than requested.
        for (int i = 0; i < offsets.length; i++) {
            long off = offsets[i];
            int sz = sizes[i];
            if (sz <= 0 || off < 0 || off + sz > fileSize) {
                Log.w("Mp4GpmdParser", "  invalid sample " + i + " off=" + off + " sz=" + sz + " fileSize=" + fileSize);
                continue;
            }
            // The 2 MB buffer is replaced only for an oversized sample, and limit(sz) makes each
            // read fill exactly one sample.
            if (sz > buf.capacity()) buf = ByteBuffer.allocate(sz);
            buf.clear().limit(sz);
            int read = ch.read(buf, off);
            if (read != sz) {
                Log.w("Mp4GpmdParser", "  short read at " + off + ": got " + read + " want " + sz);
                continue;
            }
            buf.flip();
            byte[] sampleBytes = new byte[sz];
            buf.get(sampleBytes);
            out.write(sampleBytes);
            totalBytes += sz;
        }
        Log.i("Mp4GpmdParser", "gpmd samples concat: " + totalBytes + " bytes from " + offsets.length + " samples");
        return out.toByteArray();
    }

    /**
     * Reads the box header at pos and returns, as byte offsets, the payload start in startMs, the
     * box end in endMs and the next sibling's position in stepMs. A 32-bit size of 1 means a
     * 64-bit size follows and the header is 16 bytes; 0 means the box runs to the end of the file.
     * E.g. size 0x20 at pos 100 gives payload 108 and end 132.
     */
    public static SampleRange readBoxHeader(FileChannel ch, long pos) throws IOException {
        ByteBuffer hb = ByteBuffer.allocate(16);
        hb.limit(8);
        int read = ch.read(hb, pos);
        if (read < 8) return null;
        hb.flip();
        long boxSize = hb.getInt() & 0xFFFFFFFFL;
        byte[] typeBytes = new byte[4];
        hb.get(typeBytes);
        String label = new String(typeBytes, "UTF-8");
        long headerSize = 8;
        if (boxSize == 1) {
            hb.clear().limit(8);
            ch.read(hb, pos + 8);
            hb.flip();
            boxSize = hb.getLong();
            headerSize = 16;
        } else if (boxSize == 0) {
            boxSize = ch.size() - pos;
        }
        if (boxSize < headerSize) return null;
        long available = ch.size() - pos;
        // A box claiming more than the bytes left is cut at the file end, so no walk goes past it;
        // fewer than 8 readable bytes or a size below the header length return null, which ends
        // the caller's loop.
        if (boxSize > available) boxSize = available;
        SampleRange result = new SampleRange();
        result.label = label;
        result.startMs = pos + headerSize;
        result.endMs = pos + boxSize;
        result.stepMs = result.endMs;
        return result;
    }

    /**
     * Narrows a payload length to int for ByteBuffer.allocate, throwing IOException for a negative
     * length or one over Integer.MAX_VALUE instead of overflowing.
     */
    private static int boxPayloadSize(SampleRange box) throws IOException {
        long length = box.endMs - box.startMs;
        if (length < 0 || length > Integer.MAX_VALUE) {
            throw new IOException("invalid " + box.label + " box size " + length);
        }
        return (int) length;
    }

    /**
     * file URIs are opened by path and other schemes through the content resolver; any failure,
     * including a null descriptor, yields null. The descriptor or file is closed only after
     * extractGpmdPayload has finished reading.
     */
    public static byte[] readGpmdFromUri(Context context, Uri uri) {
        ParcelFileDescriptor pfd = null;
        java.io.RandomAccessFile raf = null;
        try {
            java.nio.channels.FileChannel ch;
            if ("file".equals(uri.getScheme())) {
                ch = (raf = new java.io.RandomAccessFile(uri.getPath(), "r")).getChannel();
            } else {
                pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd == null) return null;
                ch = new java.io.FileInputStream(pfd.getFileDescriptor()).getChannel();
            }
            return extractGpmdPayload(ch);
        } catch (Throwable t) {
            Log.w("Mp4GpmdParser", "extractGpmdFromMp4 failed", t);
            return null;
        } finally {
            if (pfd != null) { try { pfd.close(); } catch (IOException e) {} }
            if (raf != null) { try { raf.close(); } catch (IOException e) {} }
        }
    }

    /**
     * Copies a raw resource to file and closes the resource stream whether or not the copy
     * succeeded.
     */
    public static boolean copyRawResourceToFile(File file, Resources resources, int rawResId) {
        InputStream inputStream = null;
        try {
            inputStream = resources.openRawResource(rawResId);
            return copyStreamToFile(file, inputStream);
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * Looks attrId up in the platform Animation_Activity style and returns its resource id, or -1
     * when the style does not set it; the TypedArray is recycled before returning.
     */
    public static int getResourceIdFromAttr(Context context, int attrId) {
        android.content.res.TypedArray typedArray = context.obtainStyledAttributes(android.R.style.Animation_Activity, new int[]{attrId});
        int resourceId = typedArray.getResourceId(0, -1);
        typedArray.recycle();
        return resourceId;
    }

    /**
     * Returns the wrapper class for a primitive Java class, e.g. int gives Integer and void gives
     * Void; other classes come back unchanged. kClass must also be a ClassContainer or the cast
     * throws.
     */
    public static final Class getBoxedJavaClass(ClassReference kClass) {
        Intrinsics.checkNotNullParameter(kClass, "<this>");
        Class javaClass = ((ClassContainer) kClass).getJavaClass();
        if (javaClass.isPrimitive()) {
            switch (javaClass.getName()) {
                case "double":
                    return Double.class;
                case "int":
                    return Integer.class;
                case "byte":
                    return Byte.class;
                case "char":
                    return Character.class;
                case "long":
                    return Long.class;
                case "void":
                    return Void.class;
                case "boolean":
                    return Boolean.class;
                case "float":
                    return Float.class;
                case "short":
                    return Short.class;
                default:
                    break;
            }
        }
        return javaClass;
    }

    /**
     * Null-tolerant close that swallows IOException; unchecked exceptions from close still
     * propagate.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignored intentionally
            }
        }
    }

    /**
     * Mixes narration clips over audioSource's audio from startUs on and writes AAC to output.
     * Long.MAX_VALUE for maxDurUs means no limit, and the source's audio duration is probed
     * instead. A window known to be at most 120 s is decoded, mixed and encoded in one piece; a
     * longer or unknown one goes through 60 s chunks. Fails when every in-range narration failed.
     */
    public static void mixAndEncodeToFile(Context context, String audioSource, List narrations,
            File output, long startUs, long maxDurUs) throws Exception {
        // bounded separates a caller-given limit from Long.MAX_VALUE, the no-limit and
        // unknown-duration marker used throughout.
        boolean bounded = maxDurUs != Long.MAX_VALUE;
        long fileDurUs;
        if (!bounded) {
            // no duration limit given: probe the audio track duration
            MediaExtractor extractor = new MediaExtractor();
            ParcelFileDescriptor pfd = null;
            fileDurUs = Long.MAX_VALUE;
            try {
                // The labeled block lets a null content descriptor end the probe early, leaving
                // fileDurUs at Long.MAX_VALUE.
                probe: {
                    Uri sourceUri = Uri.parse(audioSource);
                    String scheme = sourceUri.getScheme();
                    if (scheme != null && !"file".equals(scheme)) {
                        pfd = context.getContentResolver().openFileDescriptor(sourceUri, "r");
                        if (pfd == null) {
                            break probe;
                        }
                        extractor.setDataSource(pfd.getFileDescriptor());
                    } else {
                        extractor.setDataSource(sourceUri.getPath());
                    }
                    for (int trackIndex = 0; trackIndex < extractor.getTrackCount(); trackIndex++) {
                        MediaFormat format = extractor.getTrackFormat(trackIndex);
                        String mime = format.getString("mime");
                        if (mime != null && mime.startsWith("audio/") && format.containsKey("durationUs")) {
                            // The first audio track with durationUs gives the length left after
                            // startUs, floored at 0; e.g. 300 s of audio from 100 s gives 200 s.
                            fileDurUs = Math.max(0L, format.getLong("durationUs") - startUs);
                            break;
                        }
                    }
                }
            } catch (Throwable throwable) {
                // A failed probe also leaves the duration unknown, which sends the work down the
                // chunked path.
                Log.w("AudioMixer", "probeAudioDurationUs failed: " + throwable.getMessage());
                fileDurUs = Long.MAX_VALUE;
            } finally {
                try {
                    extractor.release();
                } catch (Throwable ignored) {
                }
                if (pfd != null) {
                    try {
                        pfd.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        } else {
            fileDurUs = maxDurUs;
        }
        // 120_000_000 µs is 120 s: a 90 s window is handled in one piece and a 150 s window is
        // chunked.
        if (fileDurUs <= 120_000_000L && fileDurUs != Long.MAX_VALUE) {
            String maxDurLabel;
            Log.i("AudioMixer", "mixAndEncodeToFile: 短音频 " + (fileDurUs / 1_000_000.0D) + "s, 走 legacy 一次性路径");
            Locale locale = Locale.US;
            Object[] args = new Object[5];
            args[0] = narrations.size();
            args[1] = startUs;
            args[2] = startUs / 1_000_000.0D;
            if (!bounded) {
                maxDurLabel = "MAX";
            } else {
                maxDurLabel = (maxDurUs / 1_000_000.0D) + "s";
            }
            args[3] = maxDurLabel;
            args[4] = output.getName();
            Log.i("AudioMixer", String.format(
                    locale,
                    "mixAndEncodeToFile START: %d narrations, startUs=%d (%.1fs), maxDurUs=%s, out=%s",
                    args));
            Log.i("AudioMixer", "  step 1: decode original audio from " + audioSource);
            PcmSamples base;
            try {
                // The whole window becomes one PCM buffer; maxDurUs is passed as the duration, so
                // an unbounded call decodes to the end of the source.
                base = decodeAudioPcm(context, audioSource, startUs, maxDurUs);
            } catch (Throwable throwable) {
                Log.e("AudioMixer",
                        "ORIGINAL_AUDIO_DECODE_FAILED: " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage(),
                        throwable);
                throw new Exception(
                        "原视频音频解码失败 (" + throwable.getClass().getSimpleName() + "): " + throwable.getMessage(),
                        throwable);
            }
            short[] baseSamples = base.samples;
            long basePcmBytes = baseSamples.length * 2L;
            // Seconds are shorts / 2 channels / 48000 Hz; e.g. 9,600,000 shorts is 100 s.
            Log.i("AudioMixer", String.format(
                    locale,
                    "  base PCM ready: %d shorts (%.1f MB), %.1fs",
                    baseSamples.length,
                    basePcmBytes / 1024.0D / 1024.0D,
                    (long) (baseSamples.length / 2.0D / 48000 * 1_000_000.0D) / 1_000_000.0D));
            Log.i("AudioMixer", "  step 2: mix " + narrations.size() + " narrations");
            List<String> mixErrors = new ArrayList<>();
            int mixed = 0;
            int skipped = 0;
            for (Object narrationObj : narrations) {
                ClipInfo narr = (ClipInfo) narrationObj;
                try {
                    // localT is the clip start in seconds relative to the window; e.g. a clip at
                    // 130 s with startUs at 100 s lands at 30 s.
                    double localT = narr.startS - (startUs / 1_000_000.0D);
                    // A clip is out of range when it starts more than endS seconds before the
                    // window or, with a limit, after the window ends. Without a limit, late clips
                    // are kept here; the chunk mix then leaves out any that start past the
                    // decoded audio.
                    if (localT < -narr.endS || (bounded && localT > maxDurUs / 1_000_000.0D)) {
                        skipped++;
                    } else if (!narr.file.exists()) {
                        String err = narr.file.getName() + ": FILE_NOT_FOUND (" + narr.file.getAbsolutePath() + ")";
                        Log.w("AudioMixer", "  skip narr: " + err);
                        mixErrors.add(err);
                    } else {
                        // Each clip is decoded whole from its path into 48 kHz stereo and then
                        // mixed into base in place.
                        PcmSamples nc = decodeAudioPcm(context, "file://" + narr.file.getAbsolutePath(), 0L, Long.MAX_VALUE);
                        // The chunk mix also takes a clip that starts before the window.
                        mixNarrationChunk(base, nc, localT);
                        mixed++;
                        Log.i("AudioMixer", "  mixed " + narr.file.getName() + " at localT=" + localT + " (narr " + ((nc.samples.length / 2) / 48000) + "s)");
                    }
                } catch (Throwable throwable) {
                    String err = narr.file.getName() + ": " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage();
                    Log.w("AudioMixer", "  skip narr: " + err, throwable);
                    mixErrors.add(err);
                }
            }
            // Clips with a missing file or a failed decode still count as in range, so they count
            // against success.
            int inRangeCount = narrations.size() - skipped;
            Log.i("AudioMixer", "  mix summary: " + mixed + "/" + inRangeCount + " narrations mixed OK (skipped "
                    + skipped + " out-of-range, " + mixErrors.size() + " failed)");
            // Only a total failure aborts; the message lists at most three errors plus a count of
            // the rest.
            if (inRangeCount > 0 && mixed == 0) {
                StringBuilder msg = new StringBuilder("全部 " + inRangeCount + " 个 narration 都 mix 失败:\n");
                for (int i = 0; i < Math.min(3, mixErrors.size()); i++) {
                    msg.append("  - ").append(mixErrors.get(i)).append("\n");
                }
                if (mixErrors.size() > 3) {
                    msg.append("  ... 还有 ").append(mixErrors.size() - 3).append(" 个");
                }
                throw new Exception(msg.toString());
            }
            Log.i("AudioMixer", "  step 3: encode mixed PCM to AAC -> " + output);
            // encodePcmToAac adds the track and starts the muxer; stop and release run here in
            // every case, with their own failures ignored.
            MediaMuxer muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] muxerTrackIdx = new int[]{-1};
            try {
                encodePcmToAac(base, muxer, muxerTrackIdx);
            } finally {
                try {
                    muxer.stop();
                } catch (Throwable ignored) {
                }
                try {
                    muxer.release();
                } catch (Throwable ignored) {
                }
            }
            Log.i("AudioMixer", "mixAndEncodeToFile DONE: mixed " + mixed + "/" + inRangeCount
                    + ", out=" + (output.length() / 1024) + "KB");
        } else {
            Log.i("AudioMixer", "mixAndEncodeToFile: 长音频 " + (fileDurUs / 1_000_000.0D) + "s, 走 streaming chunk 模式");
            long CHUNK_MAX_US = 60_000_000L;
            Locale locale = Locale.US;
            // Ceiling division: 150 s gives (150 + 60 - 1) / 60 = 3 chunks, of 60, 60 and 30 s.
            long chunks = (fileDurUs + CHUNK_MAX_US - 1) / CHUNK_MAX_US;
            Log.i("AudioMixer", String.format(
                    locale,
                    "STREAMING mixAndEncode START: %d narrations, startUs=%d, totalDur=%.1fs, chunks≈%d × %.0fs, out=%s",
                    narrations.size(),
                    startUs,
                    fileDurUs / 1_000_000.0D,
                    chunks,
                    (double) CHUNK_MAX_US / 1_000_000D,
                    output.getName()));
            double startSUs = (double) startUs / 1_000_000D;
            double fileDurS = (double) fileDurUs / 1_000_000D;
            // Each in-range narration is decoded once up front and reused for every chunk it
            // overlaps, so only one chunk of base audio is held at a time.
            Map<ClipInfo, PcmSamples> preLoadedNarrations = new HashMap<>();
            List<String> mixErrors = new ArrayList<>();
            int inRange = 0;
            int skipped = 0;
            for (Object narrationObj : narrations) {
                ClipInfo narr = (ClipInfo) narrationObj;
                double narrStartAbsS = narr.startS;
                File narrFile = narr.file;
                double localT = narrStartAbsS - startSUs;
                // The range check here compares against fileDurS, the probed or given window
                // length, in both cases.
                if (localT < -narr.endS || localT > fileDurS) {
                    skipped++;
                } else {
                    inRange++;
                    if (!narrFile.exists()) {
                        String err = narrFile.getName() + ": FILE_NOT_FOUND (" + narrFile.getAbsolutePath() + ")";
                        Log.w("AudioMixer", "  narr load skip: " + err);
                        mixErrors.add(err);
                    } else {
                        try {
                            preLoadedNarrations.put(narr, decodeAudioPcm(context, "file://" + narrFile.getAbsolutePath(), 0L, Long.MAX_VALUE));
                        } catch (Throwable throwable) {
                            String err = narrFile.getName() + ": " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage();
                            Log.w("AudioMixer", "  narr load fail: " + err);
                            mixErrors.add(err);
                        }
                    }
                }
            }
            Log.i("AudioMixer", "  pre-loaded " + preLoadedNarrations.size() + "/" + inRange + " narrations (skipped " + skipped + " out-of-range)");
            // As in the one-piece path, the run fails only when no in-range clip could be loaded.
            if (inRange > 0 && preLoadedNarrations.isEmpty()) {
                StringBuilder msg = new StringBuilder("全部 " + inRange + " 个 narration 都加载失败:\n");
                for (int i = 0; i < Math.min(3, mixErrors.size()); i++) {
                    msg.append("  - ").append(mixErrors.get(i)).append("\n");
                }
                if (mixErrors.size() > 3) {
                    msg.append("  ... 还有 ").append(mixErrors.size() - 3).append(" 个");
                }
                throw new Exception(msg.toString());
            }
            // The codec and muxer are taken out of AacEncoder so they can be stopped and released
            // here on both success and failure.
            AacEncoder encoder = new AacEncoder(output);
            MediaCodec mc = encoder.encoder;
            MediaMuxer mx = encoder.muxer;
            long offsetUs = 0L;
            int chunkIdx = 0;
            try {
                while (offsetUs < fileDurUs) {
                    long remain = fileDurUs - offsetUs;
                    // The last chunk is shortened to what remains, and each chunk's decode seeks
                    // to its absolute position startUs + offsetUs.
                    long chunkDurUs = Math.min(CHUNK_MAX_US, remain);
                    double chunkStartS = offsetUs / 1_000_000.0D;
                    Log.i("AudioMixer", "  chunk " + chunkIdx + ": " + chunkStartS + "s..+" + (chunkDurUs / 1_000_000.0D) + "s, decoding...");
                    long videoAbsUs = startUs + offsetUs;
                    PcmSamples chunk;
                    try {
                        chunk = decodeAudioPcm(context, audioSource, videoAbsUs, chunkDurUs);
                    } catch (Throwable throwable) {
                        String err = "chunk " + chunkIdx + " decode failed @ " + chunkStartS + "s: " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage();
                        Log.e("AudioMixer", err, throwable);
                        throw new Exception(err, throwable);
                    }
                    if (chunk.samples.length == 0 && fileDurUs == Long.MAX_VALUE) {
                        // unknown duration: stop once the source has no more audio
                        break;
                    }
                    long chunkBytes = (long) chunk.samples.length * 2L;
                    Log.i("AudioMixer", String.format(
                            Locale.US,
                            "    chunk %d PCM ready: %.1f MB, %.1fs",
                            chunkIdx,
                            chunkBytes / 1024.0D / 1024.0D,
                            (long) (chunk.samples.length / 2.0D / 48000 * 1_000_000.0D) / 1_000_000D));
                    int narWritten = 0;
                    double chunkEndS = (offsetUs + chunkDurUs) / 1_000_000.0D;
                    for (Map.Entry<ClipInfo, PcmSamples> entry : preLoadedNarrations.entrySet()) {
                        ClipInfo narr = entry.getKey();
                        PcmSamples nc = entry.getValue();
                        // narrAbsStartS holds the clip start relative to the window, so it
                        // compares directly with chunkStartS and chunkEndS.
                        double narrAbsStartS = narr.startS - startSUs;
                        double narrDurS = nc.samples.length / 2.0D / 48000;
                        // A clip is mixed into every chunk it overlaps, at an offset that may be
                        // negative: a 20 s clip at 50 s goes into chunk 0 at 50 s and into chunk 1
                        // (60 to 120 s) at -10 s, where mixNarrationChunk starts 10 s into the
                        // clip.
                        if (narrDurS + narrAbsStartS < chunkStartS || narrAbsStartS > chunkEndS) {
                            continue;
                        }
                        double localOffsetS = narrAbsStartS - chunkStartS;
                        mixNarrationChunk(chunk, nc, localOffsetS);
                        narWritten++;
                    }
                    if (narWritten > 0) {
                        Log.i("AudioMixer", "    chunk " + chunkIdx + " mixed " + narWritten + " narrations");
                    }
                    encoder.writeSamples(chunk.samples);
                    // A garbage collection is requested on chunks 0, 4, 8 and so on.
                    if (chunkIdx % 4 == 0) {
                        System.gc();
                    }
                    offsetUs += chunkDurUs;
                    chunkIdx++;
                }
                // After the last chunk an empty end-of-stream buffer is queued; the loop polls in
                // 10 ms waits until the encoder frees an input buffer, with no upper bound.
                int inputIndex = mc.dequeueInputBuffer(10000L);
                while (inputIndex < 0) {
                    inputIndex = mc.dequeueInputBuffer(10000L);
                }
                encoder.encoder.queueInputBuffer(inputIndex, 0, 0, encoder.presentationTimeUs,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                encoder.drainEncoder(true);
            } catch (Throwable throwable) {
                // On failure the codec and muxer are released without stopping the muxer, and the
                // original throwable is rethrown.
                try {
                    mc.stop();
                } catch (Throwable ignored) {
                }
                try {
                    mc.release();
                } catch (Throwable ignored) {
                }
                try {
                    mx.release();
                } catch (Throwable ignored) {
                }
                throw throwable;
            }
            try {
                mc.stop();
            } catch (Throwable ignored) {
            }
            try {
                mc.release();
            } catch (Throwable ignored) {
            }
            // The muxer is stopped only when the encoder started it, and released either way.
            if (encoder.muxerStarted) {
                try {
                    mx.stop();
                } catch (Throwable ignored) {
                }
            }
            try {
                mx.release();
            } catch (Throwable ignored) {
            }
            Log.i("AudioMixer", "STREAMING mixAndEncode DONE: " + chunkIdx + " chunks, " + preLoadedNarrations.size()
                    + " narrations cached, out=" + (output.length() / 1024L) + "KB");
        }
    }

    /**
     * Adds narr into base in place at localStartSec, both interleaved 16-bit stereo at 48 kHz. A
     * clip starting before 0 or at or after the end of base is skipped entirely; a clip running
     * past the end is cut off.
     */
    public static void mixNarrationInto(PcmSamples base, PcmSamples narr, double localStartSec) {
        short[] b = base.samples;
        short[] n = narr.samples;
        int startSample = (int) (localStartSec * 48000);
        int endSample = Math.min(startSample + n.length / 2, b.length / 2);
        if (startSample >= 0 && startSample < b.length / 2) {
            // duck the base track around the narration
            int fadeStart = Math.max(0, startSample - 2400);
            int fadeEnd = Math.min(b.length / 2, endSample + 2400);
            int i = fadeStart;
            while (i < fadeEnd) {
                int bi = i * 2;
                b[bi] = (short) (b[bi] * 0.7f);
                b[bi + 1] = (short) (b[bi + 1] * 0.7f);
                i++;
            }
            int di = startSample;
            while (di < endSample) {
                int ni = (di - startSample) * 2;
                int bi = di * 2;
                // Sums are clamped to the 16-bit range: ducked base 7000 plus narration 30000 is
                // 37000, which clips to 32767.
                int left = b[bi] + n[ni];
                int right = b[bi + 1] + n[ni + 1];
                b[bi] = (short) Math.max(-32768, Math.min(32767, left));
                b[bi + 1] = (short) Math.max(-32768, Math.min(32767, right));
                di++;
            }
        }
    }

    /**
     * Applies the same ducking and clamped sum as mixNarrationInto, but mixes only the overlap, so
     * clips may start before the chunk or run past it. E.g. an offset of -10 s gives startSample
     * -480000, so the clip is read from frame 480000 and written from frame 0 of base.
     */
    public static void mixNarrationChunk(PcmSamples base, PcmSamples narr, double localStartSec) {
        short[] b = base.samples;
        int baseFrames = b.length / 2;
        short[] n = narr.samples;
        int narrFrames = n.length / 2;
        int startSample = (int) (localStartSec * 48000);
        int narrOverlapStart = Math.max(0, -startSample);
        int baseStart = Math.max(0, startSample);
        // A clip that ends before the chunk or starts after it leaves overlap at zero or below,
        // and nothing changes.
        int baseEnd = Math.min(baseFrames, startSample + narrFrames);
        int overlap = baseEnd - baseStart;
        if (overlap > 0) {
            int fadeStart = Math.max(0, baseStart - 2400);
            int fadeEnd = Math.min(baseFrames, baseEnd + 2400);
            int i = fadeStart;
            while (i < fadeEnd) {
                int bi = i * 2;
                b[bi] = (short) (b[bi] * 0.7f);
                b[bi + 1] = (short) (b[bi + 1] * 0.7f);
                i++;
            }
            int f = 0;
            while (f < overlap) {
                int bi = (baseStart + f) * 2;
                int ni = (narrOverlapStart + f) * 2;
                int left = b[bi] + n[ni];
                int right = b[bi + 1] + n[ni + 1];
                b[bi] = (short) Math.max(-32768, Math.min(32767, left));
                b[bi + 1] = (short) Math.max(-32768, Math.min(32767, right));
                f++;
            }
        }
    }

    /**
     * Linearly resamples interleaved stereo to 48 kHz: output frames = input frames * 48000 /
     * rate, so 44100 frames at 44.1 kHz give 48000. Each output frame reads the source at frame *
     * rate / 48000 and blends it with the next source frame.
     */
    public static short[] resampleTo48k(short[] samples, int sampleRate) {
        if (sampleRate == 48000) {
            return samples;
        }
        long outFrames = (long) (samples.length / 2) * 48000 / sampleRate;
        short[] out = new short[(int) outFrames * 2];
        double step = (double) sampleRate / 48000;
        // linear interpolation between neighbouring stereo frames
        for (long frame = 0L; frame < outFrames; frame += 1L) {
            // At 44.1 kHz step is 0.91875, so output frame 1 maps to 0.91875 and left =
            // s[2]*0.91875 + s[0]*0.08125, blending source frames 0 and 1.
            double srcPos = frame * step;
            int srcFrame = (int) srcPos;
            double frac = srcPos - srcFrame;
            int srcIndex = srcFrame * 2;
            int nextRightIndex = srcIndex + 3;
            if (nextRightIndex < samples.length) {
                int outIndex = (int) frame * 2;
                double left = samples[srcIndex];
                double weight = 1.0 - frac;
                out[outIndex] = (short) (int) (samples[srcIndex + 2] * frac + left * weight);
                double right = samples[srcIndex + 1] * weight;
                out[outIndex + 1] = (short) (int) (samples[nextRightIndex] * frac + right);
            } else {
                // The final source frame has no successor and is copied unblended; output frames
                // beyond the input stay silent at 0.
                int rightIndex = srcIndex + 1;
                if (rightIndex < samples.length) {
                    int outIndex = (int) frame * 2;
                    out[outIndex] = samples[srcIndex];
                    out[outIndex + 1] = samples[rightIndex];
                }
            }
        }
        return out;
    }

    /**
     * Decodes the first audio track of source (a file path or URI, or a content URI) from startUs
     * for durationUs, Long.MAX_VALUE meaning to the end, into interleaved 16-bit stereo at 48 kHz.
     * Mono is duplicated into both channels and wider layouts keep their first two. Throws when
     * there is no audio track or a content URI cannot be opened.
     */
    public static PcmSamples decodeAudioPcm(Context context, String source, long startUs, long durationUs) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        ParcelFileDescriptor pfd = null;
        try {
            Uri uri = Uri.parse(source);
            String scheme = uri.getScheme();
            if (scheme != null && !"file".equals(scheme)) {
                pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd == null) {
                    throw new IllegalStateException("openFD failed: " + source);
                }
                extractor.setDataSource(pfd.getFileDescriptor());
            } else {
                extractor.setDataSource(uri.getPath());
                pfd = null;
            }
            int trackIndex = 0;
            MediaFormat format;
            while (true) {
                if (trackIndex >= extractor.getTrackCount()) {
                    trackIndex = -1;
                    format = null;
                    break;
                }
                format = extractor.getTrackFormat(trackIndex);
                String mime = format.getString("mime");
                if (mime != null && mime.startsWith("audio/")) {
                    break;
                }
                trackIndex++;
            }
            if (trackIndex < 0) {
                throw new IllegalStateException("no audio track in " + source);
            }
            // seekTo mode 0 is SEEK_TO_PREVIOUS_SYNC, which lands at or before startUs; samples
            // timed before startUs are then dropped below.
            extractor.selectTrack(trackIndex);
            if (startUs > 0L) {
                extractor.seekTo(startUs, 0);
            }
            long endUs = Long.MAX_VALUE;
            if (durationUs != Long.MAX_VALUE) {
                // endUs is inclusive: a sample stamped exactly at it is still decoded.
                endUs = startUs + durationUs;
            }
            int sampleRate = format.getInteger("sample-rate");
            int channelCount = format.getInteger("channel-count");
            MediaCodec codec = MediaCodec.createDecoderByType(format.getString("mime"));
            codec.configure(format, null, null, 0);
            codec.start();
            ArrayList<short[]> decodedChunks = new ArrayList<>();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean outputDone = false;
            int totalSamples = 0;
            boolean inputDone = false;
            while (!outputDone) {
                if (!inputDone) {
                    int inputIndex = codec.dequeueInputBuffer(10000L);
                    if (inputIndex >= 0) {
                        ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                        // A null input buffer leaves the loop entirely; the codec is still stopped
                        // and the PCM gathered so far returned.
                        if (inputBuffer == null) {
                            break;
                        }
                        inputBuffer.clear();
                        int sampleSize = extractor.readSampleData(inputBuffer, 0);
                        long sampleTime = extractor.getSampleTime();
                        // Past the range or at the end of the source, an empty buffer with flag 4
                        // (end of stream) is queued and input stops.
                        if (sampleSize >= 0 && sampleTime <= endUs) {
                            // Timestamps are rebased so the window starts at 0.
                            long relativeUs = sampleTime - startUs;
                            if (relativeUs < 0L) {
                                // The dequeued buffer goes back to the codec empty, so none is
                                // lost.
                                codec.queueInputBuffer(inputIndex, 0, 0, 0L, 0);
                                extractor.advance();
                                continue;
                            }
                            codec.queueInputBuffer(inputIndex, 0, sampleSize, relativeUs, 0);
                            extractor.advance();
                        } else {
                            codec.queueInputBuffer(inputIndex, 0, 0, 0L, 4);
                            inputDone = true;
                        }
                    }
                }
                int outputIndex = codec.dequeueOutputBuffer(info, 10000L);
                if (outputIndex >= 0) {
                    ByteBuffer outputBuffer = codec.getOutputBuffer(outputIndex);
                    if (outputBuffer != null && info.size > 0) {
                        outputBuffer.position(info.offset).limit(info.offset + info.size);
                        // Output is read as 16-bit samples in native byte order, within the offset
                        // and size info reports.
                        ShortBuffer shorts = outputBuffer.order(ByteOrder.nativeOrder()).asShortBuffer();
                        int remaining = shorts.remaining();
                        short[] pcm = new short[remaining];
                        shorts.get(pcm);
                        // convert to interleaved stereo
                        if (channelCount != 2) {
                            if (channelCount == 1) {
                                short[] stereo = new short[remaining * 2];
                                for (int i = 0; i < remaining; i++) {
                                    int o = i * 2;
                                    stereo[o] = pcm[i];
                                    stereo[o + 1] = pcm[i];
                                }
                                pcm = stereo;
                            } else {
                                // With more than two channels, frames = samples / channels and
                                // each frame keeps its first two channels; e.g. six channels in
                                // 1200 samples give 200 stereo frames.
                                int frames = remaining / channelCount;
                                short[] stereo = new short[frames * 2];
                                for (int i = 0; i < frames; i++) {
                                    int o = i * 2;
                                    int s = i * channelCount;
                                    stereo[o] = pcm[s];
                                    stereo[o + 1] = pcm[s + 1];
                                }
                                pcm = stereo;
                            }
                        }
                        decodedChunks.add(pcm);
                        totalSamples += pcm.length;
                    }
                    codec.releaseOutputBuffer(outputIndex, false);
                    // Output ends when the decoder emits its end-of-stream flag.
                    if ((info.flags & 4) != 0) {
                        outputDone = true;
                    }
                }
            }
            codec.stop();
            codec.release();
            // Decoded pieces are joined into one array sized by the running total, then resampled
            // when the source rate is not 48 kHz.
            short[] samples = new short[totalSamples];
            int size = decodedChunks.size();
            int index = 0;
            int offset = 0;
            while (index < size) {
                short[] piece = decodedChunks.get(index);
                index++;
                System.arraycopy(piece, 0, samples, offset, piece.length);
                offset += piece.length;
            }
            short[] result = sampleRate != 48000 ? resampleTo48k(samples, sampleRate) : samples;
            return new PcmSamples(result);
        } finally {
            // The extractor and any content descriptor are released on every path, failures
            // included.
            try {
                extractor.release();
            } catch (Throwable ignored) {
            }
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Encodes 48 kHz stereo 16-bit PCM to AAC-LC at 128 kbps and writes it to a track this method
     * adds and starts on muxer, reporting the index in muxerTrackIdx[0]; the caller stops and
     * releases the muxer.
     */
    public static void encodePcmToAac(PcmSamples pcm, MediaMuxer muxer, int[] muxerTrackIdx) throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2);
        format.setInteger("aac-profile", 2);
        format.setInteger("bitrate", 128000);
        format.setInteger("pcm-encoding", 2);
        format.setInteger("max-input-size", 16384);
        MediaCodec codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
        codec.configure(format, null, null, 1);
        codec.start();
        short[] samples = pcm.samples;
        int length = samples.length;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long presentationUs = 0L;
        int trackIndex = -1;
        boolean outputDone = false;
        boolean inputDone = false;
        int written = 0;
        boolean muxerStarted = false;
        while (!outputDone) {
            if (!inputDone) {
                int inputIndex = codec.dequeueInputBuffer(10000L);
                if (inputIndex >= 0) {
                    ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                    if (inputBuffer == null) {
                        continue;
                    }
                    inputBuffer.clear();
                    // Each input buffer takes at most 2048 shorts, which is 1024 stereo frames or
                    // 4096 bytes and well under max-input-size; once all are written an empty
                    // end-of-stream buffer is queued.
                    int count = Math.min(2048, length - written);
                    if (count <= 0) {
                        codec.queueInputBuffer(inputIndex, 0, 0, presentationUs, 4);
                        inputDone = true;
                    } else {
                        ByteBuffer ordered = inputBuffer.order(ByteOrder.nativeOrder());
                        for (int i = 0; i < count; i++) {
                            ordered.putShort(samples[written + i]);
                        }
                        codec.queueInputBuffer(inputIndex, 0, count * 2, presentationUs, 0);
                        written += count;
                        // Timestamps advance by the frames just queued: 2048 shorts give 1024 /
                        // 48000 s, truncated to 21333 µs.
                        presentationUs += (long) (count / 2.0 / 48000 * 1E06);
                    }
                }
            }
            int outputIndex = codec.dequeueOutputBuffer(info, 10000L);
            // -2 is INFO_OUTPUT_FORMAT_CHANGED, when the encoder's output format with its codec
            // config is known; the track is added and the muxer started there, before any sample
            // is written.
            if (outputIndex == -2) {
                trackIndex = muxerTrackIdx[0] = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
                muxerStarted = true;
                continue;
            }
            if (outputIndex >= 0) {
                ByteBuffer outputBuffer = codec.getOutputBuffer(outputIndex);
                // Output that arrives before the muxer has started is released without being
                // written.
                if (outputBuffer != null && info.size > 0 && muxerStarted && trackIndex >= 0) {
                    outputBuffer.position(info.offset).limit(info.offset + info.size);
                    // skip codec config buffers
                    if ((info.flags & 2) == 0) {
                        muxer.writeSampleData(trackIndex, outputBuffer, info);
                    }
                }
                codec.releaseOutputBuffer(outputIndex, false);
                if ((info.flags & 4) != 0) {
                    outputDone = true;
                }
            }
        }
        codec.stop();
        codec.release();
    }

    /**
     * Maps the whole content at uri read-only; the mapping stays usable after the descriptor and
     * stream are closed. Returns null for a null descriptor or on IOException.
     */
    public static MappedByteBuffer openMappedFile(Context context, Uri uri) {
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r", null)) {
            if (pfd == null) {
                return null;
            }
            try (FileInputStream fis = new FileInputStream(pfd.getFileDescriptor())) {
                FileChannel fc = fis.getChannel();
                long size = fc.size();
                return fc.map(FileChannel.MapMode.READ_ONLY, 0, size);
            }
        } catch (IOException ignored) {
            return null;
        }
    }
}
