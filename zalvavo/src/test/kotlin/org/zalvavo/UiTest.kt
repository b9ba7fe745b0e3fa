/*
 * Tests the JavaFX helpers: HeaderPane with its header toolbar, the action factory, toolbar and
 * button-bar builders, list binding and listener adapters, map-backed lookup properties, and shape
 * setters. Tests that build controls run their body through onFx on the FX application thread,
 * while the list, property and shape tests run directly on the JUnit thread. The toolkit is
 * started once for the class before any test.
 */
package org.zalvavo

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleStringProperty
import javafx.collections.FXCollections
import javafx.event.ActionEvent
import javafx.scene.Group
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.shape.Line
import javafx.scene.shape.Rectangle
import org.controlsfx.control.action.Action
import org.controlsfx.control.action.ActionGroup
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.zalvavo.ui.HeaderPane
import org.zalvavo.ui.ListChangeListenerAdapter
import org.zalvavo.ui.action
import org.zalvavo.ui.addAdditionListener
import org.zalvavo.ui.addChangeListener
import org.zalvavo.ui.addRemovalListener
import org.zalvavo.ui.bindChildren
import org.zalvavo.ui.bindWithConverter
import org.zalvavo.ui.createButtonBar
import org.zalvavo.ui.createLookupProperty
import org.zalvavo.ui.createNullableLookupProperty
import org.zalvavo.ui.createToolbar
import org.zalvavo.ui.observableList
import org.zalvavo.ui.set
import org.zalvavo.ui.setCorners
import org.zalvavo.ui.wrapInScrollPane

class UiTest {
    companion object {
        @BeforeAll
        @JvmStatic
        fun startToolkit() {
            // Platform.startup throws IllegalStateException when the toolkit is already running,
            // so that case is ignored.
            try { Platform.startup {} } catch (alreadyStarted: IllegalStateException) {}
        }
    }

    /**
     * Queues the block on the FX thread and waits up to 20 seconds for it. Any throwable,
     * assertion failures included, completes the future exceptionally, so get rethrows it wrapped
     * in an ExecutionException and the test fails on the JUnit thread; a block that does not
     * finish in time gives a TimeoutException.
     */
    private fun onFx(block: () -> Unit) {
        val done = CompletableFuture<Unit>()
        Platform.runLater { try { block(); done.complete(Unit) } catch (t: Throwable) { done.completeExceptionally(t) } }
        done.get(20, TimeUnit.SECONDS)
    }

    @Test
    fun headerPaneShowsTitleAndActionButtons() = onFx {
        val runs = ArrayList<String>()
        val pane = HeaderPane("Tweaker", Label("content"))
        assertEquals("Tweaker", pane.titleLabel.text)
        // The pane's own text stays empty, and its header node is used as the graphic.
        assertEquals("", pane.text)
        assertSame(pane.header, pane.graphic)
        pane.title = "Renamed"
        assertEquals("Renamed", pane.titleProperty.value)

        pane.addActionToHeader(action("Play", { runs.add("play") }))
        val group = ActionGroup("More", action("Pause", { runs.add("pause") }))
        // The toolbar follows the group's action list live. After Restart is added and Pause is
        // removed at index 0, the buttons read Play and Restart.
        pane.addActionsToHeader(group)
        assertEquals(listOf("Play", "Pause"), pane.actionsToolbar.items.map { (it as Button).text })
        pane.actionsToolbar.items.forEach { (it as Button).fire() }
        assertEquals(listOf("play", "pause"), runs)
        group.actions.add(Action("Restart"))
        group.actions.removeAt(0)
        assertEquals(listOf("Play", "Restart"), pane.actionsToolbar.items.map { (it as Button).text })
    }

    @Test
    fun actionsToolbarsAndButtonBars() = onFx {
        val runs = ArrayList<String>()
        val disabled = SimpleBooleanProperty(true)
        val collection = ArrayList<Action>()
        val group = ActionGroup("Group")
        // The action adds itself to the given collection and group and takes its disabled state
        // from the binding. With the confirmation returning null, handle still runs the body once
        // the binding is false.
        val confirmed = action("Save", { runs.add("save") }, "Saves", showConfirmationMessage = { null },
            disabledBinding = disabled, actionCollection = collection, actionGroup = group)
        assertEquals("Saves", confirmed.longText)
        assertEquals(listOf(confirmed), collection)
        assertEquals(listOf(confirmed), group.actions)
        assertTrue(confirmed.isDisabled)
        disabled.set(false)
        confirmed.handle(ActionEvent())
        assertEquals(listOf("save"), runs)

        val empty = ActionGroup("Empty")
        // The toolbar is hidden while its group is empty and becomes visible once an action is
        // added.
        val toolbar = empty.createToolbar()
        assertFalse(toolbar.isVisible)
        empty.actions.add(Action("Go"))
        assertTrue(toolbar.isVisible)

        val barGroup = ActionGroup("Bar", Action("Ok"))
        val bar = barGroup.createButtonBar()
        assertTrue(bar.isVisible)
        val button = bar.buttons[0]
        // Disabling the action hides its button in the bar.
        barGroup.actions[0].isDisabled = true
        assertFalse(button.isVisible)
        val scroll = Label("long").wrapInScrollPane()
        assertTrue(scroll.isFitToWidth)
    }

