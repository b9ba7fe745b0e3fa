/*
 * Property delegate that must be set exactly once before it is read. Reading it before the set, or
 * setting it a second time, throws IllegalStateException, and the optional callback receives the
 * value right after the first set.
 */
package org.zalvavo.properties

import kotlin.reflect.KProperty

class LazyWriteOnceDelegate<T: Any>(private val onValueInitialized: ((T)->Unit)? = null)
{
    private var initialized = false
    private lateinit var value:T

    operator fun getValue(thisRef:Any?, property:KProperty<*>):T
    {
        if (!initialized) throw IllegalStateException("Can not read the property ${property.name} before it has been initialized!")
        return value
    }

    operator fun setValue(thisRef:Any?, property:KProperty<*>, value:T)
    {
        if (initialized) throw IllegalStateException("The property ${property.name} has already been initialized, can not change it anymore!")

        initialized = true
        this.value = value

        onValueInitialized?.invoke(value)
    }

}
