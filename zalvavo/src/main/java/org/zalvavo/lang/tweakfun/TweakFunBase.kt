/*
 * Base for the fixed-arity tweak functions, which evaluate through calculate(context).
 */
package org.zalvavo.lang.tweakfun

import org.zalvavo.lang.ContextNode
import org.zalvavo.symbol.Symbol

abstract class TweakFunBase<T : Any> : TweakFun<T> {
    /**
     * This map-of-symbols form always throws IllegalArgumentException.
     */
    override fun calculate(context: ContextNode<T>, parameters: Map<Symbol, Any?>): T {
        throw IllegalArgumentException("Not implemented")
    }

    override fun calculate(context: ContextNode<T>): T {
        return super.calculate(context)
    }
}
