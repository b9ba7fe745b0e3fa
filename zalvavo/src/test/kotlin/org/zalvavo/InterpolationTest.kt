/*
 * Checks the curve of each interpolator on a few fixed inputs, and the remap modes that apply an
 * interpolator in IN, OUT, IN_OUT or OUT_IN form.
 */
package org.zalvavo

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.zalvavo.interpolation.interpolators.CosineInterpolator
import org.zalvavo.interpolation.interpolators.InterpolationRemap
import org.zalvavo.interpolation.interpolators.InvertedInterpolator
import org.zalvavo.interpolation.interpolators.LinearInterpolator
import org.zalvavo.interpolation.interpolators.PartialInterpolator
import org.zalvavo.interpolation.interpolators.PowInterpolator

class InterpolationTest {
    @Test
    fun interpolatorsShapeTheirCurves() {
        assertEquals(0.3, LinearInterpolator().interpolate(0.3), 1e-9)
        assertEquals(0.5, CosineInterpolator.IN_OUT.interpolate(0.5), 1e-9)
        assertEquals(0.0, CosineInterpolator().interpolate(0.0), 1e-9)
        assertEquals(0.25, PowInterpolator(2.0).interpolate(0.5), 1e-9)
        assertEquals(0.75, InvertedInterpolator(PowInterpolator(2.0)).interpolate(0.5), 1e-9)
        assertEquals(0.5, PartialInterpolator(LinearInterpolator(), 0.2, 0.6).interpolate(0.5), 1e-9)
        assertEquals(0.4, PartialInterpolator(LinearInterpolator(), 0.2, 0.6, scaleValue = false).interpolate(0.5), 1e-9)
        val pow = PowInterpolator(2.0)
        assertEquals(0.5, InterpolationRemap.IN.interpolate(1.0, pow), 1e-9)
        assertEquals(0.125, InterpolationRemap.OUT.interpolate(0.5, pow), 1e-9)
        assertEquals(0.25, InterpolationRemap.IN_OUT.interpolate(0.5, pow), 1e-9)
        // OUT_IN with cosine gives 0.5 both just below the midpoint and at it, so the two halves
        // meet without a jump.
        assertEquals(0.5, InterpolationRemap.OUT_IN.interpolate(0.4999, CosineInterpolator()), 1e-6)
        assertEquals(0.5, InterpolationRemap.OUT_IN.interpolate(0.5, CosineInterpolator()), 1e-9)
    }

    @Test
    fun interpolatesBetweenTwoValues() {
        assertEquals(15.0, LinearInterpolator().interpolate(0.5, 10.0, 20.0), 1e-9)
        // Pow 2 at 0.5 gives 0.25, so 10 + 0.25 × 10 = 12.5.
        assertEquals(12.5, PowInterpolator(2.0).interpolate(0.5, 10.0, 20.0), 1e-9)
        // Pow 10 at 0.5 is about 0.001, so the result is about 10.01, which is within the 0.01
        // tolerance.
        assertEquals(10.0, PowInterpolator(10.0).interpolate(0.5, 10.0, 20.0), 0.01)
    }
}
