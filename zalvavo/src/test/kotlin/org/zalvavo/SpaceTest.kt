/*
 * Checks a hierarchical 2D space of located objects: adding, visiting by area and size range,
 * following changes to position, size and owning space, removal, and nearest-neighbour search with
 * count, size, distance and filter limits. A Location2D given a space at construction joins it,
 * which is why size counts the two constructed objects plus far.
 */
package org.zalvavo

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.zalvavo.collections.space.HierarchicalSpace2D
import org.zalvavo.collections.space.Location2D
import org.zalvavo.geometry.rectangle.ImmutableRect

class SpaceTest {
    private val space = HierarchicalSpace2D<Location2D>(defaultGridSize = 4.0)

    private fun visit(x: Double, y: Double, w: Double, h: Double, minSize: Double = 0.0, maxSize: Double = Double.POSITIVE_INFINITY): Set<Location2D> {
        val found = HashSet<Location2D>()
        space.visitObjects(ImmutableRect(x, y, w, h), minSize, maxSize) { found.add(it) }
        return found
    }

    @Test
    fun holdsMovesResizesAndRemovesObjects() {
        val small = Location2D(1.0, 1.0, 0.5, space)
        val big = Location2D(10.0, 10.0, 6.0, space)
        val far = Location2D(-30.0, 5.0, 1.0)
        space.add(far)
        assertEquals(3, space.size)
        assertEquals(setOf(small, big), visit(0.0, 0.0, 8.0, 8.0))
        // minSize keeps big, with size 6, and maxSize keeps small, with size 0.5.
        assertEquals(setOf(big), visit(0.0, 0.0, 8.0, 8.0, minSize = 2.0))
        assertEquals(setOf(small), visit(0.0, 0.0, 8.0, 8.0, maxSize = 2.0))
        var calls = 0
        // The visitor returns false on its first call, which stops the whole visit.
        space.visitObjects(ImmutableRect(-40.0, -40.0, 80.0, 80.0), 0.0, Double.POSITIVE_INFINITY) { calls++; false }
        assertEquals(1, calls)

        // Assigning x moves small out of the queried square and near x = 50.
        small.x = 50.0
        assertEquals(setOf(big), visit(0.0, 0.0, 8.0, 8.0))
        assertEquals(setOf(small), visit(49.0, 0.0, 2.0, 2.0))
        small.boundingSize = 20.0
        assertEquals(setOf(small), visit(49.0, 0.0, 2.0, 2.0, minSize = 10.0))

        assertTrue(space.remove(big))
        // A second remove of the same object returns false.
        assertFalse(space.remove(big))
        assertEquals(emptySet<Location2D>(), visit(9.0, 9.0, 2.0, 2.0))
        assertEquals(2, space.size)

        // The Located2D updates move an object between cells, levels and spaces.
        small.updatePosition(1.0, 1.0)
        assertEquals(setOf(small), visit(0.0, 0.0, 2.0, 2.0))
        small.updateBoundingSize(0.5)
        assertEquals(setOf(small), visit(0.0, 0.0, 2.0, 2.0, maxSize = 1.0))
        val other = HierarchicalSpace2D<Location2D>(defaultGridSize = 4.0)
        small.updateSpace(other, 30.0, 30.0)
        assertEquals(listOf(1, 1), listOf(space.size, other.size))
    }

    /**
     * The timeout fails the test if a search does not end.
     */
    @Test
    @Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    fun findsTheClosestWithinDistanceAndSizeLimits() {
        // The points lie every 3 units along y = 0, with size 1.0 at even indices and 1.5 at odd
        // ones.
        val points = (0 until 10).map { Location2D(it * 3.0, 0.0, if (it % 2 == 0) 1.0 else 1.5, space) }
        // From (4, 0.5) the squared distances are 1.25 to x 3, 4.25 to x 6 and 16.25 to x 0, which
        // sets the order.
        val closest = space.findNClosest(4.0, 0.5, 3)
        assertEquals(listOf(points[1], points[2], points[0]), closest.map { it.located })
        assertEquals(1.25, closest[0].distanceSquared, 1e-9)

        assertEquals(listOf(points[1], points[3]),
            space.findNClosest(4.0, 0.0, 2, minSize = 1.2).map { it.located })
        // Asking for 20 returns only the five points of size at least 1.2.
        assertEquals(listOf(points[1], points[3], points[5], points[7], points[9]),
            space.findNClosest(4.0, 0.0, 20, minSize = 1.2).map { it.located })
        // minDistance 7 excludes x 3, 6, 0 and 9, which are 1, 2, 4 and 5 away, leaving x 12 and
        // 15.
        assertEquals(listOf(points[4], points[5]),
            space.findNClosest(4.0, 0.0, 2, minDistance = 7.0).map { it.located })
        // maxDistance 2 still includes x 6, which is exactly 2 away.
        assertEquals(setOf(points[1], points[2]),
            space.findNClosest(4.0, 0.0, 5, maxDistance = 2.0).map { it.located }.toSet())
        assertEquals(listOf(points[4]),
            space.findNClosest(4.0, 0.0, 5, objectFilter = { it === points[4] }).map { it.located })

        assertEquals(1.0, space.distanceToClosest(4.0, 0.0)!!, 1e-9)
        // (6.5, 0) is 0.5 from x 6, which squared is 0.25.
        assertEquals(0.25, space.distanceToClosestSquared(6.5, 0.0)!!, 1e-9)
        assertNull(HierarchicalSpace2D<Location2D>().distanceToClosest(0.0, 0.0))

        val unit = HierarchicalSpace2D<Location2D>()
        val lone = Location2D(0.5, 0.5, 0.5, unit)
        assertTrue(unit.findNClosest(0.0, 0.0, 2, minDistance = 2.5).isEmpty())
        unit.remove(lone)
        Location2D(1.99, 1.99, 1.0, unit)
        val nearQ = Location2D(-2.01, 0.01, 1.0, unit)
        // (−2.01, 0.01) is 2.02 away, nearer than (1.99, 1.99) at about 2.80, and it is found
        // although it lies on the other side of the origin.
        assertEquals(listOf(nearQ), unit.findNClosest(0.01, 0.01, 1).map { it.located })
        assertEquals(2.02, unit.distanceToClosest(0.01, 0.01)!!, 1e-9)
    }
}
