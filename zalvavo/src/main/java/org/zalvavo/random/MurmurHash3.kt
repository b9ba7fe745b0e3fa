package org.zalvavo.random

class MurmurHash3: RandomHash {
	override fun hash(input: Long): Long {
		// Zero would hash to zero, so a fixed substitute seed is used instead
		var x = if(input == 0L) SEED_TO_USE_INSTEAD_OF_ZERO else input
		// MurmurHash3 64-bit finalization mix
		x = x xor (x.toULong() shr 33).toLong()
		x *= (0xff51afd7ed558ccdUL).toLong()
		x = x xor (x.toULong() shr 33).toLong()
		x *= (0xc4ceb9fe1a85ec53UL).toLong()
		x = x xor (x.toULong() shr 33).toLong()
		return x
	}

	companion object {
		private const val SEED_TO_USE_INSTEAD_OF_ZERO = 9837421349L
	}
}
