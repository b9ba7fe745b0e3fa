/*
 * Eases from 0 to 1 along half a cosine wave, slow at both ends and fastest at the midpoint.
 */
package org.zalvavo.interpolation.interpolators

import org.zalvavo.interpolation.Interpolator
import kotlin.math.PI
import kotlin.math.cos

public class CosineInterpolator : Interpolator {
    public companion object {
        public val IN_OUT: CosineInterpolator = CosineInterpolator()
    }

    /**
     * For example, 0 gives 0, 0.5 gives 0.5 and 1 gives 1.
     */
    override fun interpolate(value: Double): Double = 0.5 - 0.5 * cos(value * PI)
}
