// Stand-in for the GPU driver (EGL) under Robolectric: replaces android-all's EGLContext, whose
// getEGL() needs the device's native EGL library. It comes first on the test class path. getEGL()
// gives a plain EGL11 with one display and one config; contexts and surfaces are plain objects and
// the current ones are kept per thread. No android.* class is referenced.
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = new StandInEGL();

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();

    private static final class StandInDisplay extends EGLDisplay {}

    private static final class StandInSurface extends EGLSurface {}

    private static final class StandInContext extends EGLContext {
        @Override
        public GL getGL() {
            return null;
        }
    }

    /** Reports back the attributes it was chosen with; any other attribute reads 0. */
    private static final class StandInConfig extends EGLConfig {
        final int[] attributes;

        StandInConfig(int[] attributes) {
            this.attributes = attributes == null ? new int[] {EGL10.EGL_NONE} : attributes.clone();
        }

        int get(int attribute) {
            for (int i = 0; i + 1 < attributes.length && attributes[i] != EGL10.EGL_NONE; i += 2) {
                if (attributes[i] == attribute) return attributes[i + 1];
            }
            return 0;
        }
    }

    /** What eglMakeCurrent made current on one thread. */
    private static final class Current {
        final EGLDisplay display;
        final EGLSurface draw;
        final EGLSurface read;
        final EGLContext context;

        Current(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
            this.display = display;
            this.draw = draw;
            this.read = read;
            this.context = context;
        }
    }

    private static final class StandInEGL implements EGL11 {
        private final EGLDisplay display = new StandInDisplay();
        private final ThreadLocal<Current> current = new ThreadLocal<>();

        public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config) {
            // Every call reports exactly one config, whatever attributes were asked for, where
            // real EGL lists only the matching configs and can report none.
            if (configs != null && config_size > 0) configs[0] = new StandInConfig(attrib_list);
            if (num_config != null) num_config[0] = 1;
            return true;
        }

        public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config) {
            return eglChooseConfig(display, null, configs, config_size, num_config);
        }

        public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
            value[0] = ((StandInConfig) config).get(attribute);
            return true;
        }

        public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list) {
            return new StandInContext();
        }

        public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list) {
            return new StandInSurface();
        }

        public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap, int[] attrib_list) {
            return new StandInSurface();
        }

        public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list) {
            return new StandInSurface();
        }

        public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
            if (context == null || context == EGL10.EGL_NO_CONTEXT) current.remove();
            else current.set(new Current(display, draw, read, context));
            return true;
        }

        public EGLContext eglGetCurrentContext() {
            Current c = current.get();
            return c == null ? EGL10.EGL_NO_CONTEXT : c.context;
        }

        public EGLDisplay eglGetCurrentDisplay() {
            Current c = current.get();
            return c == null ? EGL10.EGL_NO_DISPLAY : c.display;
        }

        public EGLSurface eglGetCurrentSurface(int readdraw) {
            Current c = current.get();
            if (c == null) return EGL10.EGL_NO_SURFACE;
            return readdraw == EGL10.EGL_READ ? c.read : c.draw;
        }

        public EGLDisplay eglGetDisplay(Object native_display) {
            return display;
        }

        public boolean eglInitialize(EGLDisplay display, int[] major_minor) {
            // Always version 1.4, where real EGL reports its own implementation's version.
            if (major_minor != null && major_minor.length >= 2) {
                major_minor[0] = 1;
                major_minor[1] = 4;
            }
            return true;
        }

        public int eglGetError() {
            // Always EGL_SUCCESS, where real EGL returns the thread's last error.
            return EGL10.EGL_SUCCESS;
        }

        public String eglQueryString(EGLDisplay display, int name) {
            // An empty string for every name, where real EGL returns its vendor, version and
            // extension strings.
            return "";
        }

        public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
            // Returns true without writing value, where real EGL fills in the queried attribute.
            return true;
        }

        public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
            // Returns true without writing value, where real EGL fills in the surface attribute.
            return true;
        }

        public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object native_pixmap) {
            return true;
        }

        public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
            return true;
        }

        public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            return true;
        }

        public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            return true;
        }

        public boolean eglReleaseThread() {
            current.remove();
            return true;
        }

        public boolean eglTerminate(EGLDisplay display) {
            return true;
        }

        public boolean eglWaitGL() {
            return true;
        }

        public boolean eglWaitNative(int engine, Object bindTarget) {
            return true;
        }
    }
}
