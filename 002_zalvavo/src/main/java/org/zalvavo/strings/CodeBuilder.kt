package org.zalvavo.strings

/**
 * Collects the text of code.
 */
class CodeBuilder {
    private val text = StringBuilder()

    override fun toString(): String = text.toString()
}
