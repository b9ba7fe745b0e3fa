/*
 * Wraps a source field with a sampler. The spread falls back to the query's sample size whenever
 * sampleSpread is null.
 */
package org.zalvavo.field.valuefields

import org.zalvavo.field.Field2D
import org.zalvavo.field.valuefields.sampling.FieldSampler

class SampledField2D(
        var source: Field2D,
        var sampler: FieldSampler,
        var sampleSpread:Double? = null
): Field2D{

    override fun get(x: Double, y: Double, sampleSize: Double): Double {
        return sampler.sample(source, x, y, sampleSize, sampleSpread ?: sampleSize)
    }
}
