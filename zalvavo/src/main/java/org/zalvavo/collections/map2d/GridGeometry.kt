/*
 * Converts a world position into integer cell coordinates of a Map2D grid by passing the cell size
 * and offset to Double2.floorDiv.
 */
package org.zalvavo.collections.map2d

import org.zalvavo.geometry.double2.Double2
import org.zalvavo.geometry.double2.ImmutableDouble2
import org.zalvavo.geometry.int2.Int2
import org.zalvavo.geometry.int2.MutableInt2

class GridGeometry(var mapCellSize: Double2 = ImmutableDouble2(1.0,1.0), var mapOffset: Double2 = ImmutableDouble2(0.0,0.0)): Map2DGeometry {
    override fun getMapPosAtWorldPos(worldPos: Double2, mapPosOut: MutableInt2): Int2 {
        worldPos.floorDiv(mapCellSize, mapOffset, mapPosOut)
        // Returns the caller's own mapPosOut object, so an output object that is reused is
        // overwritten on every call.
        return mapPosOut
    }
}
