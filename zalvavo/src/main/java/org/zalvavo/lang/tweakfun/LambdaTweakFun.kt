/*
 * Adapts a lambda into a TweakFun: the inherited one-argument calculate resolves each listed
 * FunParam into a name-keyed map, which reaches calc unchanged.
 */
package org.zalvavo.lang.tweakfun

import org.zalvavo.lang.ContextNode
import org.zalvavo.lang.Ref
import org.zalvavo.symbol.Symbol

class LambdaTweakFun<T : Any>(
    override val id: Ref,
    override val type: Class<T>,
    override val description: String? = null,
    override val parameters: List<FunParam<*>>,
    val calc: (context: ContextNode<T>, parameters: Map<Symbol,*>) -> T
): TweakFun<T> {
    override fun calculate(context: ContextNode<T>, parameters: Map<Symbol, *>): T =
        calc(context, parameters)
}
