/*
 * Holds a fixed integer pair; Int2Base supplies equality, hashing and text.
 */
package org.zalvavo.geometry.int2

class ImmutableInt2(override val x: Int, override val y: Int): Int2Base(), Int2 {
    constructor(other: Int2): this(other.x, other.y)
}
