package org.zalvavo.geometry.rectangle

import org.zalvavo.math.clampToRange
import org.zalvavo.math.distanceSquared

/**
 * An axis-aligned rectangle from (x, y) to (x + w, y + h). An empty rectangle holds no point.
 */
interface Rect {
    val x: Double
    val y: Double
    val w: Double
    val h: Double
    val empty: Boolean

    val minX: Double get() = x
    val maxX: Double get() = x + w
    val minY: Double get() = y
    val maxY: Double get() = y + h

    val centerX: Double get() = getMappedX(0.5)
    val centerY: Double get() = getMappedY(0.5)

    /**
     * The x coordinate at [relativeX] of the width: 0 gives minX and 1 gives maxX.
     */
    fun getMappedX(relativeX: Double): Double = x + w * relativeX
    fun getMappedY(relativeY: Double): Double = y + h * relativeY

    /**
     * True when the circle touches or overlaps this rectangle.
     */
    fun intersectsCircle(centerX: Double, centerY: Double, radius: Double): Boolean =
        !empty && distanceSquared(centerX, centerY, centerX.clampToRange(minX, maxX), centerY.clampToRange(minY, maxY)) <= radius * radius

    /**
     * [listener] is called with [listenerData] after each change of this rectangle.
     */
    fun <T> addListener(listener: RectListener<T>, listenerData: T)
    fun <T> removeListener(listener: RectListener<T>)
}
