package org.zalvavo.field.valuefields.sampling

import org.zalvavo.field.Field2D

/**
 * Samples [field] around (x, y), spreading the samples over [sampleSpread].
 */
interface FieldSampler {
    fun sample(field: Field2D, x: Double, y: Double, sampleSize: Double, sampleSpread: Double): Double
}
