package org.zalvavo.updating

import org.zalvavo.time.Time

/**
 * Packs the running of a simulation in to one function call
 * Updating schemes can then take several updaters to pack logic
 */
interface Updating {
    /** Calculates the next state
     * @param time The Current Time of the Simulation Object.
     */
    fun update(time: Time)
}
