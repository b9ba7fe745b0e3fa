/*
 * A mutable axis-aligned rectangle stored as an origin, a non-negative width and height, and an
 * empty flag. Each property setter checks the new value and notifies the registered listeners, but
 * only when the value actually changes. The edge, size, scale, intersection and union helpers all
 * pass through setEdges, which sorts the coordinates and then calls set(x, y, w, h), which assigns
 * through those checked setters. Because every setter notifies on its own, a compound update such
 * as set or move can fire several notifications, and listeners may see intermediate states.
 */
package org.zalvavo.geometry.rectangle

import org.zalvavo.checking.Check
import org.zalvavo.geometry.double2.Double2
import org.zalvavo.geometry.double2.ImmutableDouble2
import org.zalvavo.math.max
import org.zalvavo.math.min

/**
 * The constructor arguments go straight into the backing fields, so the setter checks and listener
 * notifications do not apply to them.
 */
class MutableRect(

    x: Double, y: Double, w: Double, h: Double, empty: Boolean = false
) : Rect {

    constructor(w: Double, h: Double, empty: Boolean = false) : this(0.0, 0.0, w, h, empty)

    constructor(size: Double2, empty: Boolean = false) : this(0.0, 0.0, size.x, size.y, empty)

    constructor(pos: Double2, size: Double2, empty: Boolean = false) :
            this(pos.x, pos.y, size.x, size.y, empty)

    /**
     * With empty set this is a 0 by 0 rectangle at the origin; otherwise it is a 1 by 1 rectangle
     * at the origin.
     */
    constructor(empty: Boolean = false) : this(if (empty) 0.0 else 1.0, if (empty) 0.0 else 1.0, empty)

    constructor(rectangle: Rect) : this(rectangle.x, rectangle.y, rectangle.w, rectangle.h, rectangle.empty)

    override var x = x
        set(value) {
            // Because the value is compared first, assigning the current value does nothing and
            // notifies nobody.
            if (field != value) {
                Check.normalNumber(value, "x")
                field = value
                notifyListenersAboutChange()
            }
        }
    override var y = y
        set(value) {
            if (field != value) {
                Check.normalNumber(value, "y")
                field = value
                notifyListenersAboutChange()
            }
        }
    override var w = w
        set(value) {
            if (field != value) {
                // Direct assignment of a negative width is rejected here; the size helpers avoid
                // this by going through setEdges, which sorts the edges.
                Check.positiveOrZero(value, "w")
                field = value
                notifyListenersAboutChange()
            }
        }
    override var h = h
        set(value) {
            if (field != value) {
                Check.positiveOrZero(value, "h")
                field = value
                notifyListenersAboutChange()
            }
        }
    override var empty = empty
        set(value) {
            if (field != value) {
                field = value
                notifyListenersAboutChange()
            }
        }
    /**
     * Setting an edge past the opposite one swaps the two. For example, with x=0 and w=10, setting
     * minX=15 gives edges 10 and 15, so x=10 and w=5.
     */
    override var minX: Double
        get() = x
        set(x) {
            this.setEdges(x, minY, maxX, maxY)
        }
    override var maxX: Double
        get() = x + w
        set(x) {
            this.setEdges(minX, minY, x, maxY)
        }
    override var minY: Double
        get() = y
        set(y) {
            this.setEdges(minX, y, maxX, maxY)
        }
    override var maxY: Double
        get() = y + h
        set(y) {
            this.setEdges(minX, minY, maxX, y)
        }

    /**
     * This stays null until the first listener is added. Because it is keyed by listener, adding
     * the same listener again replaces its data rather than registering it twice.
     */
    private var listeners: MutableMap<RectListener<*>, Any?>? = null



    fun setXs(x1: Double, x2: Double) {
        this.setEdges(x1, minY, x2, maxY)
    }

    fun setYs(y1: Double, y2: Double) {
        this.setEdges(minX, y1, maxX, y2)
    }

    fun set(rectangle: Rect) {
        // set clears the empty flag only when the geometry differs, so copying empty afterwards
        // makes the result carry the source's flag in every case.
        this.set(rectangle.x, rectangle.y, rectangle.w, rectangle.h)
        this.empty = rectangle.empty
    }

    fun set(pos: Double2, size: Double2) {
        this.set(pos.x, pos.y, size.x, size.y)
    }

    fun set(x: Double, y: Double, w: Double, h: Double) {
        // When all four values already match, the empty flag is left as it is, so after clear() a
        // call to set(0.0, 0.0, 0.0, 0.0) keeps the rectangle empty.
        if (x != this.x || y != this.y || w != this.w || h != this.h) {
            this.x = x
            this.y = y
            this.w = w
            this.h = h
            // Any real geometry change turns an empty rectangle into a non-empty one.
            this.empty = false
        }
    }

    fun setEdges(pos1: Double2, pos2: Double2) {
        this.setEdges(pos1.x, pos1.y, pos2.x, pos2.y)
    }

    fun setEdges(x1: Double, y1: Double, x2: Double, y2: Double) {
        // For example, x1=5 and x2=2 give minX=2 and a width of 3, so the corners may be passed in
        // any order.
        val minX = min(x1, x2)
        val minY = min(y1, y2)
        val maxX = max(x1, x2)
        val maxY = max(y1, y2)
        this.set(minX, minY, maxX - minX, maxY - minY)
    }

    fun move(deltaX: Double, deltaY: Double) {
        // This moves the rectangle without checking its size or changing its empty flag, and it
        // can notify twice.
        this.x += deltaX
        this.y += deltaY
    }

    fun move(delta: Double2) {
        this.x += delta.x
        this.y += delta.y
    }
    
    fun resize(deltaSize: Double2, center: Boolean = false) {
        // If the new size is negative, setEdges flips the rectangle to the absolute size instead
        // of failing the size check.
        this.setSize(w + deltaSize.x, h + deltaSize.y, center)
    }

    fun resize(deltaXSize: Double, deltaYSize: Double, center: Boolean = false) {
        this.setSize(w + deltaXSize, h + deltaYSize, center)
    }

    fun scale(scale: Double2, center: Boolean = false) {
        // Relative (0.5, 0.5) pins the middle of the rectangle in place, while (0, 0) pins the min
        // corner.
        if (center) {
            this.scale(scale.x, scale.y, 0.5, 0.5)
        } else {
            this.scale(scale.x, scale.y, 0.0, 0.0)
        }
    }

    fun scale(xScale: Double, yScale: Double, center: Boolean = false) {
        if (center) {
            this.scale(xScale, yScale, 0.5, 0.5)
        } else {
            this.scale(xScale, yScale, 0.0, 0.0)
        }
    }

    fun scale(scale: Double2, relativeCenter: Double2) {
        this.scale(scale.x, scale.y, relativeCenter.x, relativeCenter.y)
    }

    fun scale(xScale: Double, yScale: Double, relativeCenterX: Double, relativeCenterY: Double) {
        // For example, with w=10, xScale=2 and relativeCenterX=0.5, the new edges are cx-10 and
        // cx+10, which gives a width of 20.
        this.setSize(w * xScale, h * yScale, relativeCenterX, relativeCenterY)
    }

    fun setSize(size: Double2, center: Boolean = false) {
        this.setSize(size.x, size.y, center)
    }

    fun setSize(width: Double, height: Double, center: Boolean = false) {
        if (center) {
            this.setSize(width, height, 0.5, 0.5)
        } else {
            this.setSize(width, height, 0.0, 0.0)
        }
    }

    fun setSize(width: Double, height: Double, relativeCenterX: Double, relativeCenterY: Double) {
        val cx = getMappedX(relativeCenterX)
        val cy = getMappedY(relativeCenterY)
        // The point at the relative center stays where it is. Because setEdges sorts the edges, a
        // negative width or height gives a rectangle of its absolute size rather than failing the
        // size check.
        this.setEdges(cx - relativeCenterX * width, cy - relativeCenterY * height,
            cx + (1 - relativeCenterX) * width, cy + (1 - relativeCenterY) * height)
    }

    fun setPosition(pos: Double2, relativePos: Double2 = CENTER) {
        this.setPosition(pos.x, pos.y, relativePos.x, relativePos.y)
    }

    fun setPosition(x: Double, y: Double, relativeX: Double = .5, relativeY: Double = .5) {
        // Only the position changes. The rectangle moves by the gap between the target point and
        // the mapped relative point.
        val dx = x - getMappedX(relativeX)
        val dy = y - getMappedY(relativeY)
        this.move(dx, dy)
    }

    override fun <T> addListener(listener: RectListener<T>, listenerData: T) {
        if (this.listeners == null) {
            // The map is created lazily, so rectangles that never get listeners never allocate
            // one.
            this.listeners = HashMap()
        }
        this.listeners?.put(listener, listenerData)
    }

    override fun <T> removeListener(listener: RectListener<T>) {
        this.listeners?.remove(listener)
    }

    fun clear() {
        // Listeners may first be told about a non-empty 0 by 0 rectangle and then about the flag
        // becoming true.
        this.set(0.0, 0.0, 0.0, 0.0)
        this.empty = true
    }

    /**
     * Updates this rectangle to the intersection of this and [other].
     */
    fun setToIntersection(other: Rect): Boolean {
        // An empty rectangle stays as it is, and the result is false.
        if (empty) {
            return false
        }
        if (other.empty) {
            empty = true
            return false
        } else {
            // Compute intersection
            val newMinX = max(this.minX, other.minX)
            val newMinY = max(this.minY, other.minY)
            val newMaxX = min(this.maxX, other.maxX)
            val newMaxY = min(this.maxY, other.maxY)
            // Edges that only touch do not count as a miss. For example, [0,10] and [10,20]
            // intersect with width 0, and the result is true.
            if (newMaxX < newMinX || newMaxY < newMinY) {
                // No intersection
                this.clear()
                return false
            }
            // Update rectangle
            this.setEdges(newMinX, newMinY, newMaxX, newMaxY)
            return true
        }
    }

    /**
     * Updates this rectangle to the union of this and [other].
     */
    fun setToUnion(other: Rect) {
        if (empty) {
            // An empty receiver takes on all of other, including its empty flag. An empty other
            // leaves the receiver unchanged.
            this.set(other)
        } else if (!other.empty) {
            val newMinX = min(this.minX, other.minX)
            val newMinY = min(this.minY, other.minY)
            val newMaxX = max(this.maxX, other.maxX)
            val newMaxY = max(this.maxY, other.maxY)
            this.setEdges(newMinX, newMinY, newMaxX, newMaxY)
        }
    }

    /**
     * Updates this rectangle to include [other]
     * (i.e. perform an in-place union with [other]).
     */
    fun include(other: Rect) {
        this.setToUnion(other)
    }

    private fun notifyListenersAboutChange() {
        this.listeners?.forEach { (listener, data) ->
            @Suppress("UNCHECKED_CAST")
            listener as RectListener<Any>
            listener.onChanged(this, data)
        }
    }

    companion object {
        /**
         * This default for setPosition matches the 0.5 defaults of the Double overload.
         */
        private val CENTER = ImmutableDouble2(.5, .5)
    }


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Only other MutableRect instances can be equal, even when another Rect implementation has
        // the same values.
        if (other !is MutableRect) return false

        // Because compareTo is used, NaN counts as equal to NaN and 0.0 counts as different from
        // -0.0.
        if (other.x.compareTo(x) != 0) return false
        if (other.y.compareTo(y) != 0) return false
        if (other.w.compareTo(w) != 0) return false
        if (other.h.compareTo(h) != 0) return false
        if (other.empty != empty) return false

        return true
    }

    override fun hashCode(): Int {
        // Zero (including negative zero) hashes to 0
        var temp = if (x != 0.0) x.toBits() else 0L
        var result = (temp xor (temp ushr 32)).toInt()
        temp = if (y != 0.0) y.toBits() else 0L
        result = 31 * result + (temp xor (temp ushr 32)).toInt()
        temp = if (w != 0.0) w.toBits() else 0L
        result = 31 * result + (temp xor (temp ushr 32)).toInt()
        temp = if (h != 0.0) h.toBits() else 0L
        result = 31 * result + (temp xor (temp ushr 32)).toInt()
        // The flag is mixed in last with xor, so empty and non-empty rectangles of the same
        // geometry hash differently.
        result = result xor empty.hashCode()
        return result
    }

    override fun toString(): String {
        return "MutableRect(x=$x, y=$y, w=$w, h=$h, empty=$empty)"
    }


}
