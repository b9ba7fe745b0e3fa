package org.zalvavo.noise

import de.articdive.jnoise.generators.noisegen.opensimplex.FastSimplexNoiseGenerator

/**
 * OpenSimplex noise with values in about -1 to 1, the same for the same seed.
 */
class OpenSimplexNoise(seed: Long) {
    private val generator = FastSimplexNoiseGenerator.newBuilder().setSeed(seed).build()

    fun noise(x: Double, y: Double): Double = generator.evaluateNoise(x, y)
}
