/*
 * Validation helpers that throw IllegalArgumentException with a message naming the argument and,
 * mostly, its value.
 */
package org.zalvavo.checking

/**
 * Argument checks that throw an IllegalArgumentException naming the value.
 */
object Check {
    /**
     * Written as a negated comparison so NaN, for which every comparison is false, fails too.
     */
    fun positive(value: Number, name: String) {
        if (!(value.toDouble() > 0.0)) fail("$name should be positive, but was $value")
    }

    fun positiveOrZero(value: Number, name: String) {
        if (!(value.toDouble() >= 0.0)) fail("$name should be positive or zero, but was $value")
    }

    /**
     * Compares as Double, so -0.0 fails as well, while NaN passes.
     */
    fun notZero(value: Number, name: String) {
        if (value.toDouble() == 0.0) fail("$name should not be zero")
    }

    /**
     * Rejects both infinities as well as NaN.
     */
    fun normalNumber(value: Double, name: String) {
        if (value.isNaN() || value.isInfinite()) fail("$name should be a normal number, but was $value")
    }

    /**
     * [min] is allowed, [max] is not.
     */
    fun <T : Comparable<T>> inRange(value: T, name: String, min: T, max: T) {
        if (value < min || value >= max) fail("$name should be in the range $min until $max, but was $value")
    }

    fun <T : Comparable<T>> lessOrEqual(value: T, name: String, limit: T, limitName: String) {
        if (value > limit) fail("$name should be less than or equal to $limitName ($limit), but was $value")
    }

    fun <T : Comparable<T>> greater(value: T, name: String, limit: T) {
        if (value <= limit) fail("$name should be greater than $limit, but was $value")
    }

    fun <T : Comparable<T>> greaterOrEqual(value: T, name: String, limit: T) {
        if (value < limit) fail("$name should be greater than or equal to $limit, but was $value")
    }

    /**
     * Uses equals through !=, so two nulls count as equal.
     */
    fun equal(value: Any?, name: String, expected: Any?, expectedName: String) {
        if (value != expected) fail("$name should equal $expectedName ($expected), but was $value")
    }

    /**
     * Returning Nothing lets the compiler treat each failing call as ending the path.
     */
    private fun fail(message: String): Nothing = throw IllegalArgumentException(message)
}
