/*
 * Checks that placement noise visits a repeatable set of points in an area, each with an index and
 * a position, thinned by a density factor times a density field and shaped by a structure value.
 * leftHalfDense makes the field 1.0 left of x = 5 and 0.25 right of it, so the point counts of the
 * two halves can be compared.
 */
package org.zalvavo

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvavo.field.Field2D
import org.zalvavo.field.valuefields.ConstField2D
import org.zalvavo.geometry.rectangle.ImmutableRect
import org.zalvavo.geometry.rectangle.Rect
import org.zalvavo.noise.PlacementNoise

class PlacementNoiseTest {
    private val leftHalfDense = object : Field2D {
        override fun get(x: Double, y: Double, sampleSize: Double) = if (x < 5) 1.0 else 0.25
    }
    private val noise = PlacementNoise(seed = 7, samplingTileSize = 1.0, pointsPerTile = 6, densityField = leftHalfDense, noiseStructureField = ConstField2D(1.0))

    private fun points(area: Rect, density: Double, structure: Double = 1.0) =
        ArrayList<Triple<Long, Double, Double>>().also { found -> noise.visitPoints(area, density, structure) { i, x, y -> found.add(Triple(i, x, y)) } }

    @Test
    fun visitsRepeatablePointsInTheArea() {
        val area = ImmutableRect(0.5, 0.5, 9.0, 9.0)
        val points = points(area, 3.0)
        assertEquals(points, points(area, 3.0))
        // Indices stay within 0..5 because there are six points per tile.
        assertTrue(points.all { (i, x, y) -> i in 0L..5L && x in 0.5..9.5 && y in 0.5..9.5 })
        // Overlapping areas agree on the points they share.
        val part = points(ImmutableRect(2.0, 2.0, 3.0, 3.0), 3.0)
        assertEquals(points.filter { (_, x, y) -> x in 2.0..5.0 && y in 2.0..5.0 }, part)

        val sparse = points(area, 1.0).size
        assertTrue(sparse < points.size)
        // Expected: 6 candidates per unit, kept with density x field / 6.
        assertEquals(4.5 * 9 * 1.0 + 4.5 * 9 * 0.25, sparse.toDouble(), 15.0)
        assertTrue(points.count { it.second < 5 } > 2 * points.count { it.second >= 5 })

        var visits = 0
        // The call returns false once the visitor stops on its third call.
        assertFalse(noise.visitPoints(area, 3.0, 1.0) { _, _, _ -> visits++; visits < 3 })
        assertEquals(3, visits)
        // An empty area visits nothing and returns true.
        assertTrue(noise.visitPoints(ImmutableRect(0.0, 0.0, 1.0, 1.0, empty = true), 3.0, 1.0) { _, _, _ -> false })
    }

    @Test
    fun structureKeepsTheBlueNoiseSpots() {
        // Shifts points into tile-local coordinates and rounds them to units of 1e-9, so that
        // spots from different tiles can be compared despite floating-point offsets.
        fun spots(tileX: Int, tileY: Int, structure: Double) =
            points(ImmutableRect(tileX.toDouble(), tileY.toDouble(), 0.999, 0.999), 6.0, structure)
                .map { (i, x, y) -> Triple(i, Math.round((x - tileX) * 1e9), Math.round((y - tileY) * 1e9)) }
        assertEquals(6, spots(1, 1, 1.0).size)
        // At structure 1 every tile holds the same six spots; at 0 or 0.5 the layout differs.
        assertEquals(spots(1, 1, 1.0), spots(3, 2, 1.0))
        assertNotEquals(spots(1, 1, 0.0), spots(3, 2, 0.0))
        assertNotEquals(spots(1, 1, 1.0), spots(1, 1, 0.5))
    }
}
