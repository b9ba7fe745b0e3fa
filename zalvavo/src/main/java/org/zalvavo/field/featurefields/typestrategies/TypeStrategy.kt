package org.zalvavo.field.featurefields.typestrategies

import org.zalvavo.random.RandomSequence
import org.zalvavo.symbol.Symbol

/**
 * Chooses the type of a feature placed at (x, y) with the given size.
 */
interface TypeStrategy {
    fun determineType(random: RandomSequence, x: Double, y: Double, size: Double): Symbol?
}
