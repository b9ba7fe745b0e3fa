/*
 * Builds lazy expression trees over doubles: each operator, map or combine wraps its operands in a
 * new node rather than computing a number. Reading value re-evaluates the whole tree from its
 * leaves, so changing a VaryingValue leaf changes every expression built on it.
 */
package org.zalvavo.varying

interface Varying {
    val value:Double

    operator fun plus(other:Varying) = VaryingOp(this, other, { a, b ->
        a + b
    })

    operator fun minus(other:Varying) = VaryingOp(this, other, { a, b ->
        a - b
    })

    operator fun times(other:Varying) = VaryingOp(this, other, { a, b ->
        a * b
    })

    operator fun div(other:Varying) = VaryingOp(this, other, { a, b ->
        a / b
    })

    /**
     * A Double operand becomes a fixed leaf, so x + 2.0 yields x.value + 2.0 on each read.
     */
    operator fun plus(other:Double) = this.plus(VaryingValue(other))
    operator fun minus(other:Double) = this.minus(VaryingValue(other))
    operator fun times(other:Double) = this.times(VaryingValue(other))
    operator fun div(other:Double) = this.div(VaryingValue(other))

    fun map(operation:(Double) -> Double):Varying = VaryingFun(this, operation)

    fun combine(other:Varying, operation:(Double, Double) -> Double):Varying = VaryingOp(this, other, operation)
}

/**
 * These let a Double stand on the left, e.g. 1.0 - x reads 1.0 - x.value.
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
