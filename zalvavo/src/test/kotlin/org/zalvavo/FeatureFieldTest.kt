/*
 * Checks the two feature fields: a fixed list of features, and a field that places features per
 * grid cell from a density field. Both are queried through visitor callbacks that filter by area,
 * minimum size and type set, and they stop once the visitor returns false. The visitArea helpers
 * collect what was visited. Placement and typing in the density field are replaced by
 * deterministic strategies, so positions and types can be asserted exactly.
 */
package org.zalvavo

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvavo.field.Feature
import org.zalvavo.field.featurefields.ConstantFeatureField
import org.zalvavo.field.featurefields.DensityFeatureField2D
import org.zalvavo.field.featurefields.SimpleFeature
import org.zalvavo.field.featurefields.placementstrategies.PlacementStrategy
import org.zalvavo.field.featurefields.typestrategies.TypeStrategy
import org.zalvavo.field.valuefields.ConstField2D
import org.zalvavo.geometry.double2.MutableDouble2
import org.zalvavo.geometry.grid.RectangularGrid
import org.zalvavo.geometry.int2.Int2
import org.zalvavo.geometry.rectangle.ImmutableRect
import org.zalvavo.geometry.rectangle.Rect
import org.zalvavo.random.RandomSequence
import org.zalvavo.symbol.Symbol

class FeatureFieldTest {
    private val tree = Symbol["tree"]
    private val rock = Symbol["rock"]

    private fun ConstantFeatureField.visitArea(area: Rect, minSize: Double = 0.0, types: Set<Symbol>? = null) =
        ArrayList<Feature>().also { found -> visitFeaturesIntersectingArea(area, minSize, types) { found.add(it) } }

    @Test
    fun constantFieldVisitsMatchingFeatures() {
        val a = SimpleFeature(0.0, 0.0, 2.0, tree)
        val b = SimpleFeature(5.0, 0.0, 1.0, rock)
        val c = SimpleFeature(5.2, 0.1, 0.2, tree)
        val field = ConstantFeatureField(a, b, c)
        assertEquals(listOf(a, b, c), field.visitArea(ImmutableRect(0.5, -1.0, 5.0, 2.0)))
        // Starting the area at x 3.0 leaves out a, and minSize 0.5 drops c with its size of 0.2,
        // leaving only b.
        assertEquals(listOf(b), field.visitArea(ImmutableRect(3.0, -1.0, 5.0, 2.0), minSize = 0.5))
        // The type set keeps c alone, since b is a rock.
        assertEquals(listOf(c), field.visitArea(ImmutableRect(3.0, -1.0, 5.0, 2.0), types = setOf(tree)))
        assertEquals(emptyList<Feature>(), field.visitArea(ImmutableRect(3.0, -1.0, 5.0, 2.0, empty = true)))

        val atPoint = ArrayList<Feature>()
        assertTrue(field.visitFeaturesIntersectingPoint(0.9, 0.0) { atPoint.add(it) })
        assertEquals(listOf(a), atPoint)
        var visits = 0
        // The visitor returns false on its first call, which ends the visit and makes the call
        // return false; ArrayList.add returns true, so the collecting visitors never stop early.
        assertFalse(field.visitFeaturesIntersectingArea(ImmutableRect(-10.0, -10.0, 20.0, 20.0)) { visits++; false })
        assertEquals(1, visits)
    }

    /** Puts feature i of n at the i-th n-th of the cell's diagonal. */
    private val diagonal = object : PlacementStrategy {
        // The test below expects this placement to land on the centres of the 2-unit cells, (-1,
        // 1) and (1, 1).
        override fun placeFeature(random: RandomSequence, cell: Int2, cellArea: Rect, featureIndex: Int, featureCount: Int, posOut: MutableDouble2) {
            posOut.x = cellArea.getMappedX(featureIndex / (featureCount + 1.0))
            posOut.y = cellArea.getMappedY(featureIndex / (featureCount + 1.0))
        }
    }
    private val byPosition = object : TypeStrategy {
        // Types depend only on the sign of x, so the left cell yields a rock and the right one a
        // tree.
        override fun determineType(random: RandomSequence, x: Double, y: Double, size: Double) = if (x < 0) rock else tree
    }

    private fun DensityFeatureField2D.visitArea(area: Rect, minSize: Double = 0.0, types: Set<Symbol>? = null, unique: Boolean = true) =
        ArrayList<Feature>().also { found -> visitFeaturesIntersectingArea(area, minSize, types, unique) { found.add(it) } }

    @Test
    fun densityFieldPlacesFeaturesPerCell() {
        val field = DensityFeatureField2D(ConstField2D(1.0), ConstField2D(0.4), byPosition, RectangularGrid(2.0, 2.0),
            placementStrategy = diagonal, seed = 9)
        val features = field.visitArea(ImmutableRect(-2.0, 0.0, 4.0, 2.0))
        assertEquals(listOf(-1.0 to 1.0, 1.0 to 1.0), features.map { it.posX to it.posY })
        assertEquals(listOf(rock, tree), features.map { it.type })
        assertEquals(listOf(0.4, 0.4), features.map { it.size })
        assertEquals(features.map { it.seed }, field.visitArea(ImmutableRect(-2.0, 0.0, 4.0, 2.0)).map { it.seed })
        assertEquals(listOf(tree), field.visitArea(ImmutableRect(-2.0, 0.0, 4.0, 2.0), types = setOf(tree)).map { it.type })
        // The constant size 0.4 falls below minSize 0.5, so nothing is visited.
        assertEquals(emptyList<Feature>(), field.visitArea(ImmutableRect(-2.0, 0.0, 4.0, 2.0), minSize = 0.5))
        // A feature centred in a cell left of the area but reaching into it is still found.
        val wide = DensityFeatureField2D(ConstField2D(1.0), ConstField2D(3.0), maxFeatureSize = 4.0, placementStrategy = diagonal)
        // The area is the single point (0.2, 0.5), and the wanted feature lies 0.7 to its left
        // with size 3.
        assertTrue(wide.visitArea(ImmutableRect(0.2, 0.5, 0.0, 0.0)).any { it.posX == -0.5 && it.posY == 0.5 })

        field.densityField = ConstField2D(2.5)
        field.featureSizeField = ConstField2D(5.0)
        val counts = (0 until 40).map { cell -> field.visitArea(ImmutableRect(cell * 2.0 + 0.1, 0.1, 1.8, 1.8)).size }
        // Over 40 cells a density of 2.5 gives 2 or 3 features per cell and never another count.
        assertEquals(setOf(2, 3), counts.toSet())
        // With unique false every visited feature is the same reused object, so a caller that
        // keeps one must copy it, as createCopy does below; its size reads 1.0 here even though
        // the size field gives 5.0.
        val shared = field.visitArea(ImmutableRect(0.1, 0.1, 1.8, 1.8), unique = false)
        assertTrue(shared.all { it === shared[0] })
        assertEquals(1.0, shared[0].size)
        val copy = shared[0].createCopy()
        assertNotSame(shared[0], copy)
        assertEquals(shared[0], copy)

        var visits = 0
        assertFalse(field.visitFeaturesIntersectingPoint(1.0, 1.0) { visits++; false })
        assertEquals(1, visits)
    }
}
