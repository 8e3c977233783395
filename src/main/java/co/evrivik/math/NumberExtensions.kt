/*
 * Angle conversions and decimal rounding for Float values.
 */
package co.evrivik.math

import kotlin.math.PI
import kotlin.math.roundToInt

const val PIf = PI.toFloat();

val PIn = PI.toFloat();

val radianPerDegree = PIn / 180;
val degreePerRadian = 180 / PIn;

val Int.radians get() = this * radianPerDegree;

val Float.radians get() = this * radianPerDegree;

val Double.radians get() = toFloat() * radianPerDegree;

val Float.degrees get() = this * degreePerRadian;

val Double.degrees get() = toFloat() * degreePerRadian;

fun Float.roundToDecimals(decimals: Int): Float {
    val mult = (0 until decimals).fold(1) { acc, _ -> acc*10 };
    val int = (this * mult.toFloat()).roundToInt();
    // Integer division keeps the whole part and the remainder restores the fraction. 3.14159 to 2
    // decimals gives 314, then 3 + 14/100 = 3.14.
    return int / mult + (int % mult) / mult.toFloat();
}
