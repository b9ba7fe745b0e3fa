/*
 * Wraps another interpolator and returns one minus its output, so a rise becomes a fall.
 */
package org.zalvavo.interpolation.interpolators

import org.zalvavo.interpolation.Interpolator

public class InvertedInterpolator(public val original: Interpolator) : Interpolator {
    override fun interpolate(value: Double): Double = 1.0 - original.interpolate(value)
}
