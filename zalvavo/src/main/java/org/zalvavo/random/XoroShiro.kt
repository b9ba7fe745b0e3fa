/*
 * Generates 64-bit pseudo-random values from two Long state words that setHashedSeed fills from
 * one seed, with the second word hashed twice. Each nextLong returns the words' sum, then mixes
 * the state with xor, shifts and rotations.
 */
package org.zalvavo.random

class XoroShiro(seed:Long = System.nanoTime()): BaseRandomSequence(seed) {

    companion object {
        private val seedHasher = MurmurHash3()
    }

    private var state0 = 0L
    private var state1 = 0L

    override fun setHashedSeed(seed: Long) {
        state0 = seed
        state1 = seedHasher.hash(seedHasher.hash(seed))

        // Replace zero halves with fixed non-zero values
        if (state0 == 0L)
            state0 = 9045324987L
        if (state1 == 0L)
            state1 = 3912353188L
    }

    override fun nextLong(): Long {
        // The output is summed from the old state, before the update below.
        val result = state0 + state1

        val t1 = state1 xor state0

        state0 = state0.rotateLeft( 55) xor t1 xor (t1 shl 14)
        state1 = t1.rotateLeft( 36);

        return result
    }

    override fun nextRandom(): RandomSequence {
        // Seeds the new generator with this one's next output, so this generator also advances.
        return XoroShiro(nextLong())
    }

}
