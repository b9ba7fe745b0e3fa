/*
 * Wraps a three-parameter lambda: calculate resolves p1, p2 and p3 in that order against the
 * context, each falling back to its initialValue when missing or mistyped, then calls calc with
 * the typed values.
 */
package org.zalvavo.lang.tweakfun

import org.zalvavo.lang.ContextNode
import org.zalvavo.lang.Ref
import org.zalvavo.symbol.Symbol

open class TweakFun3<P1 : Any, P2 : Any, P3 : Any, T : Any>(
    name: String,
    override val type: Class<T>,
    override val description: String? = null,
    val p1: FunParam<P1>,
    val p2: FunParam<P2>,
    val p3: FunParam<P3>,
    val calc: (context: ContextNode<T>, p1: P1, p2: P2, p3: P3) -> T): TweakFunBase<T>() {
    override val id: Ref = Ref(Symbol.get(name), null, true)
    override val parameters: List<FunParam<*>> = listOf(p1, p2, p3)
    override fun calculate(context: ContextNode<T>): T =
        calc(context, p1.getValue(context), p2.getValue(context), p3.getValue(context))
}
