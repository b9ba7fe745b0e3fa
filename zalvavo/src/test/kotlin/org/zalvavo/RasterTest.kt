/*
 * Checks rasters with dense and strided layouts, their element-wise arithmetic and bilinear
 * sampling, and multi-channel rasters that store channels either interleaved per cell or as
 * separate rasters.
 */
package org.zalvavo

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.zalvavo.raster.Raster
import org.zalvavo.raster.multi.CompositeMultiRaster
import org.zalvavo.raster.multi.InterleavedMultiRaster
import org.zalvavo.symbol.Symbol

class RasterTest {
    private fun Raster.values() = (0 until sizeY).flatMap { y -> (0 until sizeX).map { x -> get(x, y) } }

    @Test
    fun rasterArithmeticOverAnyLayout() {
        val dense = Raster(2, 2)
        dense.fill { x, y -> x + 10f * y }
        // Each row takes 2 × 2 + 1 = 5 floats after the offset of 1, so the cells sit at indices
        // 1, 3, 6 and 8.
        val strided = Raster(2, 2, FloatArray(11), dataOffset = 1, dataXStep = 2, dataYSkip = 1)
        strided.copyFrom(dense)
        assertEquals(listOf(0f, 1f, 10f, 11f), strided.values())
        assertEquals(listOf(0f, 0f, 0f, 1f, 0f, 0f, 10f, 0f, 11f, 0f, 0f), strided.data.toList())

        // v × 2 + 1 turns 0, 1, 10, 11 into 1, 3, 21, 23.
        strided.multiplyAdd(2f, 1f)
        assertEquals(listOf(1f, 3f, 21f, 23f), strided.values())
        // Subtracting 2 × dense leaves 1 in every cell.
        strided.add(dense, otherScale = -2f)
        assertEquals(listOf(1f, 1f, 1f, 1f), strided.values())
        // The expected values fit (1 + originalOffset 1) × dense + offset 0.5.
        strided.multiply(dense, originalOffset = 1f, offset = 0.5f)
        assertEquals(listOf(0.5f, 2.5f, 20.5f, 22.5f), strided.values())
        // For example, 20.5 − 10 + 0 + 1 = 11.5.
        strided.combine(dense) { x, y, a, b -> a - b + x + y }
        assertEquals(listOf(0.5f, 2.5f, 11.5f, 13.5f), strided.values())
        strided.calculate { it * 2 }
        strided.add(1f)
        strided.multiply(0.5f)
        strided.calculateWithCoordinates { x, _, v -> v - x }
        // The result is (v × 2 + 1) × 0.5 − x; for example, 13.5 gives 14 − 1 = 13.
        assertEquals(listOf(1f, 2f, 12f, 13f), strided.values())
        // The copy holds dense's values, which the changes to strided left untouched.
        assertEquals(listOf(0f, 1f, 10f, 11f), Raster(dense).values())

        dense.set(1, 1, 20f)
        // Sampling between the four cells 0, 1, 10, 20 averages them to 7.75; (1.0, 0.5) lies
        // between 1 and 20, giving 10.5.
        assertEquals(7.75f, dense.sampleValue(0.5, 0.5))
        assertEquals(20f, dense.sampleValue(1.0, 1.0))
        assertEquals(10.5f, dense.sampleValue(1.0, 0.5))
        // 1.1 lies past the last cell's coordinate 1, so sampling throws.
        assertThrows<IllegalArgumentException> { dense.sampleValue(1.1, 0.0) }
        assertThrows<IllegalArgumentException> { dense.get(2, 0) }
        assertThrows<IllegalArgumentException> { dense.add(Raster(3, 2)) }
        assertThrows<IllegalArgumentException> { Raster(2, 2, FloatArray(3)) }
    }

    private val red = Symbol["red"]
    private val green = Symbol["green"]
    private val blue = Symbol["blue"]

    @Test
    fun multiRastersHoldChannels() {
        val interleaved = InterleavedMultiRaster(2, 2, red, green)
        interleaved.set(1, 0, green, 5f)
        interleaved.setValues(0, 1, floatArrayOf(1f, 2f))
        // Channels of one cell are adjacent: cell (1, 0) holds 0, 5 and cell (0, 1) holds 1, 2.
        assertEquals(listOf(0f, 0f, 0f, 5f, 1f, 2f, 0f, 0f), interleaved.data.toList())
        assertEquals(5f, interleaved.getChannel(green).get(1, 0))
        assertEquals(mapOf(red to 1f, green to 2f), interleaved.getValuesAsMap(0, 1))
        assertEquals(1, interleaved.getChannelIndex(green))
        assertEquals(red, interleaved.getChannelId(0))
        assertThrows<IllegalArgumentException> { interleaved.getChannelIndex(blue) }
        assertThrows<IllegalArgumentException> { interleaved.get(2, 0, 0) }

        val composite = CompositeMultiRaster(2, 2, listOf(red, green))
        composite.addChannel(blue)
        composite.setValuesAsMap(1, 1, mapOf(red to 3f, blue to 4f))
        assertArrayEquals(floatArrayOf(3f, 0f, 4f), composite.getValues(1, 1))
        assertEquals(4f, composite.getChannel(2).get(1, 1))
        // The lambda edits the cell's values array in place, so green becomes 3 + 4 + x 1 = 8.
        composite.calculate { x, _, values -> values[1] = values[0] + values[2] + x; 0f }
        assertEquals(8f, composite.get(1, 1, green))

        // Both arrays are written back: composite red takes interleaved green (0, 5, 2, 0), and
        // interleaved red becomes −1.
        composite.combine(interleaved) { _, _, mine, other -> mine[0] = other[1]; other[0] = -1f; 0f }
        assertEquals(listOf(0f, 5f, 2f, 0f), composite.getChannel(red).let { r -> (0 until 2).flatMap { y -> (0 until 2).map { x -> r.get(x, y) } } })
        assertEquals(-1f, interleaved.get(1, 1, red))
        interleaved.combine(composite) { _, _, mine, other -> mine[1] = other[2]; 0f }
        assertEquals(4f, interleaved.get(1, 1, green))
        interleaved.calculate { _, _, values -> values[0] = 7f; 0f }
        assertEquals(7f, interleaved.get(0, 0, 0))

        // Removing green shifts blue down to index 1.
        composite.removeChannel(green)
        assertEquals(listOf(red, blue), composite.channelIds)
        assertEquals(mapOf(red to 0, blue to 1), composite.channelIndexes)
    }
}
