/*
 * Wraps a four-argument lambda as a named tweak function: calculate reads each parameter's value
 * from the context node and passes those values, with the node, to calc.
 */
package org.zalvavo.lang.tweakfun

import org.zalvavo.lang.ContextNode
import org.zalvavo.lang.Ref
import org.zalvavo.symbol.Symbol

open class TweakFun4<P1 : Any,P2 : Any,P3 : Any,P4 : Any,T : Any>(
    name: String,
    override val type: Class<T>,
    override val description: String?=null,
    val p1: FunParam<P1>,
    val p2: FunParam<P2>,
    val p3: FunParam<P3>,
    val p4: FunParam<P4>,
    val calc: (ContextNode<T>, P1, P2,P3,P4)->T
) : TweakFunBase<T>(){
    override val id: Ref = Ref(Symbol.get(name), null, true)
    /**
     * This list follows calc's argument order, p1 through p4.
     */
    override val parameters: List<FunParam<*>> = listOf(p1,p2,p3,p4)


    /**
     * Kotlin evaluates arguments left to right, so getValue runs on p1 first.
     */
    override fun calculate(context: ContextNode<T>): T {
        return calc(
            context,
            p1.getValue(context),
            p2.getValue(context),
            p3.getValue(context),
            p4.getValue(context),
        )
    }

}
