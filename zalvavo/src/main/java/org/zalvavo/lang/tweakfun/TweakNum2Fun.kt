/*
 * Specialises the two-parameter tweak function for Doubles, with parameters named a and b, each
 * given a lambda returning its initial value.
 */
package org.zalvavo.lang.tweakfun

import org.zalvavo.lang.ContextNode

/**
 * initialValueB defaults to initialValueA, so passing only 2.0 gives both a and b 2.0.
 */
open class TweakNum2Fun(
    name: String,
    description: String?=null,
    initialValueA: Double = 0.0,
    initialValueB: Double = initialValueA,
    calc: (ContextNode<Double>, Double, Double)->Double
) : TweakFun2<Double,Double,Double>(
    name,
    Double::class.java,
    description,
    FunParam<Double>("a", {initialValueA}, Double::class.java),
    FunParam<Double>("b", {initialValueB}, Double::class.java),
    calc
)
