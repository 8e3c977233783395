/*
 * Builds flat square transform matrices of any order: each starts as an identity, then gets a 3x3
 * rotation block, a diagonal or a translation row written through a MatrixLayout call that maps
 * two coordinates and the order to an array index. The angle and two-vector forms of rot reduce to
 * the cosine, sine and axis form, while the quaternion form fills the block from the normalized
 * quaternion.
 */
package co.evrivik.math

import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

object TransformsAux {

    /** Identity matrix of given size, in layout-agnostic format. */
    fun eye(order: Int): FloatArray = FloatArray(order * order).apply {
        for (i in 0 until order) {
            // The diagonal index i*order+i is the same in row- and column-major storage, so no
            // layout is needed.
            this[i * order + i] = 1f
        }
    }

    /** Rotation around x-axis matrix of given size, in layout-agnostic format. */
    fun rotX(alpha: Float, order: Int, layout: MatrixLayout): FloatArray {
        return eye(order).apply {
            val c = cos(alpha)
            val s = sin(alpha)
            // Writes rows and columns 1 and 2, so order must be at least 3.
            this[layout(1, 1, order)] = c
            this[layout(2, 2, order)] = c
            this[layout(2, 1, order)] = -s
            this[layout(1, 2, order)] = s
        }
    }

    /** Rotation around y-axis matrix of given size, in layout-agnostic format. */
    fun rotY(alpha: Float, order: Int, layout: MatrixLayout): FloatArray {
        return eye(order).apply {
            val c = cos(alpha)
            val s = sin(alpha)
            this[layout(0, 0, order)] = c
            this[layout(2, 2, order)] = c
            this[layout(2, 0, order)] = s
            this[layout(0, 2, order)] = -s
        }
    }

    /** Rotation around z-axis matrix of given size, in layout-agnostic format. */
    fun rotZ(alpha: Float, order: Int, layout: MatrixLayout): FloatArray {
        return eye(order).apply {
            val c = cos(alpha)
            val s = sin(alpha)
            this[layout(0, 0, order)] = c
            this[layout(1, 1, order)] = c
            this[layout(1, 0, order)] = -s
            this[layout(0, 1, order)] = s
        }
    }

    fun rot(alpha: Float, axis: FloatArray, order: Int, layout: MatrixLayout): FloatArray {
        return rot(cos(alpha), sin(alpha), axis, order, layout)
    }

    /**
     * Expects a normalized 3-D vector as rotation axis. Returns layout-agnostic rotation matrix of
     * given size.
     */
    fun rot(c: Float, s: Float, axis: FloatArray, order: Int, layout: MatrixLayout): FloatArray {
        return eye(order).apply {
            // Destructuring reads three elements, so a shorter axis throws. With t = 1 - c, the z
            // axis (0,0,1), c = 0 and s = 1 give entries (0,1) = 1, (1,0) = -1, (2,2) = 1 and
            // zeros elsewhere in the block.
            val (x, y, z) = axis
            val t = 1 - c
            this[layout(0, 0, order)] = t * x * x + c
            this[layout(0, 1, order)] = t * x * y + z * s
            this[layout(0, 2, order)] = t * x * z - y * s

            this[layout(1, 0, order)] = t * x * y - z * s
            this[layout(1, 1, order)] = t * y * y + c
            this[layout(1, 2, order)] = t * y * z + x * s

            this[layout(2, 0, order)] = t * x * z + y * s
            this[layout(2, 1, order)] = t * y * z - x * s
            this[layout(2, 2, order)] = t * z * z + c
        }
    }

    /**
     * Normalizes two 3-D vectors and returns a layout-agnostic rotation matrix of given size.
     */
    fun rot(v1: Vec3, v2: Vec3, order: Int, layout: MatrixLayout): FloatArray {
        val a = (v1.normalized() ?: v1)
        val b = (v2.normalized() ?: v2)
        val axis = a cross b
        // For unit inputs the dot is the cosine and the cross length the sine of the angle between
        // them, which is never negative. If the cross product of parallel inputs stays zero, c = 1
        // leaves the identity.
        return rot(a.dot(b), axis.length(), (axis.normalized() ?: axis).elements, order, layout)
    }

    fun rot(quaternion: Quaternion, order: Int, layout: MatrixLayout): FloatArray {
        return eye(order).apply {
            // A quaternion that cannot be normalized is replaced by a default Quaternion.
            val q = quaternion.normalized() ?: Quaternion()
            val r = q.r
            val i = q.i
            val j = q.j
            val k = q.k
            this[layout(0, 0, order)] = 1 - 2 * (j * j + k * k)
            this[layout(1, 0, order)] = 2 * (i * j - r * k)
            this[layout(2, 0, order)] = 2 * (r * j + i * k)
            this[layout(0, 1, order)] = 2 * (i * j + r * k)
            this[layout(1, 1, order)] = 1 - 2 * (i * i + k * k)
            this[layout(2, 1, order)] = 2 * (k * j - i * r)
            this[layout(0, 2, order)] = 2 * (i * k - r * j)
            this[layout(1, 2, order)] = 2 * (k * j + i * r)
            this[layout(2, 2, order)] = 1 - 2 * (i * i + j * j)
        }
    }


    fun scale(vec: FloatArray, order: Int): FloatArray {
        return eye(order).apply {
            // A vector shorter than order leaves the remaining diagonal at 1, so order 4 with
            // three scales keeps the last entry 1.
            val m = min(order, vec.size)
            for (i in 0 until m) {
                this[i * order + i] = vec[i]
            }
        }
    }

    /** Returns a translation matrix of given size, in layout-agnostic format. */
    fun translate(vec: FloatArray, order: Int, layout: MatrixLayout): FloatArray {
        return eye(order).apply {
            val m = min(order, vec.size)
            for (i in 0 until m) {
                // Fills row order-1 as passed to layout; with order 4 and three values the corner
                // 1 stays, while a fourth value would overwrite it.
                this[layout(order - 1, i, order)] = vec[i]
            }
        }
    }
}
