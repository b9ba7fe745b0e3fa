package org.zalvavo.interpolation.interpolators

import kotlin.math.pow
import org.zalvavo.interpolation.Interpolator

public class PowInterpolator(public val exponent: Double) : Interpolator {
    /**
     * Large exponents stay near 0 until the value nears 1.
     */
    override fun interpolate(value: Double): Double = value.pow(exponent)
}
