package org.zalvavo.updating

import org.zalvavo.time.Time
import org.zalvavo.updating.strategies.ChainedStrategy
import org.zalvavo.updating.strategies.UpdateStrategy

/**
 * Generic updater class which updates a simulation class.
 * Example Usage: val updater = Updater(simulation, firstUpdateStrategy, secondUpdateStrategy, thirdUpdateStrategy)
 */
class Updater(var simulation: Updating?, updateStrategy: UpdateStrategy? = null): UpdatingWithStrategy(updateStrategy) {
    /**
     * Two or more strategies are combined into one ChainedStrategy.
     */
    constructor(simulation: Updating, firstUpdateStrategy: UpdateStrategy, secondUpdateStrategy: UpdateStrategy, vararg additionalUpdateStrategies: UpdateStrategy): this(
        simulation,
        ChainedStrategy(firstUpdateStrategy, secondUpdateStrategy, *additionalUpdateStrategies)
    )

    /**
     * Does nothing while simulation is null.
     */
    override fun doUpdate(time: Time) {
        simulation?.update(time)
    }
}
