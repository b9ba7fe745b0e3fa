package org.zalvavo.updating.strategies

import org.zalvavo.time.Time
import org.zalvavo.updating.Updating

/**
 * Decides how and when [simulation] is updated, for example how many times per call.
 */
interface UpdateStrategy {
    fun update(simulation: Updating, time: Time)
}
