package org.zalvavo.collections.space

import org.zalvavo.geometry.rectangle.Rect

/**
 * Interface for objects that contain data in 2D space.
 * Defines all necessary functions.
 * Space2D is notified that an item moved using the given functions.
 */
interface Space2D<T : Located2D> {
    fun add(located: T)
    /**
     * Takes Located2D rather than T so it can be called through an out-projected Space2D, as
     * Location2D does.
     */
    fun remove(located: Located2D):Boolean
    /**
     * Called after the object already holds its new coordinates; oldX and oldY are its previous
     * position.
     */
    fun onMoved(located: Located2D, oldX:Double, oldY:Double)
    fun onBoundingSizeChanged(located: Located2D, oldSize:Double)

    fun visitObjects(
        area:Rect,
        minSize: Double = 0.0,
        maxSize: Double = Double.POSITIVE_INFINITY,
        visitor:(located: T) -> Boolean
    )

    /** Finds n objects closest to given position.
     * Allows to limit distance and size. */
    fun findNClosest(
        x: Double, y: Double, maxNum:Int,
        out:MutableList<LocationDistance<T>> = ArrayList(maxNum),
        minDistance: Double = 0.0,
        maxDistance: Double = Double.POSITIVE_INFINITY,
        minSize: Double = 0.0,
        maxSize: Double = Double.POSITIVE_INFINITY,
        objectFilter: ((located: T) -> Boolean)? = null
    ): List<LocationDistance<T>>

    /**
     * Returns null when findNClosest finds nothing, for example in an empty space.
     */
    fun distanceToClosest(x: Double, y: Double): Double? {
        return findNClosest(x, y, 1).firstOrNull()?.calculateDistance()
    }
    /**
     * Same lookup as distanceToClosest, but skips the square root.
     */
    fun distanceToClosestSquared(x: Double, y: Double): Double? {
        return findNClosest(x, y, 1).firstOrNull()?.distanceSquared
    }
}
