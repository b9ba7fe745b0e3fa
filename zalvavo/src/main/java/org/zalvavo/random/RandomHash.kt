package org.zalvavo.random

/**
 * Turns a number into a well mixed one; the same input always gives the same output.
 */
interface RandomHash {
    fun hash(input: Long): Long

    companion object {
        fun createDefault(): RandomHash = MurmurHash3()
    }
}
