/*
 * Spins a camera around an axis at a constant rate and returns a new controls object on each tick.
 */
package co.evrivik.math

class OrbitCameraControls private constructor(val camera: Camera, private val timeToRotate: Float, private val rotationalAxis: Vec3) {

    fun tick(delta: Float): OrbitCameraControls {
        // One full turn takes timeToRotate units of delta. With timeToRotate 10 and delta 0.5, a
        // tick turns π/10, and zero disables rotation.
        return OrbitCameraControls(
            if (timeToRotate == 0f) camera else camera.rotate(delta * 2 * PIn / timeToRotate, 0f, rotationalAxis),
            timeToRotate,
            rotationalAxis
        );
    }

    companion object {
        fun from(basePosition: Vec3, targetPosition: Vec3, timeToRotate: Float, rotationalAxis: Vec3 = Vec3.zAxis): OrbitCameraControls {
            return OrbitCameraControls(
                Camera.lookAt(basePosition, targetPosition, rotationalAxis, true),
                timeToRotate,
                rotationalAxis
            );
        }
    }
}
