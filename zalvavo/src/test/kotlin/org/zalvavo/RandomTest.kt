/*
 * Checks the random sources. XoroShiro must give identical draws for identical seeds in every
 * seeding form and keep its draws within their ranges and distributions. MurmurHash3 must be
 * repeatable and spread nearby inputs apart, and the default sequence must be reseedable and able
 * to split.
 */
package org.zalvavo

import kotlin.math.abs
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvavo.random.MurmurHash3
import org.zalvavo.random.RandomSequence
import org.zalvavo.random.XoroShiro

class RandomTest {
    /**
     * Draws through ten methods in a fixed order, so comparing two lists compares ten successive
     * outputs of the generator state.
     */
    private fun draws(random: XoroShiro) = listOf(
        random.nextLong(), random.nextInt(3, 9), random.nextFloat(), random.nextFloat(5f),
        random.nextFloat(-2f, 2f), random.nextDouble(), random.nextDouble(1.0, 2.0),
        random.nextGaussianFloat(10f, 2f), random.nextBoolean(0.5), random.roundRandomly(2.5)
    )

    @Test
    fun sameSeedGivesSameDrawsInEverySeedingForm() {
        val a = XoroShiro(42)
        val b = XoroShiro(7)
        b.setSeed(42)
        assertEquals(draws(a), draws(b))

        a.setSeed(1, 2, 3)
        b.setSeed(1, 2, 3)
        assertEquals(draws(a), draws(b))
        // The order of the three seed parts matters.
        b.setSeed(1, 3, 2)
        a.setSeed(1, 2, 3)
        assertNotEquals(draws(a), draws(b))

        a.setSeed(0.5f)
        b.setSeed(0.5f)
        assertEquals(draws(a), draws(b))
        assertNotEquals(draws(XoroShiro(1)), draws(XoroShiro(2)))
    }

    @Test
    fun drawsStayInTheirRanges() {
        val random = XoroShiro(3)
        val ints = (1..2000).map { random.nextInt(2, 5) }.toSet()
        // Both bounds of nextInt are inclusive, and equal bounds return that value.
        assertEquals(setOf(2, 3, 4, 5), ints)
        assertEquals(1, random.nextInt(1, 1))
        repeat(1000) {
            assertTrue(random.nextFloat(-1f, 1f) in -1f..1f)
            assertTrue(random.nextDouble() in 0.0..1.0)
        }
        val rounded = (1..10000).map { random.roundRandomly(2.3) }
        assertEquals(setOf(2, 3), rounded.toSet())
        // 2.3 rounds up with a probability of about its fraction, 0.3.
        assertEquals(0.3, rounded.count { it == 3 } / 10000.0, 0.03)
        assertEquals(0.2, (1..10000).count { random.nextBoolean(0.2) } / 10000.0, 0.03)
        val gaussians = (1..10000).map { random.nextGaussianFloat(10f, 2f).toDouble() }
        assertEquals(10.0, gaussians.average(), 0.1)
        // The mean is 10 and the standard deviation 2, each within 0.1.
        assertEquals(2.0, Math.sqrt(gaussians.map { (it - 10) * (it - 10) }.average()), 0.1)
    }

    @Test
    fun murmurHashMixesRepeatably() {
        val hash = MurmurHash3()
        assertEquals(hash.hash(12345), MurmurHash3().hash(12345))
        assertNotEquals(hash.hash(1), hash.hash(2))
        assertNotEquals(0L, hash.hash(0))
        // Neighbouring inputs hash more than a million apart.
        assertTrue(abs(hash.hash(1) - hash.hash(2)) > 1000000)
    }

    @Test
    fun defaultSequencesDraw() {
        val random = RandomSequence.createDefault()
        random.setSeed(5)
        val first = random.nextLong()
        random.setSeed(5)
        assertEquals(first, random.nextLong())
        // The shared default sequence advances between calls.
        assertNotEquals(RandomSequence.default.nextLong(), RandomSequence.default.nextLong())
        // Each nextRandom call yields a sequence with different draws.
        assertNotEquals(random.nextRandom().nextLong(), random.nextRandom().nextLong())
    }
}
