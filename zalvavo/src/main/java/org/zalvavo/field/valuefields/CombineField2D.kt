/*
 * Samples both fields at one point and sample size, then merges the two values with the supplied
 * operator.
 */
package org.zalvavo.field.valuefields

import org.zalvavo.field.Field2D

class CombineField2D(
    var fieldA: Field2D,
    var fieldB: Field2D,
    var operator: (x: Double, y: Double) -> Double
): Field2D
{
    override fun get(x: Double, y: Double, sampleSize:Double): Double
    {
        val a = fieldA[x, y, sampleSize]
        val b = fieldB[x, y, sampleSize]
        // Field A's value is always the operator's first argument.
        return operator(a, b)
    }
}
