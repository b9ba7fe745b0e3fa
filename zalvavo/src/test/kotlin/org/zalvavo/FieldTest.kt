/*
 * Checks the value fields, noise that blends with sample size, and rendering to rasters and
 * arrays. xField puts x, y and sampleSize in separate decimal places, so each expected number
 * shows which arguments a wrapper passed on.
 */
package org.zalvavo

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvavo.field.Field2D
import org.zalvavo.field.FieldRenderListener
import org.zalvavo.field.valuefields.CombineField2D
import org.zalvavo.field.valuefields.ConstField2D
import org.zalvavo.field.valuefields.DetailField2DBase
import org.zalvavo.field.valuefields.MapField2D
import org.zalvavo.field.valuefields.MixField2D
import org.zalvavo.field.valuefields.NoiseField2D
import org.zalvavo.field.valuefields.SampledField2D
import org.zalvavo.field.valuefields.sampling.FieldSampler
import org.zalvavo.geometry.double2.ImmutableDouble2
import org.zalvavo.geometry.rectangle.ImmutableRect
import org.zalvavo.interpolation.interpolators.PowInterpolator
import org.zalvavo.raster.Raster

class FieldTest {
    private val xField = object : Field2D {
        override fun get(x: Double, y: Double, sampleSize: Double) = x + 10 * y + 100 * sampleSize
    }

    @Test
    fun fieldsComputeTheirValues() {
        assertEquals(3.0, ConstField2D(3.0)(5.0, 6.0))
        // xField at (0.5, 1.0) is 10.5, and times the constant 2 that gives 21.
        assertEquals(21.0, CombineField2D(xField, ConstField2D(2.0)) { a, b -> a * b }.get(0.5, 1.0))
        assertEquals(13.0, MapField2D(xField, { it + 10 })[3.0, 0.0, 0.0])
        // Strength 0.5 × 2 − 0.45 = 0.55 blends from the raw 0 toward the mapped 10, giving 5.5.
        assertEquals(5.5, MapField2D(xField, { it + 10 }, ConstField2D(0.5), strengthScaling = 2.0, strengthOffset = -0.45)[0.0, 0.0, 0.0], 1e-9)
        // Unclamped strength 2 overshoots: the raw value is -6 and the mapped one 4, so -6 + 2 ×
        // (4 − (−6)) = 14.
        assertEquals(14.0, MapField2D(xField, { it + 10 }, ConstField2D(2.0), clampStrength = false)[-6.0, 0.0, 0.0], 1e-9)
        assertEquals(1.0 + 0.25 * 4.0, MixField2D(ConstField2D(1.0), ConstField2D(5.0), ConstField2D(0.5), interpolator = PowInterpolator(2.0)).get(0.0, 0.0), 1e-9)
        // Strength 3 returns the second value 5, so the mix strength is clamped to 1 here.
        assertEquals(5.0, MixField2D(ConstField2D(1.0), ConstField2D(5.0), ConstField2D(3.0)).get(0.0, 0.0), 1e-9)
        val sampler = object : FieldSampler {
            override fun sample(field: Field2D, x: Double, y: Double, sampleSize: Double, sampleSpread: Double) =
                field[x, y, sampleSize] + 1000 * sampleSpread
        }
        // xField gives 2 + 0 + 100 × 0.5 = 52, and the sampler adds 1000 × spread 2.0.
        assertEquals(2052.0, SampledField2D(xField, sampler, 2.0)[2.0, 0.0, 0.5])
        // Without an explicit spread the sampler receives 0.5, giving 52 + 500.
        assertEquals(552.0, SampledField2D(xField, sampler)[2.0, 0.0, 0.5])
        assertEquals(12.0, xField.get(ImmutableDouble2(2.0, 1.0)))
    }

    @Test
    fun noiseIsRepeatableAndBlendsToItsAverageWithDetail() {
        val noise = NoiseField2D(ImmutableDouble2(0.5, 0.5), amplitude = 2.0, resultOffset = 1.0, seed = 4)
        val values = (0 until 50).map { noise.get(it * 0.37, it * 0.11) }
        assertEquals(values, (0 until 50).map { NoiseField2D(ImmutableDouble2(0.5, 0.5), amplitude = 2.0, resultOffset = 1.0, seed = 4).get(it * 0.37, it * 0.11) })
        // Values stay within resultOffset ± amplitude, that is 1 ± 2.
        assertTrue(values.all { it in -1.0..3.0 })
        assertTrue(values.toSet().size > 40)
        noise.seed = 5
        assertNotEquals(values[3], noise.get(3 * 0.37, 3 * 0.11))

        val exact = noise.getExactValue(0.3, 0.2)
        assertEquals(exact, noise[0.3, 0.2, 0.1])
        // Sample size 4.0 returns the resultOffset 1.0 alone, 0.1 returns the exact value, and
        // 1.75 gives the mean of the two.
        assertEquals(1.0, noise[0.3, 0.2, 4.0])
        assertEquals((exact + 1.0) / 2, noise[0.3, 0.2, 1.75], 1e-9)
        assertEquals(0.25, DetailField2DBase.blurThresholdFactor)
        val wide = NoiseField2D(ImmutableDouble2(0.01, 0.01), seed = 42)
        assertTrue((0 until 10).map { wide[it * 60.0, 0.0, 60.0] }.toSet().size > 5)
    }

    @Test
    fun rendersToARasterWithProgressAndCancelling() {
        // With dataOffset 1, dataXStep 2 and dataYSkip 1, each row spans 3 × 2 + 1 = 7 floats, so
        // row 0 sits at indices 1, 3, 5 and row 1 at 8, 10, 12.
        val raster = Raster(3, 2, FloatArray(14), dataOffset = 1, dataXStep = 2, dataYSkip = 1)
        var completed = false
        val listener = object : FieldRenderListener {
            override fun onRenderProgress(field: Field2D, progress: Double) = true
            override fun onRenderComplete(field: Field2D) { completed = true }
        }
        val field = object : Field2D { override fun get(x: Double, y: Double, sampleSize: Double) = x + 10 * y }
        field.renderToRaster(raster, ImmutableRect(0.0, 0.0, 2.0, 1.0), listener)
        // Each pixel (x, y) holds the value at area point (x, y), so the 3 pixels across a width
        // of 2 sample both edges.
        assertEquals(listOf(0f, 1f, 2f, 10f, 11f, 12f), (0 until 2).flatMap { y -> (0 until 3).map { x -> raster.get(x, y) } })
        assertTrue(completed)

        val ticks = ArrayList<Double>()
        val slow = object : Field2D { override fun get(x: Double, y: Double, sampleSize: Double): Double { Thread.sleep(3); return y } }
        // Each sample sleeps 3 ms so that ticks at the 1 ms interval arrive during the render. The
        // listener cancels once progress reaches 0.5, so the last cell keeps its -1 and
        // onRenderComplete is never called.
        val target = FloatArray(4 * 5) { -1f }
        slow.renderToArray(target, 4, 5, renderListener = object : FieldRenderListener {
            override fun onRenderProgress(field: Field2D, progress: Double): Boolean { ticks.add(progress); return progress < 0.5 }
            override fun onRenderComplete(field: Field2D) = throw AssertionError("a cancelled render completed")
        }, progressTickIntervalMillis = 1)
        assertEquals(0.5, ticks.last())
        assertEquals(-1f, target.last())
    }
}
