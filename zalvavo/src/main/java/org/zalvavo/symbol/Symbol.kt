package org.zalvavo.symbol

import java.util.concurrent.ConcurrentHashMap

/**
 * An interned name: the same name always gives the same instance, so symbols compare by identity.
 */
class Symbol private constructor(val name: String) {

    override fun toString(): String = name

    companion object {
        private val symbols = ConcurrentHashMap<String, Symbol>()

        @JvmStatic
        operator fun get(name: String): Symbol = symbols.computeIfAbsent(name) { Symbol(it) }
    }
}
