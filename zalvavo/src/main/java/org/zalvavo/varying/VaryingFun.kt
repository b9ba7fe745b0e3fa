/*
 * Applies op to v's current value afresh on every read, caching nothing.
 */
package org.zalvavo.varying

class VaryingFun(val v:Varying, val op:(Double) -> Double): Varying {
    override val value:Double
        get() = op(v.value)
}
