/*
 * Combines both operands' current values with op on every read of value.
 */
package org.zalvavo.varying

class VaryingOp(val a:Varying, val b:Varying, val op:(Double, Double) -> Double): Varying {
    override val value:Double
        get() = op(a.value, b.value)
}
