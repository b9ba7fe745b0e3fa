/*
 * Derives every kind of draw from a subclass's raw 64-bit nextLong values, while subclasses get
 * seeds only through setHashedSeed, after mixing by one hash shared by all instances. The
 * constructor seeds at once.
 */
package org.zalvavo.random

import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sqrt
import org.zalvavo.math.fastFloor

/**
 * Builds every draw on [nextLong]. Seeds are mixed through a hash before [setHashedSeed] gets them.
 */
abstract class BaseRandomSequence(seed: Long) : RandomSequence {

    init {
        setSeed(seed)
    }

    protected abstract fun setHashedSeed(seed: Long)

    fun setSeed(seed: Long) {
        setHashedSeed(hash.hash(seed))
    }

    override fun setSeed(seed: Long, vararg moreSeeds: Long) {
        var mixed = hash.hash(seed)
        // Each further seed is xored into the running hash and hashed again, so all seeds and
        // their order feed the result.
        for (more in moreSeeds) mixed = hash.hash(mixed xor more)
        setHashedSeed(mixed)
    }

    fun setSeed(seed: Float) {
        // Seeds by the raw bit pattern, so 0.0f and -0.0f are distinct inputs.
        setSeed(seed.toRawBits().toLong())
    }

    /**
     * Keeps the top 53 bits and scales by 2^-53, giving evenly spaced values in 0 until 1.
     */
    override fun nextDouble(): Double = (nextLong() ushr 11) * DOUBLE_UNIT
    override fun nextDouble(min: Double, max: Double): Double = min + (max - min) * nextDouble()

    fun nextFloat(): Float = (nextLong() ushr 40) * FLOAT_UNIT
    fun nextFloat(max: Float): Float = nextFloat() * max
    fun nextFloat(min: Float, max: Float): Float = min + (max - min) * nextFloat()

    /**
     * From [min] to [max], both included.
     */
    fun nextInt(min: Int, max: Int): Int = min + Math.floorMod(nextLong(), max.toLong() - min + 1).toInt()

    fun nextBoolean(probability: Double): Boolean = nextDouble() < probability

    /**
     * Normally distributed around [mean], with the standard deviation [deviation].
     */
    fun nextGaussianFloat(mean: Float, deviation: Float): Float {
        // Box-Muller transform; 1 - nextDouble() is never 0.
        val gaussian = sqrt(-2.0 * ln(1.0 - nextDouble())) * cos(2.0 * Math.PI * nextDouble())
        return (mean + deviation * gaussian).toFloat()
    }

    override fun roundRandomly(value: Double): Int {
        val floor = fastFloor(value)
        // E.g. 2.3 gives 3 with probability 0.3, else 2; -1.25 floors to -2 and gives -1 with
        // probability 0.75.
        return if (nextDouble() < value - floor) floor + 1 else floor
    }

    companion object {
        private val hash = RandomHash.createDefault()
        private const val DOUBLE_UNIT = 1.0 / (1L shl 53)
        private const val FLOAT_UNIT = 1.0f / (1 shl 24)
    }
}
