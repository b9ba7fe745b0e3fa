package org.zalvavo.lang.tweakfun

import org.zalvavo.lang.ContextNode
import org.zalvavo.symbol.Symbol

data class FunParam<T : Any>(
    val name: Symbol,
    val initialValue: () -> T,
    val type: Class<T> = initialValue()::class.java as Class<T>,
    val description: String? = null
) {
    constructor(name: String, initialValue: () -> T, type: Class<T> = initialValue()::class.java as Class<T>, description: String? = null)
            : this(Symbol.get(name), initialValue, type, description)
    @Suppress("UNCHECKED_CAST")
    fun getValue(context: ContextNode<*>): T {
        val paramNode = context.get(name)
        // A missing context entry, or one whose type is not assignable to this type, is ignored
        // and initialValue() is called again. A primitive type and its boxed class match.
        return if(paramNode != null && type.kotlin.javaObjectType.isAssignableFrom(paramNode.type.kotlin.javaObjectType))
            paramNode.let { it.value } as T
        else initialValue()
    }
}
