/*
 * Creates a ThreadLocal whose initial value on each thread comes from the given function.
 */
package org.zalvavo.properties

fun <T> threadLocal(initialValueFunction:()->T) = object: ThreadLocal<T>() { override fun initialValue(): T = initialValueFunction() }
