package org.zalvavo.field.featurefields.placementstrategies

import org.zalvavo.geometry.double2.MutableDouble2
import org.zalvavo.geometry.int2.Int2
import org.zalvavo.geometry.rectangle.Rect
import org.zalvavo.random.RandomSequence

/**
 * Places feature [featureIndex] (1 to [featureCount]) of a grid cell, writing its position into
 * [posOut]. [random] is seeded for the cell.
 */
interface PlacementStrategy {
    fun placeFeature(random: RandomSequence, cell: Int2, cellArea: Rect, featureIndex: Int, featureCount: Int, posOut: MutableDouble2)
}
