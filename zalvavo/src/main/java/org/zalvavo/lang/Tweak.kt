package org.zalvavo.lang

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.io.Reader
import java.io.Writer

import javafx.collections.FXCollections
import javafx.collections.ObservableList

import org.zalvavo.lang.serialization.JsonTweakSerializer
import org.zalvavo.lang.serialization.TweakLangSerializer
import org.zalvavo.lang.serialization.TweakSerializer
import org.zalvavo.lang.tweakfun.TweakFun
import org.zalvavo.strings.CodeBuilder
import org.zalvavo.strings.CodeBuilding
import org.zalvavo.symbol.Symbol

import tornadofx.getProperty
import tornadofx.move
import tornadofx.property

/**
 * A tweak is a value in the tweak tree. A value can either be entered directly or be computed using a function.
 *
 * Tweaks are organized into a tree. A tweak tree together with a function can be serialised and shared with other
 * people.
 */
class Tweak<T: Any> (
        override val type: Class<T>,
        name: Symbol,
        val initialValue: T,
        description: String? = null,
        updater: TweakFun<T>? = null
): ContextNode<T>, CodeBuilding {
    override var name by property(name)
    override var description by property(description)
    override var value by property(initialValue)
    var updater by property(updater)

    /**
     * All children have this tweak as their parent. This parent is not necessarily the context of the children,
     * since children may look up values using the root as context.
     */
    override var parent: Tweak<*>? = null
        /**
         * Only add and remove change parent, which keeps it in step with the parent's children
         * list.
         */
        private set

    private val childrenEditable = FXCollections.observableArrayList<Tweak<*>>()
    /**
     * A read-only view: all changes go through add and remove so each child's parent stays
     * correct.
     */
    override val children: ObservableList<Tweak<*>> = FXCollections.unmodifiableObservableList(childrenEditable)

    /**
     * A list of 'updateListeners' that get notified after the tweak has been updated.
     */
    private var updateListeners: ArrayList<(Tweak<T>) -> Unit>? = null

    // # Properties

    val nameProperty = getProperty(Tweak<T>::name)
    val descriptionProperty = getProperty(Tweak<T>::description)
    val valueProperty = getProperty(Tweak<T>::value)
    val updaterProperty = getProperty(Tweak<T>::updater)


    // # Relationships

    override val root: Tweak<*>
        get() = parent?.root ?: this

    override val isRoot: Boolean
        get() = parent == null

    /**
     * Returns true if the given 'tweak' is this tweaks parent or if it is any of it's parents.
     */
    fun hasParentage (tweak: Tweak<*>): Boolean {
        if (parent == null)
            return false

        if (parent == tweak)
            return true

        return parent!!.hasParentage(tweak)
    }

    /**
     * Retrieves a child tweak with the given name. Returns null, if there is none.
     */
    operator fun get(name: String): Tweak<*>? = get(Symbol.get(name))

    /**
     * Retrieves a child tweak with the given name. Returns null, if there is none.
     */
    override operator fun get(name: Symbol): Tweak<*>? = children.firstOrNull { it.name == name }

    /**
     * Retrieves the tweak the given [ref] points to. A ref starting from the root is resolved by the root, unless
     * this tweak is the root. A ref without a head points to this tweak, otherwise the head names a child, which
     * then resolves the tail. Returns null, if there is none.
     */
    override operator fun get (ref: Ref): Tweak<*>? = when {
        // Delegates to the root only once. The root's isRoot is true, so it resolves the head and
        // tail itself instead of recursing here again.
        ref.fromRoot && !isRoot -> root.get(ref)
        ref.head == null -> this
        ref.tail == null -> get(ref.head!!)
        else -> get(ref.head!!)?.get(ref.tail!!)
    }

    /**
     * Set all values of the this tweak and all it's children (recursively) to their initial values.
     */
    fun reset () {
        // Children are reset before this tweak. Update listeners are not notified.
        children.forEach {
            it.reset()
        }
        value = initialValue
    }

    /**
     * Updates all of the tweak's children, then the tweak itself, and notifies the update listeners.
     */
    fun update () {
        // Children are updated first, so the updater computes from their fresh values. Because
        // this runs bottom-up, the root is computed last.
        children.forEach {
            it.update()
        }

        updater?.let {
            value = it.calculate(this)
        }

        // Listeners run even without an updater, after the value has been assigned.
        updateListeners?.forEach { it(this) }
    }

    /**
     * Adds the given [child] to the children list and makes this tweak its parent.
     */
    fun <C: Any> add (child: Tweak<C>): Tweak<C> {
        // This is checked before the removal by name below, so re-adding an existing child fails
        // instead of detaching it.
        if (children.contains(child))
            throw IllegalArgumentException("The tweak '${child.name}' is already contained in '$name'!")

        if (child == this)
            throw IllegalArgumentException("Can't add a tweak to itself!")

        // Adding an ancestor would create a cycle, and then root and hasParentage would recurse
        // without end.
        if (hasParentage(child))
            throw IllegalArgumentException("Can't add a tweak to one of it's children or grandchildren!")

        // remove old tweak, if existent
        remove(child.name)

        // remove the tweak from it's parent, if it has one
        child.parent?.remove(child)

        // assign the child it's new parent and add it to this tweaks children
        child.parent = this
        // The removal by name above means a sibling with the same name is replaced and its parent
        // cleared. Names stay unique among children.
        childrenEditable.add(child)

        return child
    }

    /**
     * Creates a tweak with the given [name] and [initialValue] and then adds is using [Tweak.add]. It can be further
     * initialized in the [builder] block.
     */
    fun <C: Any> add (
            name: String,
            initialValue: C,
            description: String? = null,
            updater: TweakFun<C>? = null,
            type: Class<C> = initialValue.javaClass,
            builder: Tweak<C>.() -> Unit = {}
    ): Tweak<C> {
        val symbol = Symbol.get(name)

        val tweak = add(Tweak<C>(type, name=symbol, initialValue=initialValue, description=description, updater=updater))
        // Runs after attachment, so parent and root are already set inside the builder.
        builder(tweak)

        return tweak
    }

    /**
     * Removes the given [child] from this tweak's children.
     */
    fun remove(child: Tweak<*>): Boolean {
        // The parent is cleared only if the child was actually in this list. A tweak owned by
        // another parent is left untouched.
        val removed = childrenEditable.remove(child)

        if (removed)
            child.parent = null

        return removed
    }

    /**
     * Removes the child with the given [childName] from this tweak's children.
     */
    fun remove(childName: Symbol): Boolean {
        val child = this[childName]

        return if (child != null)
            remove(child)
        else
            false
    }

    /**
     * Removes all children from this tweak.
     */
    fun removeAllChildren() {
        // Removing from the end avoids shifting the remaining elements.
        while (childrenEditable.isNotEmpty())
            remove(childrenEditable.last())
    }

    /**
     * Moves [child] to [newIndex] inside this tweak's children.
     */
    fun move(child: Tweak<*>, newIndex: Int) {
        childrenEditable.move(child, newIndex)
    }

    /**
     * Add an 'updateListener' that gets notified after the tweak has been updated.
     */
    fun addUpdateListener (listener: (Tweak<T>) -> Unit) {
        // The list is created on first use, so tweaks without listeners allocate none.
        if (updateListeners == null)
            updateListeners = arrayListOf<(Tweak<T>) -> Unit>()

        updateListeners!!.add(listener)
    }

    /**
     * Removes an 'updateListener', meaning that this listener will not get notified about updates any more.
     */
    fun removeUpdateListener (listener: (Tweak<T>) -> Unit) {
        // Lambdas compare by identity, so the same instance that was added must be passed.
        updateListeners?.remove(listener)
    }

    /**
     * Writes this tweak and its children in the tweak language. As in JSON, only tweaks without a
     * value type can be written.
     */
    override fun buildCode(builder: CodeBuilder) {
        require(type == NoValue::class.java) { "Class '${type.name}' not supported" }
        builder.line(TweakLangSerializer.tweakLine(this, opensBlock = children.isNotEmpty()))
        if (children.isNotEmpty()) {
            builder.indent()
            children.forEach { it.buildCode(builder) }
            builder.outdent()
            builder.line("}")
        }
    }

    /**
     * Saves the given Tweak to a string.
     */
    fun save(
        serializer: TweakSerializer = JsonTweakSerializer
    ): String = serializer.save(this)

    /**
     * Saves the given Tweak into the given [outputFile].
     */
    fun save(
        outputFile: File,
        serializer: TweakSerializer = JsonTweakSerializer,
    ) = serializer.save(this, outputFile)

    /**
     * Saves the given Tweak into the given [writer].
     */
    fun save(
        writer: Writer,
        serializer: TweakSerializer = JsonTweakSerializer,
    ) = serializer.save(this, writer)

    /**
     * Saves the given Tweak into the given [outputStream].
     */
    fun save(
        outputStream: OutputStream,
        serializer: TweakSerializer = JsonTweakSerializer,
    ) = serializer.save(this, outputStream)

    companion object {
        /**
         * Loads a tweak from the given [input] string.
         */
        fun load(
            input: String,
            serializer: TweakSerializer = JsonTweakSerializer
        ) = serializer.load(input)

        /**
         * Loads a tweak from the given [input] file.
         */
        fun load(
            input: File,
            serializer: TweakSerializer = JsonTweakSerializer
        ) = serializer.load(input)

        /**
         * Loads a tweak from the given [input] reader.
         */
        fun load(
            input: Reader,
            serializer: TweakSerializer = JsonTweakSerializer
        ) = serializer.load(input)

        /**
         * Loads a tweak from the given [input] stream.
         */
        fun load(
            input: InputStream,
            serializer: TweakSerializer = JsonTweakSerializer
        ) = serializer.load(input)
    }

    /**
     * The listener is registered only after the properties above are initialised, so an updater
     * passed to the constructor creates no parameter children. Only later assignments to updater
     * rebuild them.
     */
    init {
        updaterProperty.addListener { _, oldValue, newValue ->
            // if the functions have changed we want to replace all of the function's parameters
            if (oldValue != newValue) {
                // Every child is dropped, including ones added by hand rather than from the old
                // updater's parameters. Each one's parent is cleared.
                removeAllChildren()

                if (newValue != null) {

                    // Parameter tweaks are appended in the order the new updater lists them, each
                    // starting at a fresh initial value.
                    newValue.parameters.forEach {
                        add(Tweak(
                            type = it.type as Class<Any>,
                            name = it.name,
                            initialValue = it.initialValue(),
                            description = it.description,
                            updater = null,
                        ))
                    }
                }
            }
        }
    }
}
