/*
 * Wraps a parameterless lambda: calculate hands the context straight to calc, and the parameter
 * list stays empty, so no FunParam lookup ever runs.
 */
package org.zalvavo.lang.tweakfun

import org.zalvavo.lang.ContextNode
import org.zalvavo.lang.Ref
import org.zalvavo.symbol.Symbol

open class TweakFun0<T : Any>(
    name: String,
    override val type: Class<T>,
    override val description: String? = null,
    val calc: (context: ContextNode<T>) -> T): TweakFunBase<T>() {
    override val id: Ref = Ref(Symbol.get(name), null, true)
    override val parameters = listOf<FunParam<*>>()
    override fun calculate(context: ContextNode<T>): T =
        calc(context)
}
