/*
 * Plays only the slice of another curve between start and end, mapping input 0..1 onto that slice.
 */
package org.zalvavo.interpolation.interpolators

import org.zalvavo.interpolation.Interpolator
import org.zalvavo.math.map

public class PartialInterpolator(public val original: Interpolator, public val start: Double = 0.0, public val end: Double = 1.0, public val scaleValue: Boolean = true) : Interpolator {
    override fun interpolate(value: Double): Double {
        // The slice's outputs are stretched back to 0..1. With a linear curve, start 0.25 and end
        // 0.75, input 0 maps to 0.25, its output 0.25 then maps to 0.
        if(scaleValue) {
            return map(
                original.interpolate(map(value, 0.0, 1.0, this.start, this.end)),
                original.interpolate(this.start),
                original.interpolate(this.end),
                0.0, 1.0
            )
        } else {
            // Without scaling, the raw slice value is returned, for example 0.25 at input 0 in the
            // case above.
            return original.interpolate(map(value, 0.0, 1.0, this.start, this.end))
        }
    }
}
