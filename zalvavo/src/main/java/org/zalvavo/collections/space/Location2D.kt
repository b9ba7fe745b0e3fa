package org.zalvavo.collections.space

import org.zalvavo.geometry.double2.Double2
import org.zalvavo.geometry.double2.MutableDouble2
import org.zalvavo.geometry.int2.Int2

/**
 * Simple class representing a position in 2D space with it's own size.
 * Represents an object in 2D space described by a square bounding square.
 */
open class Location2D(
    initialX:Double=0.0,
    initialY:Double=0.0,
    initialBoundingSize: Double = 0.0,
    initialSpace: Space2D<out Located2D>? = null
) : Located2D {

    private var posX = initialX
    private var posY = initialY
    override var x:Double
        get() { return posX }
        set(value) { setPos(value, this.posY) }
    override var y:Double
        get() { return posY }
        set(value) { setPos(this.posX, value) }

    override var boundingSize:Double = initialBoundingSize
        set(value) {
            // The previous size is kept so the space can be told what it changed from.
            val oldSize = field
            field = value
            notifySpaceWhenBoundingSizeChanged(oldSize)
        }

    fun setPos(pos: Int2) = setPos(pos.x.toDouble(), pos.y.toDouble())
    fun setPos(pos: Double2) = setPos(pos.x, pos.y)
    fun setPos(x:Double, y:Double) {
        val oldX = this.posX
        val oldY = this.posY
        this.posX = x
        this.posY = y
        // Old coordinates are captured before the overwrite so the space can be told both the
        // previous and the new position.
        notifySpaceWhenMoved(oldX, oldY)
    }

    override var space2D: Space2D<out Located2D>? = initialSpace
        set(value) {
            // Leaves the old space before joining the new one, so the object is never registered
            // in both.
            field?.remove(this)
            field = value
            // The cast is needed because an out-projected space cannot accept add(this).
            @Suppress("UNCHECKED_CAST")
            (field as Space2D<Located2D>?)?.add(this)
        }

    init {
        // The initial space is stored without the setter above, so the object joins it here.
        @Suppress("UNCHECKED_CAST")
        (space2D as Space2D<Located2D>?)?.add(this)
    }
}
