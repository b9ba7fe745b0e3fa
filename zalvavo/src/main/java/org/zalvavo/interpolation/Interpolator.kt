package org.zalvavo.interpolation

public interface Interpolator {
    /**
     * Maps the relative position [value], usually 0 to 1, to the interpolated amount.
     */
    public fun interpolate(value: Double): Double

    /**
     * Interpolates from [start] at t = 0 to [end] at t = 1.
     */
    public fun interpolate(t: Double, start: Double, end: Double): Double = start + (end - start) * interpolate(t)
}
