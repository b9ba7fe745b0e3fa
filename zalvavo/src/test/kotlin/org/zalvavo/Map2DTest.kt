/*
 * Checks a 2D grid map: cell reads and writes by coordinates or Int2, strict and lenient lookups,
 * bulk recalculation, resizing that keeps cells at a source offset, and lookup by world position
 * through a cell size and an origin.
 */
package org.zalvavo

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.zalvavo.collections.map2d.GridGeometry
import org.zalvavo.collections.map2d.Map2D
import org.zalvavo.geometry.double2.ImmutableDouble2
import org.zalvavo.geometry.int2.ImmutableInt2

class Map2DTest {
    private fun Map2D<Int>.rows() = (0 until sizeY).map { y -> (0 until sizeX).map { x -> get(x, y) } }

    @Test
    fun readsWritesAndCalculatesCells() {
        val map = Map2D(3, 2, { x, y, _ -> x + 10 * y })
        assertEquals(listOf(listOf(0, 1, 2), listOf(10, 11, 12)), map.rows())
        map[1, 1] = 5
        map[ImmutableInt2(0, 0)] = 7
        assertEquals(5, map[ImmutableInt2(1, 1)])
        assertEquals(7, map.getOrNull(0, 0))
        assertNull(map.getOrNull(3, 0))
        assertEquals(-1, map.getOrDefault(0, 2, -1))
        // Coordinates outside the map call the lambda instead: 42 + (−1) + 1 + 0 = 42.
        assertEquals(42, map.getOrCalculate(-1, 0) { x, y -> 42 + x + 1 + y })
        map.calculate { it * 2 }
        assertEquals(listOf(listOf(14, 2, 4), listOf(20, 10, 24)), map.rows())
        // Row 0 was 14, 2, 4, so adding x gives 14, 3, 6.
        map.calculateWithCoordinates { x, _, previous -> previous + x }
        assertEquals(listOf(14, 3, 6), map.rows()[0])
        map.fill { x, y -> x * y }
        assertEquals(listOf(listOf(0, 0, 0), listOf(0, 1, 2)), map.rows())
        map.clear { 9 }
        assertEquals(List(2) { List(3) { 9 } }, map.rows())
        assertEquals(6, map.dataSize)
        assertThrows<IllegalArgumentException> { map[3, 0] }
    }

    @Test
    fun resizesFromASourceOffset() {
        val map = Map2D(1, 1, { _, _, _ -> 0 })
        map[0, 0] = 5
        // Offset −1, −1 moves the old cell (0, 0) to (1, 1), and every other cell comes from the
        // lambda as 100 + x + 10 × y.
        map.resize(3, 3, -1, -1) { x, y -> x + 10 * y + 100 }
        assertEquals(listOf(listOf(100, 101, 102), listOf(110, 5, 112), listOf(120, 121, 122)), map.rows())
        // Offset 1, 1 keeps the old cells (1, 1) and (2, 1), which hold 5 and 112.
        map.resize(2, 1, 1, 1)
        assertEquals(listOf(listOf(5, 112)), map.rows())
        map.sizeY = 2
        assertEquals(listOf(listOf(5, 112), listOf(0, 0)), map.rows())
        map.sizeX = 1
        assertEquals(listOf(listOf(5), listOf(0)), map.rows())
        assertThrows<IllegalArgumentException> { map.sizeX = 0 }
    }

    @Test
    fun findsCellsAtWorldPositions() {
        // Cells are 2 wide with origin (1, 1), so (3.5, 5.0) maps to ((3.5 − 1) / 2, (5 − 1) / 2),
        // truncated to cell (1, 2), which holds 21.
        val map = Map2D(4, 4, { x, y, _ -> x + 10 * y }, GridGeometry(ImmutableDouble2(2.0, 2.0), ImmutableDouble2(1.0, 1.0)))
        assertEquals(21, map.getAtPos(ImmutableDouble2(3.5, 5.0)))
        // For (0.5, 1.0), x gives (0.5 − 1) / 2, which is below 0 and so outside the map.
        assertNull(map.getAtPosOrNull(ImmutableDouble2(0.5, 1.0)))
        map.setAtPos(ImmutableDouble2(7.9, 8.9), -1)
        assertEquals(-1, map[3, 3])
        assertThrows<IllegalArgumentException> { map.getAtPos(ImmutableDouble2(20.0, 1.0)) }
    }
}
