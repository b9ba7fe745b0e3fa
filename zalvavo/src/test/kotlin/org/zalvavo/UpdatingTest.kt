/*
 * Checks how Updater hands a Time to an Updating simulation: directly, through one strategy,
 * through two nested strategies, or through a ChainedStrategy. The log records the strategy names
 * and each simulation call with its elapsed seconds, which shows the order of calls.
 */
package org.zalvavo

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.zalvavo.time.Time
import org.zalvavo.updating.Updater
import org.zalvavo.updating.Updating
import org.zalvavo.updating.strategies.ChainedStrategy
import org.zalvavo.updating.strategies.UpdateStrategy

class UpdatingTest {
    private val log = ArrayList<String>()
    private val simulation = object : Updating {
        override fun update(time: Time) { log.add("sim@${time.currentStepElapsedSeconds}") }
    }

    /** Runs its simulation [times] times, a step of 0.5 s apart. */
    private fun repeating(name: String, times: Int) = object : UpdateStrategy {
        override fun update(simulation: Updating, time: Time) {
            repeat(times) {
                log.add(name)
                simulation.update(time)
                // The shared Time is advanced after each call, so repeated and nested strategies
                // see the later time.
                time.currentStepElapsedSeconds += 0.5
            }
        }
    }

    @Test
    fun updatesDirectlyThroughAStrategyOrAChain() {
        val time = Time(1.0)
        Updater(simulation).update(time)
        assertEquals(listOf("sim@1.0"), log)

        log.clear()
        Updater(simulation, repeating("s", 2)).update(time)
        assertEquals(listOf("s", "sim@1.0", "s", "sim@1.5"), log)

        log.clear()
        // The outer strategy wraps the inner one, and both add 0.5 per step, so the second
        // simulation call sees 1.0.
        Updater(simulation, repeating("outer", 2), repeating("inner", 1)).update(Time())
        assertEquals(listOf("outer", "inner", "sim@0.0", "outer", "inner", "sim@1.0"), log)

        log.clear()
        // With a null simulation, the chained strategies still run and only their names are
        // logged. Clearing the strategy later returns to a direct call.
        val updater = Updater(null, ChainedStrategy(repeating("a", 1), repeating("b", 1), repeating("c", 2)))
        updater.update(Time())
        assertEquals(listOf("a", "b", "c", "c"), log)
        updater.simulation = simulation
        updater.updateStrategy = null
        updater.update(Time(3.0))
        assertEquals("sim@3.0", log.last())
    }
}
