/*
 * Lets an updatable object hand each update to an optional strategy, which receives a wrapper that
 * runs the object's own step; with no strategy, the step runs directly.
 */
package org.zalvavo.updating

import org.zalvavo.time.Time
import org.zalvavo.updating.strategies.ChainedStrategy
import org.zalvavo.updating.strategies.UpdateStrategy

abstract class UpdatingWithStrategy(updateStrategy: UpdateStrategy? = null): Updating {
    protected constructor(firstUpdateStrategy: UpdateStrategy, secondUpdateStrategy: UpdateStrategy, vararg additionalUpdateStrategies: UpdateStrategy)
            : this (ChainedStrategy(firstUpdateStrategy, secondUpdateStrategy, *additionalUpdateStrategies))

    var updateStrategy: UpdateStrategy? = updateStrategy
    protected abstract fun doUpdate(time: Time)
    /**
     * Passing this wrapper instead of this object means a strategy that calls back runs only
     * doUpdate and cannot re-enter the strategy.
     */
    private val thisUpdating: Updating = object : Updating {
        override fun update(time: Time) {
            doUpdate(time)
        }
    }
    override fun update(time: Time) { updateStrategy?.update(thisUpdating, time) ?: doUpdate(time) }
}
