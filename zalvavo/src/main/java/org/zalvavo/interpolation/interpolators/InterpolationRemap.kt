/*
 * Reshapes an interpolator's curve by using only one half of it, scaled back up to 0..1, or by
 * swapping its halves. Each mode lands on 0..1 only if the curve passes 0.5 at t = 0.5.
 */
package org.zalvavo.interpolation.interpolators

import org.zalvavo.interpolation.Interpolator

@Deprecated("This is not so useful, especially as it assumes the midpoint value is 0.5")
public enum class InterpolationRemap {
    IN, OUT, IN_OUT, OUT_IN;

    /**
     * The mode picks the formula, and the interpolator is only sampled, never stored.
     */
    public fun interpolate(t: Double, interpolator: Interpolator): Double = when(this){
        IN -> interpolator.interpolate(t * 0.5) * 2.0 //0..1 -> 0..0.5 -> 0..1
        OUT -> interpolator.interpolate(t * 0.5 + 0.5) * 2.0 - 1.0 //0..1 -> 0.5..1 -> 1..2 -> 0..1
        // Returns the curve unchanged.
        IN_OUT -> interpolator.interpolate(t)
        // OUT in the first half and IN in the second, each at half height: 0..0.5 -> 0.5..1 -> 0..0.5
        // and 0.5..1 -> 0..0.5 -> 0.5..1.
        OUT_IN -> if(t < 0.5) interpolator.interpolate(t + 0.5) - 0.5 else interpolator.interpolate(t - 0.5) + 0.5
    }
}
