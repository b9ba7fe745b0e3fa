package org.zalvavo.updating.strategies

import org.zalvavo.time.Time
import org.zalvavo.updating.Updating

/**
 * Runs each strategy with the next one as its simulation; the last one runs the real simulation.
 */
class ChainedStrategy(firstStrategy: UpdateStrategy, secondStrategy: UpdateStrategy, vararg additionalStrategies: UpdateStrategy) : UpdateStrategy {
    val strategies: List<UpdateStrategy> = listOf(firstStrategy, secondStrategy, *additionalStrategies)

    override fun update(simulation: Updating, time: Time) {
        strategies.foldRight(simulation) { strategy, next ->
            object : Updating {
                override fun update(time: Time) = strategy.update(next, time)
            }
        }.update(time)
    }
}
