// Stand-in for android-all's EGLContextImpl, which EGL10.EGL_NO_CONTEXT builds: the same
// constructor, but no GLImpl (that needs the device's native GL library). It comes first on the
// test class path.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return null;
    }
}
