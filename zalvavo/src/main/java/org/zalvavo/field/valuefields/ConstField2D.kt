/*
 * Returns the stored value everywhere, ignoring position and sample size.
 */
package org.zalvavo.field.valuefields

import org.zalvavo.field.Field2D

class ConstField2D(
    var value:Double = 0.0
): Field2D
{
    override fun get(x: Double, y: Double, sampleSize:Double): Double = value
}
