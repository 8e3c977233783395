/*
 * Supplies easing curves and interpolator factories for keyframe animation, plus a helper that
 * turns segment durations into running key times. Each factory returns a function of the fraction
 * t, the two endpoint values and the neighbouring keys; only the spline one reads those keys.
 */
@file:JvmName("AnimatorKt")

package co.evrivik.math

import kotlin.math.PI
import kotlin.math.cos

val linearTransition: (Float) -> Float = { it }
/**
 * Eases in and out: t=0 gives 0, t=0.5 gives 0.5, and t=1 gives 1.
 */
val cosineTransition: (Float) -> Float = { 0.5f - 0.5f * cos(PI.toFloat() * it) }

fun <T> Iterable<Animator.Key<T>>.cumulative(): List<Animator.Key<T>> {
    val iterator = iterator()
    if (!iterator.hasNext()) return emptyList()

    var previous = iterator.next()
    return mutableListOf<Animator.Key<T>>(previous).also { result ->
        while (iterator.hasNext()) {
            val next = iterator.next()
            // Keeps a running sum of times, so durations 1, 2, 3 become 1, 3, 6, while values are
            // kept as they are.
            previous = Animator.Key(previous.time + next.time, next.value)
            result.add(previous)
        }
    }
}

fun <T : Vec<T>> vectorLerp(
    transition: (Float) -> Float = linearTransition
): (t: Float, p1: T, p2: T, k1: Animator.Key<T>?, k2: Animator.Key<T>?) -> T {
    return { t, p1, p2, _, _ ->
        val fraction = transition(t)
        p1 * (1 - fraction) + p2 * fraction
    }
}

fun quaternionLerp(
    transition: (Float) -> Float = linearTransition
): (t: Float, p1: Quaternion, p2: Quaternion, k1: Animator.Key<Quaternion>?, k2: Animator.Key<Quaternion>?) -> Quaternion {
    // If normalizing yields null, a default Quaternion() is returned.
    return { t, p1, p2, _, _ ->
        val fraction = transition(t)
        (p1 * (1 - fraction) + p2 * fraction).normalized() ?: Quaternion()
    }
}

fun quaternionSlerp(): (t: Float, p1: Quaternion, p2: Quaternion, k1: Animator.Key<Quaternion>?, k2: Animator.Key<Quaternion>?) -> Quaternion {
    return { t, p1, p2, _, _ ->
        p1.slerp(p2, t)
    }
}

fun quaternionSpline(): (t: Float, p1: Quaternion, p2: Quaternion, k1: Animator.Key<Quaternion>?, k2: Animator.Key<Quaternion>?) -> Quaternion {
    // A missing neighbour key falls back to the nearer endpoint value.
    return { t, p1, p2, k1, k2 ->
        p1.spline(k1?.value ?: p1, p2, k2?.value ?: p2, t)
    }
}
