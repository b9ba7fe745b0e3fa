package org.demotweaker

import org.zalvavo.time.Time

/**
 * Told of the timeline of a [Tweaker], always on the thread that calls [Tweaker.update].
 */
interface StepListener {
    /** After each update of the time. */
    fun onUpdate(time: Time)

    /** After the time was put back to 0; it then plays. */
    fun onRestarted(time: Time)

    fun onPaused(time: Time)

    fun onPlaying(time: Time)
}
