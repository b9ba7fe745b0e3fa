/*
 * Wraps a six-argument lambda as a named tweak function: calculate reads each of the six parameter
 * values from the context node and hands them, with the node, to calc, whose result is returned.
 */
package org.zalvavo.lang.tweakfun

import org.zalvavo.lang.ContextNode
import org.zalvavo.lang.Ref
import org.zalvavo.symbol.Symbol

open class TweakFun6<P1 : Any,P2 : Any,P3 : Any,P4 : Any,P5 : Any,P6 : Any,T : Any>(
    name: String,
    override val type: Class<T>,
    override val description: String?=null,
    val p1: FunParam<P1>,
    val p2: FunParam<P2>,
    val p3: FunParam<P3>,
    val p4: FunParam<P4>,
    val p5: FunParam<P5>,
    val p6: FunParam<P6>,
    val calc: (ContextNode<T>, P1, P2,P3,P4,P5,P6)->T
) : TweakFunBase<T>(){
    /**
     * The constructor's name argument is used only here, to build the id.
     */
    override val id: Ref = Ref(Symbol.get(name), null, true)
    /**
     * This list follows calc's argument order, p1 through p6.
     */
    override val parameters: List<FunParam<*>> = listOf(p1,p2,p3,p4,p5,p6)


    /**
     * getValue runs on p1 first and p6 last, before calc.
     */
    override fun calculate(context: ContextNode<T>): T {
        return calc(
            context,
            p1.getValue(context),
            p2.getValue(context),
            p3.getValue(context),
            p4.getValue(context),
            p5.getValue(context),
            p6.getValue(context),
        )
    }

}
