/*
 * Stores a feature's position, size, optional type and seed in mutable properties, defaulting to
 * size 1 and no type.
 */
package org.zalvavo.field.featurefields

import org.zalvavo.field.Feature
import org.zalvavo.symbol.Symbol

data class SimpleFeature(override var posX: Double = 0.0,
                         override var posY: Double = 0.0,
                         override var size: Double = 1.0,
                         override var type: Symbol? = null,
                         override var seed: Long = 0) : Feature {
	/**
	 * The data class copy gives a new instance, so later writes to this one leave the returned
	 * copy unchanged.
	 */
	override fun createCopy(): Feature = copy()
}
