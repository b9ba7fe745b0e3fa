package org.zalvavo.geometry.double2

import org.zalvavo.geometry.int2.MutableInt2
import org.zalvavo.math.fastFloor

interface Double2 {
    val x: Double
    val y: Double

    /**
     * Writes into [out] the index of the cell of size [cellSize] that holds this position, with the
     * cells starting at [offset], and returns [out].
     */
    fun floorDiv(cellSize: Double2, offset: Double2, out: MutableInt2): MutableInt2 =
        out.set(fastFloor((x - offset.x) / cellSize.x), fastFloor((y - offset.y) / cellSize.y))
}