    @Test
    fun listBindingAndListeners() {
        val source = FXCollections.observableArrayList(1, 2, 3)
        val target = FXCollections.observableArrayList<String>()
        // Each source element is converted with the first lambda and kept only if the filter
        // passes, so 2 never appears. After add 4, remove 1 and add 2, the source is [2, 3, 4, 2]
        // and the target is #3, #4.
        target.bindWithConverter(source, { "#$it" }, { it != 2 })
        assertEquals(listOf("#1", "#3"), target)
        source.add(4)
        source.remove(Integer.valueOf(1))
        source.add(2)
        assertEquals(listOf("#3", "#4"), target)

        val events = ArrayList<String>()
        source.addAdditionListener { events.add("+$it") }
        source.addRemovalListener { events.add("-$it") }
        // setAll replaces all four elements, so there are four removals and one addition; the
        // events are sorted because their relative order is not fixed by the assertion.
        source.setAll(7)
        assertEquals(listOf("+7", "-2", "-2", "-3", "-4"), events.sorted())

        // Only onAdded is overridden, and addAll of two elements reports each one.
        val adapted = observableList(object : ListChangeListenerAdapter<String> {
            override fun onAdded(element: String) { events.add("added $element") }
        })
        adapted.addAll("a", "b")
        assertEquals(listOf("added a", "added b"), events.takeLast(2))

        val text = SimpleStringProperty("old")
        text.addChangeListener { events.add("changed $it") }
        text.set("new")
        assertEquals("changed new", events.last())

        val labels = Group()
        // bindChildren creates one Label per string, in list order.
        labels.bindChildren(FXCollections.observableArrayList("x", "y"))
        assertEquals(listOf("x", "y"), labels.children.map { (it as Label).text })
    }

    @Test
    fun lookupPropertiesFollowTheirMapKey() {
        // A lookup property reads the map value when its type matches and the default otherwise.
        // Creating one does not overwrite the map, so name stays 7. The nullable property falls
        // back to 1.0 when the value is a String or the key is removed, and writing either
        // property writes the map.
        val map = FXCollections.observableHashMap<String, Any>()
        map["speed"] = 3.0
        map["name"] = 7
        assertEquals(3.0, map.createLookupProperty("speed", Double::class, 1.0).value)
        assertEquals(0.5, map.createLookupProperty("missing", Double::class, 0.5).value)
        val nullable = map.createNullableLookupProperty("speed", Double::class, 1.0)
        val plain = map.createLookupProperty("name", String::class, "none")
        assertEquals("none", plain.value)
        assertEquals(7, map["name"])
        map["speed"] = 2.5
        assertEquals(2.5, nullable.value)
        map["speed"] = "fast"
        assertEquals(1.0, nullable.value)
        nullable.value = 4.0
        assertEquals(4.0, map["speed"])
        map.remove("speed")
        assertEquals(1.0, nullable.value)
        plain.value = "Ann"
        assertEquals("Ann", map["name"])
    }

    @Test
    fun shapeSetters() {
        val line = Line()
        line.set(1.0, 2.0, 3.0, 4.0)
        assertEquals(listOf(1.0, 2.0, 3.0, 4.0), listOf(line.startX, line.startY, line.endX, line.endY))
        val rect = Rectangle()
        // setCorners takes two corners in any order: x = min(5, 2) = 2, y = 1, w = 3, h = 3.
        rect.setCorners(5.0, 1.0, 2.0, 4.0)
        assertEquals(listOf(2.0, 1.0, 3.0, 3.0), listOf(rect.x, rect.y, rect.width, rect.height))
        rect.set(0.0, 1.0, 2.0, 3.0)
        assertEquals(listOf(0.0, 1.0, 2.0, 3.0), listOf(rect.x, rect.y, rect.width, rect.height))
    }
}
