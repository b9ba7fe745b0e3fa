/*
 * Extension helpers that connect JavaFX observables and ControlsFX actions to UI code. Each
 * listener helper wraps a lambda in a listener, registers it and returns it, so the caller can
 * detach it later. A list can mirror another list through a converter, with an identity map from
 * each source element to its copy so that removals find the right copy. Actions can run behind a
 * yes/no dialog, and bars built from an action group follow that group's list. A map entry can be
 * exposed as a property synchronised both ways, guarded against echo loops.
 */
package org.zalvavo.ui

import java.util.concurrent.atomic.AtomicBoolean
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableBooleanValue
import javafx.beans.value.ObservableValue
import javafx.collections.FXCollections
import javafx.collections.ListChangeListener
import javafx.collections.MapChangeListener
import javafx.collections.ObservableList
import javafx.collections.ObservableMap
import javafx.event.ActionEvent
import javafx.geometry.Insets
import javafx.scene.Group
import javafx.scene.Node
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.control.ToolBar
import javafx.scene.input.KeyCombination
import javafx.scene.layout.Border
import javafx.scene.shape.Line
import javafx.scene.shape.Rectangle
import javafx.stage.Window
import kotlin.math.absoluteValue
import kotlin.reflect.KClass
import org.controlsfx.control.action.Action
import org.controlsfx.control.action.ActionGroup
import org.controlsfx.control.action.ActionUtils
import org.zalvavo.math.min

/**
 * The handler receives only the new value; the old value and the observable are dropped.
 */
fun <T> ObservableValue<T>.addChangeListener( changeHandler: (newVal: T)->Unit ): ChangeListener<T> {
    val listener = object : ChangeListener<T> {
        override fun changed(observable: ObservableValue<out T>, oldValue: T?, newValue: T?) {
            // The interface types newValue as nullable, and the erased cast to T lets a null pass
            // through unchanged.
            @Suppress("UNCHECKED_CAST")
            changeHandler(newValue as T)
        }
    }
    addListener( listener )
    return listener
}
/**
 * The handler runs once per added element through the adapter's onAdded; removals are ignored.
 */
fun <T> ObservableList<T>.addAdditionListener( additionHandler: (newVal: T)->Unit ): ListChangeListener<T> {
    val listener = object : ListChangeListenerAdapter<T> {
        override fun onAdded(element: T) {
            additionHandler(element)
        }
    }
    addListener( listener )
    return listener
}
/**
 * The handler runs once per removed element; additions are ignored.
 */
fun <T> ObservableList<T>.addRemovalListener( removalHandler: (newVal: T)->Unit ): ListChangeListener<T> {
    val listener = object : ListChangeListenerAdapter<T> {
        override fun onRemoved(element: T) {
            removalHandler(element)
        }
    }
    addListener( listener )
    return listener
}

/**
 * Shows a modal dialog and blocks until it closes. The result is true only for YES; closing the
 * dialog any other way gives an empty result and so false.
 */
fun areYouSure(
        title: String,
        description: String = title,
        headerText: String? = null,
        owner: Window? = null
) : Boolean {
    val sure = Alert(Alert.AlertType.CONFIRMATION, description, ButtonType.YES, ButtonType.NO)
    sure.setTitle( title )
    sure.setHeaderText( headerText )
    sure.initOwner( owner )

    val result = sure.showAndWait()

    return result.isPresent() && result.get() == ButtonType.YES
}
/**
 * The owner comes from the node's scene and window, so a node that is not in a window gives a null
 * owner instead of an error.
 */
fun areYouSure(
        title: String,
        description: String = title,
        headerText: String? = null,
        parent: Node? = null
) : Boolean = areYouSure( title, description, headerText, parent?.scene?.window )

/**
 * This list follows otherList from now on, and filter decides which source elements get a copy.
 * Copies are appended at the end, so their order follows arrival, not source positions. The
 * IdentityHashMap matches removals by reference, so two equal but distinct source elements keep
 * separate copies. Removing the returned listener stops the mirroring but leaves this list as it
 * is.
 */
fun <T,S> ObservableList<T>.bindWithConverter(otherList: ObservableList<S>, converter: (new: S) -> T, filter: (new: S) -> Boolean = {true} ): ListChangeListener<S> {
    val map = java.util.IdentityHashMap<S, T>()
    val list = this
    fun addOtherElement(otherElement: S) {
        if (filter(otherElement)) {
            val localElement = converter(otherElement)
            map.put(otherElement, localElement)
            list.add(localElement)
        }
    }
    // Existing elements are copied before the listener is attached, so none is copied twice.
    for( otherElement in otherList )
        addOtherElement(otherElement)
    val listener = object : ListChangeListenerAdapter<S> {
        override fun onAdded(otherElement: S) { addOtherElement(otherElement) }
        override fun onRemoved(otherElement: S) {
            // Elements rejected by filter never entered the map, so their removal is skipped.
            if (map.containsKey(otherElement)){
                val localElement = map.get(otherElement)
                map.remove(otherElement)
                @Suppress("UNCHECKED_CAST")
                list.remove(localElement as T)
            }
        }
    }
    otherList.addListener(listener)
    return listener
}

