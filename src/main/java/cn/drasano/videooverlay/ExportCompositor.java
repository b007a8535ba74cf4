/*
 * Composites decoded video frames with a bitmap overlay onto a video encoder's input surface,
 * using OpenGL ES 2. initEgl must run first, on the thread that will draw. It makes the EGL
 * context current on the encoder surface, builds the two shader programs and textures, and exposes
 * a Surface for the decoder; that Surface's frame-available callback sets a flag under frameLock.
 * Each drawFrame call waits for the flag, latches the frame into the external texture, draws it
 * over the whole output, blends the overlay quad from prepareOverlayVertices on top, then stamps
 * the time and swaps. release tears down EGL and both surfaces.
 */
package cn.drasano.videooverlay;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The export's compositor: an EGL14 / GLES 2 context on the video encoder's input surface. The
 * decoder renders into {@link #surface} (an external-OES texture); drawFrame draws that frame over
 * the whole output, the overlay bitmap on top of it with premultiplied blending, stamps the
 * presentation time and swaps the buffers to the encoder.
 */
public final class ExportCompositor {

    /** Decoder output surface, backed by the external-OES texture. */
    public Surface surface;
    /** Overlay quad edges in GL clip coordinates. */
    public float overlayLeft = -1f, overlayRight = 1f, overlayTop = 1f, overlayBottom = -1f;

    /**
     * Android's EGL_RECORDABLE_ANDROID config attribute. It is requested as 1 so that the chosen
     * config can render into a recording surface such as the encoder input.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    /**
     * Shared by both programs. It passes the clip-space position through and transforms the
     * texture coordinate by uTexMatrix, which is the SurfaceTexture matrix for the video and
     * IDENTITY for the overlay.
     */
    private static final String VERTEX =
            "attribute vec4 aPos;\nattribute vec2 aTex;\nuniform mat4 uTexMatrix;\nvarying vec2 vTex;\n"
            + "void main() {\n  gl_Position = aPos;\n  vTex = (uTexMatrix * vec4(aTex, 0.0, 1.0)).xy;\n}\n";
    /**
     * The decoder's SurfaceTexture image can only be read through a samplerExternalOES, which
     * needs this extension line first.
     */
    private static final String FRAGMENT_OES =
            "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 vTex;\n"
            + "uniform samplerExternalOES uTex;\nvoid main() {\n  gl_FragColor = texture2D(uTex, vTex);\n}\n";
    /**
     * A plain sampler2D program for the overlay bitmap uploaded with GLUtils.texImage2D.
     */
    private static final String FRAGMENT_2D =
            "precision mediump float;\nvarying vec2 vTex;\nuniform sampler2D uTex;\n"
            + "void main() {\n  gl_FragColor = texture2D(uTex, vTex);\n}\n";
    /**
     * Column-major 4x4 identity, so the overlay's texture coordinates from quad() reach the
     * sampler unchanged.
     */
    private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    /**
     * The EGL handles start at the NO_ values so that release can tell which ones were created.
     */
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private SurfaceTexture surfaceTexture;
    /**
     * Guards frameAvailable, which the SurfaceTexture listener sets and drawFrame clears.
     */
    private final Object frameLock = new Object();
    private boolean frameAvailable;
    private int oesProgram, overlayProgram;
    private int oesTexture, overlayTexture;
    private FloatBuffer fullQuad, overlayQuad;
    /**
     * Reused on every frame to receive the SurfaceTexture transform.
     */
    private final float[] texMatrix = new float[16];

    /** Creates the context on the encoder's input surface and the decoder's output surface. */
    public void initEgl(Surface encoderInput) {
        // Each failing step throws IllegalStateException; whatever was created before the failure
        // stays in the fields for release to tear down.
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) throw new IllegalStateException("eglGetDisplay failed");
        int[] version = new int[2];
        // The major version goes to index 0 and the minor version to index 1; neither is read
        // afterwards.
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) throw new IllegalStateException("eglInitialize failed");
        int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for at most one matching config; a count of zero means no RGBA8888, ES2, recordable
        // config exists.
        if (!EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, count, 0) || count[0] <= 0) {
            throw new IllegalStateException("no RGBA8888 recordable EGL config");
        }
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        checkEgl("eglCreateContext");
        // A window surface on the encoder's input, so each eglSwapBuffers hands one frame to the
        // encoder.
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], encoderInput, new int[]{EGL14.EGL_NONE}, 0);
        checkEgl("eglCreateWindowSurface");
        // The context must be current before any GLES20 call below, and it stays current on this
        // thread for drawFrame.
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) throw new IllegalStateException("eglMakeCurrent failed");

        oesProgram = program(VERTEX, FRAGMENT_OES);
        overlayProgram = program(VERTEX, FRAGMENT_2D);
        int[] textures = new int[2];
        GLES20.glGenTextures(2, textures, 0);
        oesTexture = textures[0];
        overlayTexture = textures[1];
        // Linear filtering and edge clamping are set once per texture object and kept with it for
        // every later draw.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture);
        textureParams(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlayTexture);
        textureParams(GLES20.GL_TEXTURE_2D);
        // Not flipped: the video's orientation comes from the SurfaceTexture matrix instead.
        fullQuad = quad(-1f, 1f, 1f, -1f, false);
        // Decoder output lands in oesTexture. The listener can fire on another thread, hence the
        // lock and notifyAll.
        surfaceTexture = new SurfaceTexture(oesTexture);
        surfaceTexture.setOnFrameAvailableListener(st -> {
            synchronized (frameLock) {
                frameAvailable = true;
                frameLock.notifyAll();
            }
        });
        // Handed to the decoder as its output surface; release frees it.
        surface = new Surface(surfaceTexture);
    }

    /** Builds the overlay quad from overlayLeft/Right/Top/Bottom. */
    public void prepareOverlayVertices() {
        // Call this after setting the edges. While overlayQuad is null, drawFrame uses a
        // full-screen flipped quad. For example, left -1, right 0, top 1 and bottom 0 place the
        // overlay in the upper-left quarter.
        overlayQuad = quad(overlayLeft, overlayTop, overlayRight, overlayBottom, true);
    }

    /** Composites the decoded frame and the overlay and hands them to the encoder at ptsNs. */
    public void drawFrame(long ptsNs, Bitmap overlay) {
        // Each call consumes one frame-available signal, and the flag is a boolean, so two signals
        // arriving before one call count as one.
        synchronized (frameLock) {
            // the decoder's frame reaches the texture asynchronously; wait up to 2.5 s for it
            long deadline = System.currentTimeMillis() + 2500;
            while (!frameAvailable) {
                long left = deadline - System.currentTimeMillis();
                // The deadline is measured in wall-clock time. On timeout this throws; on
                // interrupt it restores the thread's interrupt status and then throws.
                if (left <= 0) throw new IllegalStateException("decoded frame did not arrive");
                try {
                    frameLock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("interrupted waiting for a frame", e);
                }
            }
            // Cleared before updateTexImage, so a frame arriving while this one is drawn sets the
            // flag again for the next call.
            frameAvailable = false;
        }
        // Latches the newest decoded image into oesTexture; this requires the EGL context to be
        // current on this thread.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        // The video is drawn opaque and covers the whole output, replacing what the previous frame
        // left in the surface.
        GLES20.glDisable(GLES20.GL_BLEND);
        draw(oesProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture, fullQuad, texMatrix);
        if (overlay != null && !overlay.isRecycled()) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlayTexture);
            // The bitmap is uploaded again on every call, so changes made to it between frames
            // appear in the output.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, overlay, 0);
            GLES20.glEnable(GLES20.GL_BLEND);
            // Android bitmaps are premultiplied
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            // IDENTITY leaves the overlay's flipped texture coordinates as quad() built them.
            draw(overlayProgram, GLES20.GL_TEXTURE_2D, overlayTexture, overlayQuad != null ? overlayQuad : quad(-1f, 1f, 1f, -1f, true), IDENTITY);
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        // Sets the timestamp the encoder receives for the frame submitted by the next swap, so it
        // must come before eglSwapBuffers.
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, ptsNs);
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    /**
     * Unbinds the context before destroying the surface and the context, then terminates the
     * display. The handles are reset to the NO_ values, so a second call skips the EGL teardown,
     * and the null checks skip the surfaces.
     */
    public void release() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (eglSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(eglDisplay, eglSurface);
            if (eglContext != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        if (surface != null) surface.release();
        surface = null;
        if (surfaceTexture != null) surfaceTexture.release();
        surfaceTexture = null;
    }

    /**
     * Interleaved x, y, s, t for a triangle strip. Bitmap rows run top-down, so the overlay's
     * texture is flipped (t = 0 at the top edge); the video's orientation comes from its matrix.
     */
    private static FloatBuffer quad(float l, float t, float r, float b, boolean flipY) {
        float top = flipY ? 0f : 1f, bottom = flipY ? 1f : 0f;
        // Four vertices in strip order: bottom-left, bottom-right, top-left, top-right, each as x,
        // y, s, t. With flipY, l = -1 and b = -1, the first vertex is (-1, -1, 0, 1).
        float[] v = {l, b, 0f, bottom, r, b, 1f, bottom, l, t, 0f, top, r, t, 1f, top};
        // A direct buffer in native byte order, as glVertexAttribPointer reads client memory
        // directly; each float takes 4 bytes.
        FloatBuffer fb = ByteBuffer.allocateDirect(v.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(v).position(0);
        return fb;
    }

    /**
     * Locations are looked up by name on every draw. Position and texture coordinate share one
     * buffer with a 16-byte stride (four floats). The buffer position picks the offset: 0 for x, y
     * and 2 for s, t. The attribute arrays are disabled afterwards.
     */
    private static void draw(int program, int target, int texture, FloatBuffer quad, float[] matrix) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTex"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, matrix, 0);
        int pos = GLES20.glGetAttribLocation(program, "aPos");
        int tex = GLES20.glGetAttribLocation(program, "aTex");
        quad.position(0);
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(pos);
        quad.position(2);
        GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(tex);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(pos);
        GLES20.glDisableVertexAttribArray(tex);
    }

    private static void textureParams(int target) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Links a program from two freshly compiled shaders; a compile or link failure throws with the
     * GL info log.
     */
    private static int program(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        int[] ok = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, ok, 0);
        if (ok[0] != GLES20.GL_TRUE) throw new IllegalStateException("program link: " + GLES20.glGetProgramInfoLog(program));
        return program;
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] ok = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, ok, 0);
        if (ok[0] == 0) throw new IllegalStateException("shader compile: " + GLES20.glGetShaderInfoLog(shader));
        return shader;
    }

    /**
     * Reads the error left by the last EGL call; any value other than EGL_SUCCESS throws with the
     * code in hex.
     */
    private static void checkEgl(String op) {
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) throw new IllegalStateException(op + ": EGL error 0x" + Integer.toHexString(error));
    }
}
