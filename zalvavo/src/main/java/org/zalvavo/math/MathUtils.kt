@file:JvmName("MathUtils")

package org.zalvavo.math

fun min(a: Int, b: Int): Int = if (a <= b) a else b
fun min(a: Double, b: Double): Double = kotlin.math.min(a, b)
fun max(a: Int, b: Int): Int = if (a >= b) a else b
fun max(a: Double, b: Double): Double = kotlin.math.max(a, b)

/**
 * Rounds down to the next whole number, also for negative values: -0.5 gives -1.
 */
fun fastFloor(value: Double): Int {
    val i = value.toInt()
    return if (value < i) i - 1 else i
}

/**
 * Rounds to the closest whole number, halves upward.
 */
fun round(value: Double): Int = kotlin.math.floor(value + 0.5).toInt()

/**
 * Maps [value] from the range [sourceStart]..[sourceEnd] to [targetStart]..[targetEnd], without
 * clamping.
 */
fun map(value: Double, sourceStart: Double, sourceEnd: Double, targetStart: Double, targetEnd: Double): Double =
    mix(relPos(value, sourceStart, sourceEnd), targetStart, targetEnd)

/**
 * As [map], but a value before [sourceStart] gives [targetStart] when [clampStart] is set, and one
 * past [sourceEnd] gives [targetEnd] when [clampEnd] is set.
 */
fun map(value: Double, sourceStart: Double, sourceEnd: Double, targetStart: Double, targetEnd: Double,
        clampStart: Boolean, clampEnd: Boolean): Double {
    var t = relPos(value, sourceStart, sourceEnd)
    if (clampStart && t < 0.0) t = 0.0
    if (clampEnd && t > 1.0) t = 1.0
    return mix(t, targetStart, targetEnd)
}

/**
 * Where [value] lies between [start] (0) and [end] (1).
 */
fun relPos(value: Double, start: Double, end: Double): Double = (value - start) / (end - start)
fun relPos(value: Int, start: Int, end: Int): Double = relPos(value.toDouble(), start.toDouble(), end.toDouble())

fun mix(x: Double, start: Double, end: Double): Double = start + (end - start) * x
fun mix(x: Float, start: Float, end: Float): Float = start + (end - start) * x

fun clamp0To1(value: Double): Double = value.clampToRange(0.0, 1.0)
@JvmName("clamp0To1Extension")
fun Double.clamp0To1(): Double = clamp0To1(this)

fun Double.clampToRange(min: Double, max: Double): Double = if (this < min) min else if (this > max) max else this
fun <T : Comparable<T>> clampTo(value: T, min: T, max: T): T = if (value < min) min else if (value > max) max else value

fun squared(value: Double): Double = value * value
val Double.squared: Double get() = this * this

fun distanceSquared(x1: Double, y1: Double, x2: Double, y2: Double): Double = squared(x2 - x1) + squared(y2 - y1)

fun average(a: Double, b: Double): Double = (a + b) * 0.5
