package org.zalvavo.strings

/**
 * Collects code line by line, each line indented by the current depth.
 */
class CodeBuilder(private val indentation: String = "    ") {
    private val text = StringBuilder()
    private var depth = 0

    fun line(code: String) {
        repeat(depth) { text.append(indentation) }
        text.append(code).append('\n')
    }

    fun indent() {
        depth++
    }

    fun outdent() {
        depth--
    }

    override fun toString(): String = text.toString()
}
