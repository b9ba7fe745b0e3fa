package org.demotweaker

import java.util.SortedMap
import java.util.TreeMap
import kotlin.math.floor
import org.zalvavo.interpolation.Interpolator
import org.zalvavo.interpolation.interpolators.LinearInterpolator

/**
 * A value of the timeline: [values] gives it by step number, [default] stands before its first one.
 */
class Variable(val name: String, val default: Float, val values: SortedMap<Int, Float> = TreeMap()) {

    /**
     * How the value runs from one step's value to the next step's.
     */
    var interpolator: Interpolator = LinearInterpolator()

    /**
     * The value at [step]: at a whole step the latest value given at or before it, between two
     * steps the interpolation between their values.
     */
    fun valueAt(step: Double): Float {
        val wholeStep = floor(step)
        val start = valueAtWholeStep(wholeStep.toInt())
        val end = valueAtWholeStep(wholeStep.toInt() + 1)
        return interpolator.interpolate(step - wholeStep, start.toDouble(), end.toDouble()).toFloat()
    }

    private fun valueAtWholeStep(step: Int): Float {
        val given = values.headMap(step + 1)
        return if (given.isEmpty()) default else given.getValue(given.lastKey())
    }
}
