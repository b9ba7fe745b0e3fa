@file:JvmName("VaryingKt")

package org.zalvavo.varying

/**
 * The Double becomes a fixed left operand, so 2.0 - v reads 2.0 minus v's current value.
 */
operator fun Double.plus(other: Varying) = VaryingOp(VaryingValue(this), other, { a, b ->
    a + b
})

operator fun Double.minus(other: Varying) = VaryingOp(VaryingValue(this), other, { a, b ->
    a - b
})

operator fun Double.times(other: Varying) = VaryingOp(VaryingValue(this), other, { a, b ->
    a * b
})

operator fun Double.div(other: Varying) = VaryingOp(VaryingValue(this), other, { a, b ->
    a / b
})

fun Double.toVarying() = VaryingValue(this)
