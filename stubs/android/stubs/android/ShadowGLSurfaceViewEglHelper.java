// Stand-in for the GL object of GLSurfaceView's GL thread under Robolectric: EglHelper.createGL
// returns a do-nothing GL10 (every call returns null, 0 or false) instead of the device's GL.
package stubs.android;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.opengl.GLSurfaceView$EglHelper", isInAndroidSdk = false)
public class ShadowGLSurfaceViewEglHelper {
    @Implementation
    protected GL createGL() {
        // The view's GLWrapper and debug flags are ignored here, where the real createGL wraps the
        // context's GL with them.
        return (GL) Proxy.newProxyInstance(ShadowGLSurfaceViewEglHelper.class.getClassLoader(), new Class<?>[] {GL.class, GL10.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("equals")) return proxy == args[0];
                    if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                    if (method.getName().equals("toString")) return "GL stand-in";
                    if (!type.isPrimitive() || type == void.class) return null;
                    return Array.get(Array.newInstance(type, 1), 0);
                });
    }
}
