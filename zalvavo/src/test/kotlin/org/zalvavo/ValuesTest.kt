/*
 * Covers the value types: VaryingValue expressions, Int2 and Double2 vectors, MutableRect edits,
 * listeners, intersection and union, and the write-once and per-thread property helpers.
 */
package org.zalvavo

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.zalvavo.geometry.double2.ImmutableDouble2
import org.zalvavo.geometry.double2.MutableDouble2
import org.zalvavo.geometry.int2.ImmutableInt2
import org.zalvavo.geometry.int2.MutableInt2
import org.zalvavo.geometry.rectangle.ImmutableRect
import org.zalvavo.geometry.rectangle.MutableRect
import org.zalvavo.geometry.rectangle.Rect
import org.zalvavo.geometry.rectangle.RectListener
import org.zalvavo.properties.LazyWriteOnceDelegate
import org.zalvavo.properties.threadLocal
import org.zalvavo.varying.VaryingValue
import org.zalvavo.varying.minus
import org.zalvavo.varying.toVarying

class ValuesTest {
    @Test
    fun varyingExpressionsRecomputeFromTheirLeaves() {
        val a = VaryingValue(2.0)
        val b = 3.0.toVarying()
        // The expression re-reads its leaves on every value access: (2 + 3) × 2 − 2/3 at first,
        // and (4 + 3) × 2 − 4/3 after a changes.
        val expression = (a + b) * 2.0 - a / b
        assertEquals(10.0 - 2.0 / 3.0, expression.value, 1e-9)
        a.value = 4.0
        assertEquals(14.0 - 4.0 / 3.0, expression.value, 1e-9)
        assertEquals(6.0, (10.0 - a).value)
        assertEquals(16.0, a.map { it * it }.value)
        assertEquals(1.0, a.combine(b) { x, y -> x - y }.value)
    }

    @Test
    fun int2AndDouble2Values() {
        val m = MutableInt2(1, 2)
        // (1,2) + (3,4) = (4,6), scaled by 2 gives (8,12), minus (1,1) gives (7,11); mutable and
        // immutable forms are equal both ways and share a hash.
        m.add(ImmutableInt2(3, 4)).scale(2).sub(ImmutableInt2(1, 1))
        assertEquals(ImmutableInt2(7, 11), m)
        assertEquals(m, ImmutableInt2(7, 11))
        assertEquals(ImmutableInt2(7, 11).hashCode(), m.hashCode())
        // Division truncates toward zero, so −7 / 2 gives −3.
        assertEquals(MutableInt2(-3, 1), MutableInt2(-7, 3).divide(2))
        assertEquals(MutableInt2(2, 6), MutableInt2(4, 12).divide(ImmutableInt2(2, 2)).scale(ImmutableInt2(1, 1)))
        // Setting from doubles rounds, so 2.5 becomes 3 and −2.4 becomes −2.
        assertEquals(MutableInt2(3, -2), MutableInt2().set(MutableDouble2(2.5, -2.4)))
        assertEquals(MutableInt2(0, 9), MutableInt2(5, 9).set(x = 0))
        assertEquals(MutableInt2(), MutableInt2(5, 9).zero())
        assertEquals("(1, 2)", ImmutableInt2(MutableInt2(1, 2)).toString())
        assertThrows<ArithmeticException> { MutableInt2(1, 1).divide(0) }
        // The numbers match floor((value − offset) / size): (−0.5 − 0) / 1 floors to −1, and (5.9
        // − 1) / 2 = 2.45 floors to 2; the result is written into the given MutableInt2.
        assertEquals(MutableInt2(-1, 2), ImmutableDouble2(-0.5, 5.9).floorDiv(ImmutableDouble2(1.0, 2.0), ImmutableDouble2(0.0, 1.0), MutableInt2()))
        assertEquals(ImmutableDouble2(1.0, 2.0), ImmutableDouble2(1.0, 2.0))
        assertNotEquals(ImmutableDouble2(1.0, 2.0), ImmutableDouble2(2.0, 1.0))
    }

