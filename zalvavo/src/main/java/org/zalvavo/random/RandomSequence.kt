package org.zalvavo.random

/**
 * A repeatable sequence of random numbers: the same seed gives the same draws.
 */
interface RandomSequence {
    fun setSeed(seed: Long, vararg moreSeeds: Long)

    fun nextLong(): Long

    /**
     * In 0 (included) to 1 (excluded).
     */
    fun nextDouble(): Double
    fun nextDouble(min: Double, max: Double): Double

    /**
     * Rounds up with a probability equal to the fraction of [value], else down.
     */
    fun roundRandomly(value: Double): Int

    /**
     * A new sequence seeded from this one.
     */
    fun nextRandom(): RandomSequence

    companion object {
        /**
         * A shared sequence for callers that need no repeatability.
         */
        val default: RandomSequence = createDefault()

        fun createDefault(): RandomSequence = XoroShiro()
    }
}
