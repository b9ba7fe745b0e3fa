/*
 * Describes a typed computation over a ContextNode with named FunParam inputs; the one-argument
 * calculate resolves them into a map for the two-argument form.
 */
package org.zalvavo.lang.tweakfun

import java.util.HashMap

import org.zalvavo.lang.ContextNode
import org.zalvavo.lang.Ref
import org.zalvavo.symbol.Symbol

interface TweakFun<T : Any> {
    val id: Ref
    val type: Class<T>
    val description: String?
    val parameters: List<FunParam<*>>
    fun calculate(context: ContextNode<T>): T {
        val map = HashMap<Symbol, Any?>()
        // Each value comes from the context or the parameter's initialValue; a repeated name keeps
        // only the last one.
        parameters.forEach { param -> map[param.name] = param.getValue(context) }
        return calculate(context, map)
    }
    fun calculate(context: ContextNode<T>, parameters: Map<Symbol,*>): T
}
