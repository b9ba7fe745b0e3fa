package org.zalvavo.geometry.grid

import org.zalvavo.math.fastFloor

/**
 * A grid of equal cells, with cell (0, 0) starting at the origin.
 */
class RectangularGrid(var cellSizeX: Double = 1.0, var cellSizeY: Double = 1.0) {
    fun getCellXFromPos(x: Double): Int = fastFloor(x / cellSizeX)
    fun getCellYFromPos(y: Double): Int = fastFloor(y / cellSizeY)

    fun getCellXPosFromCell(cellX: Int): Double = cellX * cellSizeX
    fun getCellYPosFromCell(cellY: Int): Double = cellY * cellSizeY
}
