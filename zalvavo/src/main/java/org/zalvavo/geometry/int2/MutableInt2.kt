/*
 * Holds an integer pair that each operation changes in place and then returns as this, so calls
 * can chain. Because equality and hashing come from Int2Base, they follow the current values.
 */
package org.zalvavo.geometry.int2

import org.zalvavo.geometry.double2.Double2
import org.zalvavo.math.round

class MutableInt2(override var x: Int = 0, override var y: Int = 0): Int2Base() {
    constructor(other: Int2): this(other.x, other.y)

    fun zero(): MutableInt2{
        set(0, 0)
        return this
    }
    fun set(other: Int2): MutableInt2 {
        set(other.x, other.y)
        return this
    }
    fun set(other: Double2): MutableInt2 {
        set(round(other.x), round(other.y))
        return this
    }
    /**
     * The defaults keep the current values, so set(y = 5) changes only y.
     */
    fun set(x: Int = this.x, y: Int = this.y): MutableInt2 {
        this.x = x; this.y = y
        return this
    }
    fun add(other: Int2): MutableInt2{
        x += other.x; y += other.y
        return this
    }
    fun sub(other: Int2): MutableInt2{
        x -= other.x; y -= other.y
        return this
    }
    fun scale(scalar: Int): MutableInt2{
        x *= scalar; y *= scalar
        return this
    }
    fun scale(other: Int2): MutableInt2{
        x *= other.x; y *= other.y
        return this
    }
    /**
     * Integer division truncates toward zero, so (7, -7) divided by 2 gives (3, -3), and a zero
     * divisor throws ArithmeticException.
     */
    fun divide(scalar: Int): MutableInt2{
        x /= scalar; y /= scalar
        return this
    }
    fun divide(other: Int2): MutableInt2{
        x /= other.x; y /= other.y
        return this
    }
}
