/*
 * Defines a named, typed, optionally described node in a tree, with parent and children links and
 * lookup by symbol or path.
 */
package org.zalvavo.lang

import org.zalvavo.symbol.Symbol

interface ContextNode<out T : Any> {
    val name: Symbol
    val type: Class<out T>
    val value: T
    val description: String?

    val parent: ContextNode<*>?
    val children: List<ContextNode<*>>

    /**
     * Follows parent links upward until a node has no parent.
     */
    val root: ContextNode<*>
        get() = parent?.root ?: this
    val isRoot: Boolean
        get() = parent == null

    operator fun get(name: Symbol): ContextNode<*>?
    operator fun get(ref: Ref): ContextNode<*>?
}
