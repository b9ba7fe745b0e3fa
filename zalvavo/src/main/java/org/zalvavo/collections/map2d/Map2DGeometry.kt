package org.zalvavo.collections.map2d

import org.zalvavo.geometry.double2.Double2
import org.zalvavo.geometry.int2.Int2
import org.zalvavo.geometry.int2.MutableInt2

/**
 * Converts world positions to cell positions of a [Map2D].
 */
interface Map2DGeometry {
    /**
     * The default argument builds a new MutableInt2 on every call; pass one in to reuse it.
     */
    fun getMapPosAtWorldPos(worldPos: Double2, mapPosOut: MutableInt2 = MutableInt2()): Int2
}
