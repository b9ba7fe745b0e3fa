/*
 * Blends two fields at each point. It samples both at the same position and sample size, turns the
 * mixing field's value into a weight, and passes that weight to the interpolator to combine them.
 */
package org.zalvavo.field.valuefields

import org.zalvavo.field.Field2D
import org.zalvavo.interpolation.Interpolator
import org.zalvavo.interpolation.interpolators.LinearInterpolator
import org.zalvavo.math.clamp0To1

class MixField2D(
        var fieldA:Field2D,
        var fieldB:Field2D,
        var mixingField:Field2D = ConstField2D(1.0),
        var mixScaling:Double = 1.0,
        var mixOffset:Double = 0.0,
        var clamp:Boolean = true,
        var interpolator: Interpolator = LinearInterpolator()
):Field2D{

    override fun get(x: Double, y: Double, sampleSize: Double): Double {
        val a = fieldA[x, y, sampleSize]
        val b = fieldB[x, y, sampleSize]
        // The raw mix value is scaled and then offset before any clamping, so 0.4 * 2.0 + 0.1
        // gives 0.9.
        var mixValue = mixingField[x, y, sampleSize] * mixScaling + mixOffset
        if(clamp) mixValue = mixValue.clamp0To1()
        return interpolator.interpolate(mixValue,a,b)
    }
}
