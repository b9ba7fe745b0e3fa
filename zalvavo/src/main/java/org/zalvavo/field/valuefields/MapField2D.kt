/*
 * Samples a source field, passes the value through a mapper, then interpolates between raw and
 * mapped values. The weight comes from a strength field sampled at the same point and sample size,
 * then scaled, offset and optionally clamped.
 */
package org.zalvavo.field.valuefields

import org.zalvavo.field.Field2D
import org.zalvavo.interpolation.Interpolator
import org.zalvavo.interpolation.interpolators.LinearInterpolator
import org.zalvavo.math.clamp0To1

class MapField2D (
    var sourceField: Field2D,
    var mapper: (value: Double) -> Double,
    var mapperStrength: Field2D = ConstField2D(1.0),
    var strengthScaling:Double = 1.0,
    var strengthOffset:Double = 0.0,
    var clampStrength:Boolean = true,
    var strengthInterpolator: Interpolator = LinearInterpolator()
): Field2D
{
    override fun get(x: Double, y: Double, sampleSize:Double): Double
    {
        val sourceValue = sourceField[x, y, sampleSize]
        val mappedValue = mapper(sourceValue)

        // Example: strength 0.8, scaling 2 and offset -0.5 give 1.1 before clamping.
        var strengthValue = mapperStrength[x, y, sampleSize] * strengthScaling + strengthOffset
        if(clampStrength)
            strengthValue = clamp0To1(strengthValue)

        return strengthInterpolator.interpolate(strengthValue, sourceValue, mappedValue)
    }

}
