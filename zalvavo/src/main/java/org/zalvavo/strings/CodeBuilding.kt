package org.zalvavo.strings

/**
 * Something that can write itself as code.
 */
interface CodeBuilding {
    fun buildCode(builder: CodeBuilder)

    fun toCode(): String = CodeBuilder().also { buildCode(it) }.toString()
}
