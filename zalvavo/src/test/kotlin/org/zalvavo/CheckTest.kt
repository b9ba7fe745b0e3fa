/*
 * Exercises the argument checks: each accepted value returns quietly, and each refused one must
 * throw IllegalArgumentException whose message names the argument, the rule and the received
 * value.
 */
package org.zalvavo

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.zalvavo.checking.Check

class CheckTest {
    /**
     * Returns the message of the thrown exception; assertThrows fails the test if the check does
     * not throw at all.
     */
    private fun failure(check: () -> Unit) = assertThrows<IllegalArgumentException> { check() }.message

    @Test
    fun checksRefuseValuesOutsideTheirRule() {
        Check.positive(1, "n")
        Check.positiveOrZero(0.0, "n")
        // The upper bound of inRange is exclusive: 0 and 2 pass for 0 until 3, while 3 and -1 fail
        // further down.
        Check.inRange(0, "index", 0, 3)
        Check.inRange(2, "index", 0, 3)
        // Equal values pass lessOrEqual, and its failure message below also prints the bound's
        // value after the bound's name.
        Check.lessOrEqual(2.0, "a", 2.0, "b")
        Check.greaterOrEqual(1, "n", 1)
        Check.normalNumber(-3.5, "x")
        assertEquals("size should be positive, but was 0", failure { Check.positive(0, "size") })
        // NaN is refused by positive as well.
        assertEquals("size should be positive, but was NaN", failure { Check.positive(Double.NaN, "size") })
        assertEquals("offset should be positive or zero, but was -1", failure { Check.positiveOrZero(-1, "offset") })
        assertEquals("step should not be zero", failure { Check.notZero(0, "step") })
        assertEquals("index should be in the range 0 until 3, but was 3", failure { Check.inRange(3, "index", 0, 3) })
        assertEquals("index should be in the range 0 until 3, but was -1", failure { Check.inRange(-1, "index", 0, 3) })
        assertEquals("a should be less than or equal to b (1.0), but was 2.0", failure { Check.lessOrEqual(2.0, "a", 1.0, "b") })
        assertEquals("cellSize should be greater than 0.0, but was 0.0", failure { Check.greater(0.0, "cellSize", 0.0) })
        assertEquals("count should be greater than or equal to 1, but was 0", failure { Check.greaterOrEqual(0, "count", 1) })
        assertEquals("sizeX should equal target (3), but was 2", failure { Check.equal(2, "sizeX", 3, "target") })
        assertEquals("x should be a normal number, but was Infinity", failure { Check.normalNumber(Double.POSITIVE_INFINITY, "x") })
    }
}
