/*
 * Pairs a located item with its squared distance, taking the square root only on request.
 */
package org.zalvavo.collections.space

import kotlin.math.sqrt

data class LocationDistance<T>(var located:T, var distanceSquared:Double) {
    /**
     * For example, a distanceSquared of 25.0 gives 5.0.
     */
    fun calculateDistance(): Double = sqrt(distanceSquared)
}
