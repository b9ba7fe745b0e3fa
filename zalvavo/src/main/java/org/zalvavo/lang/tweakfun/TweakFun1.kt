/*
 * Wraps a one-parameter lambda: calculate resolves p1 against the context, or falls back to its
 * initialValue, and passes the typed value straight to calc without building a map.
 */
package org.zalvavo.lang.tweakfun

import org.zalvavo.lang.ContextNode
import org.zalvavo.lang.Ref
import org.zalvavo.symbol.Symbol

open class TweakFun1<P1 : Any, T : Any>(
    name: String,
    override val type: Class<T>,
    override val description: String? = null,
    val p1: FunParam<P1>,
    val calc: (context: ContextNode<T>, p1: P1) -> T): TweakFunBase<T>() {
    override val id: Ref = Ref(Symbol.get(name), null, true)
    override val parameters: List<FunParam<*>> = listOf(p1)
    override fun calculate(context: ContextNode<T>): T =
        calc(context, p1.getValue(context))
}
