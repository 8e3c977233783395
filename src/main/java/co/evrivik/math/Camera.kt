/*
 * Immutable camera pose: a position, a view direction, an up vector and an orbit flag and radius.
 * Each move, turn or setter returns a Camera rather than changing this one, and lookTo, withView
 * and withUp pass their result through orthoNormalized so view is unit length and up is
 * perpendicular to it. In orbit mode origin acts as the pivot and the eye sits orbitRadius behind
 * it along view. eye, right and viewMatrix are derived from these fields on first use.
 */
package co.evrivik.math

import co.evrivik.functional.flazy
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos

class Camera   private constructor(

    // 3D position of camera lens
    val origin: Vec3,

    // View direction camera is pointing towards
    val view: Vec3,

    // Up direction vector
    val up: Vec3,

    val orbit: Boolean,

    val orbitRadius: Float

) {

    companion object {

        /**
         * The length of viewDirection is taken as the default orbit radius before orthoNormalized
         * rescales view to unit length.
         */
        fun lookTo(
            origin: Vec3,
            viewDirection: Vec3,
            upDirection: Vec3,
            orbit: Boolean = false,
            orbitRadius: Float? = null
        ) =
            Camera(
                origin,
                viewDirection,
                upDirection,
                orbit,
                orbitRadius ?: viewDirection.length()
            ).orthoNormalized()


        /**
         * In orbit mode the target becomes origin. For example, lookFrom (0,0,5) and lookAt
         * (0,0,0) give view (0,0,-5) and radius 5, so eye = (0,0,0) - (0,0,-1)*5 = (0,0,5), which
         * is lookFrom again.
         */
        fun lookAt(lookFrom: Vec3, lookAt: Vec3, upDirection: Vec3, orbit: Boolean = false) =
            lookTo(if (orbit) lookAt else lookFrom, lookAt - lookFrom, upDirection, orbit)

    }

    val viewMatrix by flazy { Mat4.viewRH(eye, view, up) }

    /**
     * Because eye follows origin, moving an orbiting camera moves the pivot and the eye together.
     */
    val eye by flazy {
        if (orbit) origin - (view * orbitRadius) else origin
    }

    val right by flazy {
        view.cross(up)
    }

    /**
     * A view that cannot be normalized falls back to the x axis. Up becomes (view × up) × view,
     * which is perpendicular to view in the plane of view and the old up. Vec3.yAxis replaces that
     * cross product when it cannot be normalized.
     */
    fun orthoNormalized() = (view.normalized() ?: Vec3.xAxis).let { normalizedView ->
        Camera(
            origin,
            normalizedView,
            (normalizedView
                .cross(up)
                .normalized() ?: Vec3.yAxis)
                .cross(normalizedView),
            orbit,
            orbitRadius
        )
    }

    fun forward(speed: Float = 1.0f) = Camera(
        origin + (view * speed),
        view,
        up,
        orbit,
        orbitRadius
    )

    fun backward(speed: Float = 1.0f) = Camera(
        origin - (view * speed),
        view,
        up,
        orbit,
        orbitRadius
    )


    fun right(speed: Float = 1.0f) = Camera(
        origin + (right * speed),
        view,
        up,
        orbit,
        orbitRadius
    )

    fun left(speed: Float = 1.0f) = Camera(
        origin - (right * speed),
        view,
        up,
        orbit,
        orbitRadius
    )

    /**
     * upOverride moves along another axis, such as world vertical, while keeping the camera's up.
     * An override that cannot be normalized falls back to up.
     */
    fun up(speed: Float = 1.0f, upOverride: Vec3? = null) = Camera(
        origin + ((upOverride?.normalized() ?: up) * speed),
        view,
        up,
        orbit,
        orbitRadius
    )

    fun down(speed: Float = 1.0f, upOverride: Vec3? = null) = Camera(
        origin - ((upOverride?.normalized() ?: up) * speed),
        view,
        up,
        orbit,
        orbitRadius
    )

    fun lookTo(viewDirection: Vec3, verticalUp: Vec3? = null) = (viewDirection.normalized() ?: view).let { normalizedViewDirection ->

        when {

            verticalUp == null -> {

                with(normalizedViewDirection) {

                    Camera(
                        this@Camera.origin,
                        this,
                        dot(this@Camera.view).let { dot ->
                            // Rotate the up vector along with the view unless the directions are nearly parallel
                            if (abs(dot) <= 0.9f) {
                                // Up is turned by the same angle, acos(dot), about old view × new
                                // view. Past 0.9 in absolute value (within about 25.8 degrees of
                                // parallel or antiparallel) that axis is short, so up is kept and
                                // orthoNormalized repairs it.
                                mul(
                                    this@Camera.up,
                                    Quaternion.fromRotation(
                                        acos(dot),
                                        this@Camera.view.cross(this).normalized() ?: this@Camera.right
                                    )
                                )
                            } else this@Camera.up
                        },
                        orbit,
                        orbitRadius
                    ).orthoNormalized()

                }

            }

            else -> {

                val v0 = verticalUp.normalized() ?: Vec3.zAxis
                // v1 and v3 are the horizontal parts of the current and target views. Their angle
                // is the azimuth, positive when v1 × v3 points along v0.
                val v1 = view.cross(v0).normalized() ?: right
                val v2 = normalizedViewDirection.cross(v0)
                val v3 = v2.normalized() ?: normalizedViewDirection.cross(up).normalized() ?: right

                // Dot products are clamped so that rounding cannot push acos to NaN.
                with(acos(v3.dot(v1).coerceIn(-1.0f, 1.0f)).let { angle ->
                    angle * when {
                        v1.cross(v3).dot(v0) >= 0.0f -> 1.0f
                        else -> -1.0f
                    }
                }) {
                    // The zenith step is the current angle from v0 minus the target's. A null
                    // limit lets the exact target be reached.
                    rotate(this, acos(view.dot(v0).coerceIn(-1.0f, 1.0f)) - acos(normalizedViewDirection.dot(v0).coerceIn(-1.0f, 1.0f)), v0, null)
                }

            }

        }

    }

    fun lookAt(target: Vec3, verticalUp: Vec3? = null) = lookTo(target - origin, verticalUp)


    fun rotate(
        azimuth: Float,
        zenith: Float,
        verticalUp: Vec3 = Vec3.zAxis,
        zenithLimit: Float? = 0.01f
    ): Camera {

        // This local up is the vertical axis and shadows the property, so the camera's own up is
        // reached as this.up below.
        val up = verticalUp.normalized() ?: Vec3.zAxis

        // Keep the resulting zenith angle within the limit (given as a fraction of PI)
        val newZenith = if (zenithLimit != null) {
            val currentZenith = acos(up.dot(view))
            with((currentZenith - zenith).toDouble()) {
                when {
                    // Example with limit 0.01, current 0.1 rad and zenith 0.2: 0.1 - 0.2 is below
                    // 0.0314, so zenith becomes 0.0686 and view stops 0.0314 rad from vertical.
                    this < zenithLimit * PI -> currentZenith - zenithLimit * PI.toFloat()
                    this > (1.0f - zenithLimit) * PI -> currentZenith - (1.0f - zenithLimit) * PI.toFloat()
                    else -> zenith
                }
            }
        } else zenith

        val rotation = Quaternion.fromRotation(azimuth, up).mul(
            Quaternion.fromRotation(
                newZenith,
                view.cross(up).normalized() ?: this.right
            )
        )

        return Camera(
            origin,
            mul(view, rotation),
            mul(this.up, rotation),
            orbit,
            orbitRadius
        )

    }


    /**
     * Heading turns about up, so up needs no change for it. Up then follows the elevation and is
     * rolled about the elevated view by -bank.
     */
    fun rotate(heading: Float, elevation: Float, bank: Float): Camera {
        val headingQuat = Quaternion.fromRotation(heading, up)
        val newView = mul(view, headingQuat)
        val elevationQuat = Quaternion.fromRotation(elevation, newView.cross(up).normalized() ?: right)
        val elevatedView = mul(newView, elevationQuat)
        val newUp = mul(mul(up, elevationQuat), Quaternion.fromRotation(-bank, elevatedView))
        return Camera(
            origin,
            elevatedView,
            newUp,
            orbit,
            orbitRadius
        )

    }

    fun withOrigin(origin: Vec3) = Camera(
        origin,
        view,
        up,
        orbit,
        orbitRadius
    )

    fun withView(view: Vec3) = Camera(
        origin,
        view,
        up,
        orbit,
        orbitRadius
    ).orthoNormalized()

    /**
     * An up within about 0.8 degrees of view's line, or one that cannot be normalized (it is
     * compared as view itself), returns this camera unchanged.
     */
    fun withUp(up: Vec3) = when {
        abs((up.normalized() ?: view).dot(view)) <= 0.9999f -> Camera(
            origin,
            view,
            up,
            orbit,
            orbitRadius
        ).orthoNormalized()
        else -> this
    }


    /**
     * Only the flag changes. Since eye depends on it, toggling moves the view matrix without
     * moving origin.
     */
    fun withOrbit(orbit: Boolean) = Camera(
        origin,
        view,
        up,
        orbit,
        orbitRadius
    )

    fun withOrbitRadius(orbitRadius: Float) = Camera(
        origin,
        view,
        up,
        orbit,
        orbitRadius
    )


}
