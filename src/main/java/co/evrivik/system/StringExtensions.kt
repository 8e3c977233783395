/*
 * String helpers that left-pad an Int to a width, prefix each line of a text with its padded
 * index, and parse a hex color into a Col wrapped in Try.
 */
package co.evrivik.system

import co.evrivik.functional.Try
import co.evrivik.math.Col

/**
 * Pads only on the left and never truncates: 7.format(3) gives "007" and 1234.format(3) stays
 * "1234". A minus sign counts toward the length, so -5 with 3 digits gives "0-5".
 */
fun Int.format(digits: Int, padding: Char = '0'): String {
    val string = this.toString()
    return if (string.length < digits) padding.toString().repeat(digits - string.length) + string else string
}

/**
 * Numbering starts at 0, so "a\nb".numberedLines(2) gives "00: a\n01: b".
 */
fun String.numberedLines(digits: Int, padding: Char = '0'): String = this.lines()
        .mapIndexed { i, string -> "${i.format(digits, padding)}: $string" }
        .joinToString("\n")

fun String.hexColor(): Try<Col> {
    val color = this.trim().removePrefix("#")
    if (color.length != 6 && color.length != 8)
        return Try.error("Incorrect format of $this, the length must be 6 or 8 characters without spaces and leading \"#\"")

    // Each channel is read from two hex digits at a fixed position. With 6 digits alpha is 255, so
    // "#FF8000" gives Col(255, 128, 0, 255).
    val r = color.substring(0..1).toIntOrNull(16) ?: return Try.error("Failed to parse red channel from $this")
    val g = color.substring(2..3).toIntOrNull(16) ?: return Try.error("Failed to parse green channel from $this")
    val b = color.substring(4..5).toIntOrNull(16) ?: return Try.error("Failed to parse blue channel from $this")
    val a = if (color.length == 6) 255 else color.substring(6..7).toIntOrNull(16)
            ?: return Try.error("Failed to parse alpha channel from $this")

    return Try.success(Col(r, g, b, a))
}
