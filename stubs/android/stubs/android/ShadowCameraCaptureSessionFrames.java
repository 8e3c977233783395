// Stand-in for the camera device's frames under Robolectric, whose camera never produces one: after
// Robolectric's own setRepeatingRequest it posts one frame to each target surface of the request,
// which fires the frame listener of the SurfaceTexture behind it.
package stubs.android;

import android.graphics.Canvas;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;
import java.util.Collection;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false, minSdk = Build.VERSION_CODES.P)
public class ShadowCameraCaptureSessionFrames extends ShadowCameraCaptureSessionImpl {
    @Override
    @Implementation(minSdk = Build.VERSION_CODES.P)
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        int sequenceId = super.setRepeatingRequest(request, callback, handler);
        Collection<Surface> targets = ReflectionHelpers.callInstanceMethod(request, "getTargets");
        // A real repeating request keeps delivering frames until it is stopped, whereas here each
        // target gets only this one frame, posted during the call.
        for (Surface surface : targets) {
            Canvas canvas = surface.lockCanvas(null);
            surface.unlockCanvasAndPost(canvas);
        }
        return sequenceId;
    }
}