    @Test
    fun mutableRectChangesAndNotifies() {
        val rect = MutableRect(0.0, 0.0, 4.0, 2.0)
        val changes = ArrayList<String>()
        val listener = RectListener<String> { r: Rect, data -> changes.add("$data ${r.x},${r.y},${r.w},${r.h}") }
        rect.addListener(listener, "moved")
        // move notifies once per axis, x first, and passes the data given when the listener was
        // added.
        rect.move(1.0, 1.0)
        assertEquals(listOf("moved 1.0,0.0,4.0,2.0", "moved 1.0,1.0,4.0,2.0"), changes)
        rect.removeListener(listener)
        assertEquals(5.0, rect.maxX)
        assertEquals(3.0, rect.centerX)
        // Setting minX to 6, past maxX 5, gives edges 5 to 6, so x = 5 and w = 1.
        rect.minX = 6.0
        assertEquals(MutableRect(5.0, 1.0, 1.0, 2.0), rect)
        rect.setEdges(0.0, 0.0, 4.0, 4.0)
        // A centered resize adds 2 to the width and height of the 0..4 square and shifts it by −1.
        // The centered scale by 0.5 then gives size 3 around center 2, so x = 0.5.
        rect.resize(2.0, 2.0, center = true)
        assertEquals(MutableRect(-1.0, -1.0, 6.0, 6.0), rect)
        rect.scale(0.5, 0.5, center = true)
        assertEquals(MutableRect(0.5, 0.5, 3.0, 3.0), rect)
        rect.setPosition(0.0, 0.0, 0.0, 0.0)
        rect.setSize(2.0, 1.0)
        assertEquals(MutableRect(0.0, 0.0, 2.0, 1.0), rect)
        // NaN and negative sizes are refused; after removeListener no further changes are
        // recorded, so the count stays 2.
        assertThrows<IllegalArgumentException> { rect.x = Double.NaN }
        assertThrows<IllegalArgumentException> { rect.w = -1.0 }
        assertEquals(changes.size, 2)
    }

    @Test
    fun mutableRectIntersectionAndUnion() {
        val rect = MutableRect(0.0, 0.0, 4.0, 4.0)
        // (0..4, 0..4) ∩ (2..7, 1..2) gives (2, 1, 2, 1). The next rectangle only touches at x =
        // 4, y = 1, which still counts and leaves a zero-size rect.
        assertEquals(true, rect.setToIntersection(ImmutableRect(2.0, 1.0, 5.0, 1.0)))
        assertEquals(MutableRect(2.0, 1.0, 2.0, 1.0), rect)
        assertEquals(true, rect.setToIntersection(ImmutableRect(4.0, 0.0, 1.0, 1.0)))
        assertEquals(MutableRect(4.0, 1.0, 0.0, 0.0), rect)
        // A disjoint intersection returns false and marks the rect empty; once it is empty, even
        // an overlapping intersection returns false.
        assertEquals(false, rect.setToIntersection(ImmutableRect(10.0, 10.0, 1.0, 1.0)))
        assertEquals(true, rect.empty)
        assertEquals(false, rect.setToIntersection(ImmutableRect(0.0, 0.0, 1.0, 1.0)))

        // A union on an empty rect takes the other rect as is. Including (−1, 3, 1, 1) then spans
        // x −1..2 and y 1..4.
        rect.setToUnion(ImmutableRect(1.0, 1.0, 1.0, 1.0))
        assertEquals(MutableRect(1.0, 1.0, 1.0, 1.0), rect)
        rect.include(ImmutableRect(-1.0, 3.0, 1.0, 1.0))
        assertEquals(MutableRect(-1.0, 1.0, 3.0, 3.0), rect)
        // A rect flagged empty adds nothing to a union, and intersecting with one empties the
        // receiver.
        rect.setToUnion(ImmutableRect(50.0, 50.0, 1.0, 1.0, empty = true))
        assertEquals(MutableRect(-1.0, 1.0, 3.0, 3.0), rect)
        assertEquals(false, rect.setToIntersection(ImmutableRect(0.0, 0.0, 1.0, 1.0, empty = true)))
        assertEquals(true, rect.empty)
    }

    @Test
    fun propertiesAreWrittenOnceAndPerThread() {
        val seen = ArrayList<Int>()
        // Reading before the first write throws. The first write is stored and passed to the
        // callback, and a second write throws without calling the callback again.
        val holder = object { var value: Int by LazyWriteOnceDelegate { seen.add(it) } }
        assertThrows<IllegalStateException> { holder.value }
        holder.value = 5
        assertEquals(5, holder.value)
        assertThrows<IllegalStateException> { holder.value = 6 }
        assertEquals(listOf(5), seen)

        var created = 0
        // The initializer runs once per thread, so this thread keeps 1 and a new thread gets 2;
        // join makes the other thread's write visible here.
        val local = threadLocal { ++created }
        assertEquals(1, local.get())
        assertEquals(1, local.get())
        var other = 0
        Thread { other = local.get() }.apply { start(); join() }
        assertEquals(2, other)
    }
}
