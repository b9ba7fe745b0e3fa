/*
 * Checks that a seeded blue-noise tile returns a fixed, repeatable set of points in the unit
 * square, and that these points sit farther apart than uniform random points drawn from the same
 * seed. allPoints collects a tile's points by visiting its point space over the unit rectangle.
 * minSpacing gives the smallest squared distance between any two points for the spacing
 * comparison.
 */
package org.zalvavo

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvavo.collections.space.Location2D
import org.zalvavo.geometry.rectangle.ImmutableRect
import org.zalvavo.math.distanceSquared
import org.zalvavo.noise.BlueNoiseTile2D
import org.zalvavo.random.XoroShiro

class BlueNoiseTest {
    private fun BlueNoiseTile2D.allPoints() =
        ArrayList<Location2D>().also { found -> points.visitObjects(ImmutableRect(0.0, 0.0, 1.0, 1.0)) { found.add(it) } }

    /**
     * The nested search is quadratic and needs at least two points, because the inner minOf throws
     * on an empty list.
     */
    private fun minSpacing(points: List<Pair<Double, Double>>) = points.indices.minOf { i ->
        points.indices.filter { it != i }.minOf { j -> distanceSquared(points[i].first, points[i].second, points[j].first, points[j].second) }
    }

    @Test
    fun spreadsPointsApart() {
        val tile = BlueNoiseTile2D(10, seed = 3, quality = 3.0)
        val points = tile.allPoints().map { it.x to it.y }
        assertEquals(10, points.size)
        assertTrue(points.all { (x, y) -> x in 0.0..1.0 && y in 0.0..1.0 })
        assertEquals(points.toSet(), BlueNoiseTile2D(10, seed = 3, quality = 3.0).allPoints().map { it.x to it.y }.toSet())

        val random = XoroShiro(3)
        val whiteNoise = List(10) { random.nextDouble() to random.nextDouble() }
        assertTrue(minSpacing(points) > 2 * minSpacing(whiteNoise))
        assertEquals(0.0, tile.squaredDistanceToClosestPoint(points[4].first, points[4].second))

        val wrapped = BlueNoiseTile2D(5, seed = 4, quality = 3.0, wrapTile = tile)
        assertEquals(5, wrapped.allPoints().size)
    }
}