/**
 * By default each element becomes a Label of its toString, and that node is added to or removed
 * from the children as the list changes.
 */
fun <T> Group.bindChildren(elements: ObservableList<T>, uiFactory: (T) -> Node = { Label(it.toString()) }, filter: (T) -> Boolean = { true }): ListChangeListener<T> {
    return this.children.bindWithConverter(elements, uiFactory, filter)
}


/**** Javafx Shape/Node extensions ********************************************************************/

fun Line.set(x1: Double, y1: Double, x2: Double, y2: Double) {
    this.setStartX(x1)
    this.setEndX(x2)
    this.setStartY(y1)
    this.setEndY(y2)
}

fun Line.setStart(x: Double, y: Double) {
    this.setStartX(x)
    this.setStartY(y)
}
fun Line.setEnd(x: Double, y: Double) {
    this.setEndX(x)
    this.setEndY(y)
}
/**
 * Width and height are absolute differences, so the two corners may come in either order; for (5,
 * 1) and (2, 4) both are 3.
 */
fun Rectangle.setCorners(x1: Double, y1: Double, x2: Double, y2: Double) {
    this.setX(min(x1, x2))
    this.setY(min(y1, y2))
    this.setWidth((x2 - x1).absoluteValue)
    this.setHeight((y2 - y1).absoluteValue)
}
fun Rectangle.set(x: Double, y: Double, w: Double, h: Double) {
    this.setX(x)
    this.setY(y)
    this.setWidth(w)
    this.setHeight(h)
}
fun Rectangle.setPos(x: Double, y: Double) {
    this.setX(x)
    this.setY(y)
}
fun Rectangle.setSize(w: Double, h: Double) {
    this.setWidth(w)
    this.setHeight(h)
}



/**
 * The listener is registered before the list is returned, so it sees every change made to the
 * list.
 */
fun <T> observableList(listener: ListChangeListenerAdapter<T>? = null): ObservableList<T> {
    val list = FXCollections.observableArrayList<T>()
    if (listener != null) list.addListener(listener)
    return list
}

/**
 * Only the options that are passed get applied. If showConfirmationMessage is given, it is asked
 * for a message each time the action fires: a null message runs onAction at once, and any other
 * message runs it only after YES.
 */
fun action(
        name: String,
        onAction: (ActionEvent) -> Unit,
        description: String? = null,
        graphic: Node? = null,
        accelerator: KeyCombination? = null,
        showConfirmationMessage: ((ActionEvent) -> String?)? = null,
        disabledBinding: ObservableBooleanValue? = null,
        actionCollection: MutableList<Action>? = null,
        actionGroup: ActionGroup? = null
): Action {
    val actionCode: (ActionEvent) -> Unit = actionCode@{
        if (showConfirmationMessage != null) {
            val msg = showConfirmationMessage(it);
            // The dialog title is the name with a question mark, so an action named Delete asks
            // Delete?. A source that is not a Node gives the dialog no owner.
            if (msg != null && !areYouSure("$name?", msg, parent = it.source as? Node))
                return@actionCode
        }
        onAction(it)
    }
    val action = Action(name, actionCode)
    if (description != null) action.setLongText(description)
    if (graphic != null) action.setGraphic(graphic)
    if (accelerator != null) action.setAccelerator(accelerator)
    // The disabled state is bound rather than set, so it keeps following the observable, and a
    // direct set would fail while the binding holds.
    if (disabledBinding != null) action.disabledProperty().bind(disabledBinding)
    if (actionCollection != null) actionCollection.add(action)
    if (actionGroup != null) actionGroup.getActions().add(action)
    return action
}

/**
 * A change to the key in the map updates the property, and setting the property writes the value
 * back under the key.
 */
