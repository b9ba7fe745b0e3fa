/*
 * Identity curve: output equals input, giving constant speed. IN_OUT is one shared instance.
 */
package org.zalvavo.interpolation.interpolators

import org.zalvavo.interpolation.Interpolator

public class LinearInterpolator : Interpolator {
    public companion object {
        public val IN_OUT: LinearInterpolator = LinearInterpolator()
    }

    override fun interpolate(value: Double): Double = value
}
