/*
 * Supplies seeded noise to DetailField2DBase as a detail size, an average value and an exact
 * value. Positions are scaled and offset before the noise is sampled. The result is multiplied by
 * amplitude and shifted by resultOffset.
 */
package org.zalvavo.field.valuefields

import org.zalvavo.geometry.double2.Double2
import org.zalvavo.geometry.double2.MutableDouble2
import org.zalvavo.math.max
import org.zalvavo.noise.OpenSimplexNoise
import org.zalvavo.random.RandomSequence

class NoiseField2D(
        var posScale:Double2 = MutableDouble2(1.0,1.0),
        var posOffset:Double2 = MutableDouble2(),
        var amplitude:Double = 1.0,
        var resultOffset:Double = 0.0,
        seed:Long = RandomSequence.default.nextLong()
) : DetailField2DBase() {

    private var noise = OpenSimplexNoise(seed)
    var seed:Long = seed
        set(value){
            // The noise generator is rebuilt only when the seed actually changes, so assigning the
            // same seed again costs nothing.
            if(field != value){
                field = value
                noise = OpenSimplexNoise(value)
            }
        }

    /**
     * The detail size uses the larger scale, so with posScale (2, 4) it is 1 / 4 = 0.25.
     */
    override fun detailSize(x: Double, y: Double): Double = 1.0 / max(posScale.x, posScale.y)

    override fun getAverageValue(x: Double, y: Double): Double = resultOffset

    override fun getExactValue(x: Double, y: Double): Double =
            noise.noise(x * posScale.x + posOffset.x, y * posScale.y + posOffset.y) * amplitude + resultOffset

}
