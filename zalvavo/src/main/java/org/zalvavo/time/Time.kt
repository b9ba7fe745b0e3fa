package org.zalvavo.time

/**
 * The clock of a simulation, handed to each update.
 */
class Time(
    /**
     * Seconds from the start of the simulation to the current update step.
     */
    var currentStepElapsedSeconds: Double = 0.0
)
