/*
 * Returns the fixed type, possibly null, ignoring random, position and size; reassigning type
 * affects later calls.
 */
package org.zalvavo.field.featurefields.typestrategies

import org.zalvavo.random.RandomSequence
import org.zalvavo.symbol.Symbol

/**
 * Gives every feature the same [type].
 */
class ConstantTypeStrategy(var type: Symbol?) : TypeStrategy {
    override fun determineType(random: RandomSequence, x: Double, y: Double, size: Double): Symbol? = type
}
