package org.demotweaker

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import java.io.File
import java.util.TreeMap
import java.util.concurrent.ConcurrentLinkedQueue
import javafx.animation.AnimationTimer
import javafx.application.Platform
import javafx.scene.Scene
import javafx.scene.control.Label
import javafx.stage.Stage
import org.zalvavo.time.Time
import org.zalvavo.ui.HeaderPane
import org.zalvavo.ui.action

/**
 * The timeline of a demo. Its variables take their values from the settings file at
 * [settingsPath] (JSON: variable name to an object from step number to value), one step being
 * 1 / [stepsPerSecond] seconds. A window titled "Tweaker" plays, pauses and restarts it.
 */
class Tweaker(val settingsPath: String, val lengthSeconds: Float, val stepsPerSecond: Float) {

    private val settings: Map<String, TreeMap<Int, Float>> = loadSettings()
    private val variables = HashMap<String, Variable>()
    private val listeners = ArrayList<StepListener>()

    val time = Time()
    var playing = true
        private set
    private var lastUpdateNanos = 0L

    /** The presses of the window's buttons, done by the next [update]. */
    private val commands = ConcurrentLinkedQueue<Command>()

    private enum class Command { PLAY, PAUSE, RESTART }

    init {
        openWindow()
    }

    val step: Double get() = time.currentStepElapsedSeconds * stepsPerSecond

    /**
     * The variable [name], made with [default] on first use.
     */
    fun variable(name: String, default: Float): Variable =
        variables.getOrPut(name) { Variable(name, default, settings[name] ?: TreeMap()) }

    /**
     * The value of the variable [name] at the current step.
     */
    fun value(name: String, default: Float): Float = variable(name, default).valueAt(step)

    fun value(name: String): Float = value(name, 0f)

    fun addListener(listener: StepListener) {
        listeners.add(listener)
    }

    /**
     * Does the presses of the window's buttons, then advances the time by the wall-clock time since
     * the previous update while playing, and tells the listeners.
     */
    fun update() {
        val now = System.nanoTime()
        while (true) {
            when (commands.poll() ?: break) {
                Command.PAUSE -> if (playing) {
                    playing = false
                    listeners.forEach { it.onPaused(time) }
                }
                Command.PLAY -> if (!playing) {
                    playing = true
                    lastUpdateNanos = now
                    listeners.forEach { it.onPlaying(time) }
                }
                Command.RESTART -> {
                    time.currentStepElapsedSeconds = 0.0
                    playing = true
                    lastUpdateNanos = now
                    listeners.forEach { it.onRestarted(time) }
                }
            }
        }
        // The first update only starts the clock.
        if (playing && lastUpdateNanos != 0L) time.currentStepElapsedSeconds += (now - lastUpdateNanos) / 1e9
        lastUpdateNanos = now
        listeners.forEach { it.onUpdate(time) }
    }

    fun play() { commands.add(Command.PLAY) }
    fun pause() { commands.add(Command.PAUSE) }
    fun restart() { commands.add(Command.RESTART) }

    private fun loadSettings(): Map<String, TreeMap<Int, Float>> {
        val json: JsonObject = try {
            File(settingsPath).reader().use { Klaxon().parseJsonObject(it) }
        } catch (e: Exception) {
            throw IllegalArgumentException("Can't read the tweaker settings file '$settingsPath': ${e.message}", e)
        }
        return json.mapValues { (name, steps) ->
            require(steps is JsonObject) { "The settings of '$name' in '$settingsPath' are not an object from step to value." }
            steps.entries.associateTo(TreeMap()) { (step, value) -> step.toInt() to (value as Number).toFloat() }
        }
    }

    private fun openWindow() {
        try {
            Platform.startup {}
        } catch (alreadyStarted: IllegalStateException) {
        }
        Platform.setImplicitExit(false)
        Platform.runLater {
            val timeLabel = Label()
            val pane = HeaderPane("Tweaker", timeLabel)
            pane.isCollapsible = false
            listOf(action("Play", { play() }), action("Pause", { pause() }), action("Restart", { restart() }))
                .forEach { pane.addActionToHeader(it) }
            val stepCount = (lengthSeconds * stepsPerSecond).toInt()
            object : AnimationTimer() {
                override fun handle(nanos: Long) {
                    timeLabel.text = "%.1f / %.0f s, step %d / %d%s".format(time.currentStepElapsedSeconds, lengthSeconds,
                        step.toInt(), stepCount, if (playing) "" else " (paused)")
                }
            }.start()
            Stage().apply {
                title = "Tweaker"
                scene = Scene(pane, 420.0, 90.0)
                show()
            }
        }
    }
}
