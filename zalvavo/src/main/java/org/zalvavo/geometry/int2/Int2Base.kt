/*
 * Gives Int2 implementations value equality on x and y, a matching hash and "(x, y)" text.
 */
package org.zalvavo.geometry.int2

abstract class Int2Base: Int2 {
    override fun equals(other: Any?): Boolean{
        if (this === other) return true
        if (other !is Int2) return false
        if (x != other.x) return false
        if (y != other.y) return false
        return true
    }
    override fun hashCode(): Int{
        var result = 0
        // For example, (2, 3) hashes to 1009*2+3 = 2021, and the Int arithmetic wraps on overflow.
        result = 1009 * result + x
        result = 1009 * result + y
        return result
    }
    override fun toString(): String{
        return "($x, $y)"
    }
}