fun <K, V, T : Any> ObservableMap<K,V>.createNullableLookupProperty( key: K, type: KClass<T>, defaultValue: T? = null ): SimpleObjectProperty<T> {
    val property = SimpleObjectProperty<T>()
    // A null value, or one of another type, gives the default instead of a failed cast. The
    // object type is used, since a value in a map is always boxed.
    @Suppress("UNCHECKED_CAST") // we just checked for that
    fun valueOrDefault(value: Any?): T? = if (value != null && type.javaObjectType.isAssignableFrom(value.javaClass)) value as T else defaultValue
    // The property starts from the map's value. It is set before the listeners, so the map is
    // left unchanged.
    property.value = valueOrDefault(this[key])
    // Both directions share this guard. Whichever listener runs first sets it, so the write it
    // causes on the other side returns at once instead of bouncing back.
    val updateOngoing = AtomicBoolean(false)
    addListener( object: MapChangeListener<K,V> {
        override fun onChanged(change: MapChangeListener.Change<out K, out V>) {
            // Changes to other keys return before the guard is touched, so they never hold it.
            if (change.key != key) return
            if (updateOngoing.getAndSet(true)) return // don't change update and don't change it the second time if we were just called!

            // A removal on its own resets the property to the default. A replacement reports both
            // removed and added, and its new value goes through the type check.
            if (change.wasRemoved() && !change.wasAdded())
                property.value = defaultValue
            else if (change.wasAdded())
                property.value = valueOrDefault(change.valueAdded)

            updateOngoing.set(false)
        }
    })
    // The map write here fires the map listener, which finds the guard set and leaves the property
    // alone.
    property.addChangeListener {
        if (!updateOngoing.getAndSet(true)) {
            @Suppress("UNCHECKED_CAST")
            this[key] = it as V
            updateOngoing.set(false)
        }
    }
    return property
}
/**
 * Same as the nullable form, but a missing key or a value of the wrong type falls back to the
 * default, which cannot be null.
 */
fun <K, V, T : Any> ObservableMap<K,V>.createLookupProperty( key: K, type: KClass<T>, defaultValue: T ): SimpleObjectProperty<T> {
    return createNullableLookupProperty( key, type, defaultValue )
}


/**
 * When hiding is on, visibility starts from whether the group has actions and is recomputed on
 * every change to its list.
 */
fun ActionGroup.createToolbar(actionTextBehavior: ActionUtils.ActionTextBehavior = ActionUtils.ActionTextBehavior.SHOW, hideToolbarWhenEmpty: Boolean = true): ToolBar {
    val toolBar = org.controlsfx.control.action.ActionUtils.createToolBar(this.getActions(), actionTextBehavior)
    if (hideToolbarWhenEmpty) {
        toolBar.visibleProperty().value = !this.getActions().isEmpty()
        this.getActions().addListener(object : ListChangeListener<org.controlsfx.control.action.Action> {
            override fun onChanged(change: ListChangeListener.Change<out org.controlsfx.control.action.Action>) {
                toolBar.visibleProperty().value = !this@createToolbar.getActions().isEmpty()
            }
        })
    }
    return toolBar
}
/**
 * The bar itself is hidden by the same emptiness rule as createToolbar.
 */
fun ActionGroup.createButtonBar(hideButtonBarWhenEmpty: Boolean = true, hideButtonWhenDisabled: Boolean = true): ButtonBar {
    val buttonBar = org.controlsfx.control.action.ActionUtils.createButtonBar(this.getActions())

    if (hideButtonBarWhenEmpty) {
        buttonBar.visibleProperty().value = !this.getActions().isEmpty()
        this.getActions().addListener(object : ListChangeListener<org.controlsfx.control.action.Action> {
            override fun onChanged(change: ListChangeListener.Change<out org.controlsfx.control.action.Action>) {
                buttonBar.visibleProperty().value = !this@createButtonBar.getActions().isEmpty()
            }
        })
    }
    // Each button is shown only while it is enabled. Existing buttons are bound here, and buttons
    // added later are bound through the addition listener.
    if (hideButtonWhenDisabled) {
        for (button in buttonBar.getButtons())
            button.visibleProperty().bind(button.disableProperty().not())
        buttonBar.getButtons().addAdditionListener {
            it.visibleProperty().bind(it.disableProperty().not())
        }
    }

    return buttonBar
}
fun Action.createButton(actionTextBehavior: ActionUtils.ActionTextBehavior = ActionUtils.ActionTextBehavior.SHOW): Button {
    return org.controlsfx.control.action.ActionUtils.createButton(this, actionTextBehavior)
}




/**
 * Goes through the node's scene to its window, so the node must already be in a scene.
 */
val Node.window : Window
    get() = this.getScene().getWindow()


/**
 * The content is stretched to the viewport's width and scrolls vertically only when it is taller
 * than the viewport. Padding and border are cleared, so the pane adds no frame.
 */
fun Node.wrapInScrollPane(): ScrollPane {
    val scrollPane = ScrollPane(this)
    scrollPane.setFitToWidth(true)
    scrollPane.vbarPolicy = javafx.scene.control.ScrollPane.ScrollBarPolicy.AS_NEEDED
    scrollPane.setPadding(Insets.EMPTY)
    scrollPane.setBorder(Border.EMPTY)
    return scrollPane
}
