/*
 * Tests Tweaker against settings written to temporary files: values per step, a swapped
 * interpolator, the window's buttons and unreadable files. The at() helper sets the time directly,
 * so value() reads the step without any update; only the window test calls update(), which applies
 * queued presses and their listener events.
 */
package org.demotweaker

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.scene.control.Button
import javafx.stage.Stage
import javafx.stage.Window
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.zalvavo.interpolation.interpolators.PowInterpolator
import org.zalvavo.time.Time

class TweakerTest {
    private fun tweaker(settings: String, stepsPerSecond: Float = 1f): Tweaker {
        val file = File.createTempFile("tweakerSettings", ".json").apply { deleteOnExit(); writeText(settings) }
        return Tweaker(file.path, 10f, stepsPerSecond)
    }

    private fun Tweaker.at(seconds: Double): Tweaker = apply { time.currentStepElapsedSeconds = seconds }

    @Test
    fun valuesHoldAndInterpolateWithinAStep() {
        val tweaker = tweaker("""{"a": {"0": 1, "4": 3, "6": 2}, "b": {"2": 10}}""", stepsPerSecond = 2f)
        assertEquals(1f, tweaker.at(0.0).value("a"))
        assertEquals(1f, tweaker.at(1.25).value("a"))
        // At 2 steps per second 1.75 s is step 3.5, running from 1 (step 3, given at 0) to 3 (step
        // 4), so 2; 2.75 s runs from 3 to 2, giving 2.5.
        assertEquals(2f, tweaker.at(1.75).value("a"), 1e-6f)
        assertEquals(3f, tweaker.at(2.0).value("a"))
        assertEquals(3f, tweaker.at(2.5).value("a"))
        assertEquals(2.5f, tweaker.at(2.75).value("a"), 1e-6f)
        // Step 200 lies past the last given step, so both ends hold step 6's value 2.
        assertEquals(2f, tweaker.at(100.0).value("a"))

        assertEquals(7f, tweaker.at(0.0).value("b", 7f))
        // Step 1.5 runs from the default 7, as no value of b comes at or before step 1, to 10 at
        // step 2.
        assertEquals(8.5f, tweaker.at(0.75).value("b", 7f), 1e-6f)
        assertEquals(10f, tweaker.at(1.0).value("b"))
        // The first call creates the variable with default 5; later calls reuse it, ignoring their
        // default.
        assertEquals(5f, tweaker.value("unnamed", 5f))
        assertEquals(5f, tweaker.value("unnamed"))
        assertEquals(0f, tweaker.value("other"))
    }

    @Test
    fun powInterpolatorHoldsThenSnaps() {
        val tweaker = tweaker("""{"cameraMode": {"0": 1, "2": 3}}""")
        tweaker.variable("cameraMode", 1f).interpolator = PowInterpolator(10.0)
        // With exponent 10, t = 0.5 gives 1.002 and 0.9 about 1.70, both truncating to 1; 0.999
        // gives about 2.98.
        assertEquals(1, tweaker.at(1.5).value("cameraMode").toInt())
        assertEquals(1, tweaker.at(1.9).value("cameraMode").toInt())
        assertEquals(3, tweaker.at(2.0).value("cameraMode").toInt())
        assertEquals(2.98f, tweaker.at(1.999).value("cameraMode"), 0.01f)
        assertEquals(1.5f, tweaker("""{"cameraMode": {"0": 1, "2": 3}}""").at(1.25).value("cameraMode", 1f), 1e-6f)
    }

    private class Recorder : StepListener {
        val events = ArrayList<String>()
        override fun onUpdate(time: Time) {}
        override fun onRestarted(time: Time) { events.add("restarted") }
        override fun onPaused(time: Time) { events.add("paused") }
        override fun onPlaying(time: Time) { events.add("playing") }
    }

    /** Presses the button [text] of each window titled "Tweaker". */
    private fun press(text: String) {
        val done = CompletableFuture<Unit>()
        Platform.runLater {
            Window.getWindows().filterIsInstance<Stage>().filter { it.title == "Tweaker" }.forEach { stage ->
                stage.scene.root.lookupAll(".button").filterIsInstance<Button>().first { it.text == text }.fire()
            }
            done.complete(Unit)
        }
        done.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun windowButtonsPausePlayAndRestartOnTheNextUpdate() {
        val tweaker = tweaker("{}")
        // The window opens on the JavaFX thread. Other tweakers' windows get the same presses,
        // which only reach their own tweakers.
        Thread.sleep(500)
        val recorder = Recorder()
        tweaker.addListener(recorder)
        // No earlier update set lastUpdateNanos, so no time is added yet.
        tweaker.update()
        assertEquals(0.0, tweaker.time.currentStepElapsedSeconds)
        Thread.sleep(50)
        tweaker.update()
        assertTrue(tweaker.time.currentStepElapsedSeconds >= 0.05)

        press("Pause")
        // A press only queues a command; nothing happens before the next update.
        assertEquals(emptyList<String>(), recorder.events)
        tweaker.update()
        val paused = tweaker.time.currentStepElapsedSeconds
        Thread.sleep(50)
        // A second Pause while paused is dropped without an event, and the paused clock ignores
        // the sleep.
        press("Pause")
        tweaker.update()
        assertEquals(paused, tweaker.time.currentStepElapsedSeconds)
        assertEquals(listOf("paused"), recorder.events)

        press("Play")
        // Play resets the last update time, so the paused gap is not added.
        tweaker.update()
        assertEquals(paused, tweaker.time.currentStepElapsedSeconds, 0.01)
        Thread.sleep(50)
        press("Play")
        tweaker.update()
        assertTrue(tweaker.time.currentStepElapsedSeconds >= paused + 0.05)
        assertEquals(listOf("paused", "playing"), recorder.events)

        press("Pause")
        // Both queued commands run in order within one update: Pause emits paused, then Restart
        // zeroes the time, resumes playing and emits restarted.
        press("Restart")
        tweaker.update()
        assertEquals(0.0, tweaker.time.currentStepElapsedSeconds, 0.01)
        assertTrue(tweaker.playing)
        assertEquals(listOf("paused", "playing", "paused", "restarted"), recorder.events)
    }

    @Test
    fun missingOrBrokenSettingsNameTheFile() {
        val missing = assertThrows<IllegalArgumentException> { Tweaker("/no/such/tweakerSettings.json", 10f, 1f) }
        assertTrue(missing.message!!.contains("/no/such/tweakerSettings.json"))
        val broken = File.createTempFile("broken", ".json").apply { deleteOnExit(); writeText("{\"a\": {\"0\": ") }
        assertTrue(assertThrows<IllegalArgumentException> { Tweaker(broken.path, 10f, 1f) }.message!!.contains(broken.path))
    }
}
