package org.zalvavo.field.valuefields

import org.zalvavo.field.Field2D
import org.zalvavo.math.map

abstract class DetailField2DBase:Field2D
{
    companion object
    {
        // This is shared by every instance and subclass; 0.25 starts blending once sampleSize is
        // within 25% of detailSize.
        var blurThresholdFactor = 0.25;
    }

    /**
     * Returns the current value of the field, without averaging
     */
    override fun get(x: Double, y: Double): Double = getExactValue(x, y)

    /**
     * Evaluates the value at the location and detail size, but models the field as having less detail if the sample size is big
     */
    override fun get(x: Double, y: Double, sampleSize:Double): Double
    {
        // A sample larger than the features gives the average value.
        val detailSize = detailSize(x, y)

        //Not enough detail
        if(sampleSize >= detailSize)
        {
            return getAverageValue(x, y)
        }

        //Transition from full detail value to sampled value if the sample size approaches detail size
        val value = getExactValue(x, y)
        // Example: detailSize 4 gives threshold 3, so a sampleSize of 3 to 4 mixes the exact and
        // average values.
        val smallMixThreshold = detailSize*(1.0-blurThresholdFactor)
        return if(sampleSize>smallMixThreshold)
        {
            map(
                sampleSize, smallMixThreshold, detailSize,
                value, getAverageValue(x, y),
                true, false
            )
        }
        else
        {
            // The features are well above the sample size, so the exact value is used unchanged.
            value
        }
    }


    /**
     * Returns the exact value at the given point
     */
    abstract fun getExactValue(x:Double, y:Double):Double


    /**
     * Returns the size of features we expect at a given location
     */
    abstract fun detailSize(x: Double = 0.0, y: Double = 0.0):Double


    /**
     * Returns the average value a location with lower than expected detail levels would produce.
     * This could be a mean value for a noise function, or a single color for a texture
     */
    abstract fun getAverageValue(x: Double = 0.0, y: Double = 0.0):Double
}
