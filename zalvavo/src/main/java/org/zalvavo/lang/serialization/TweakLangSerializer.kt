/*
 * Reads and writes a line-based tweak language. Loading keeps a stack of tweaks whose blocks are
 * open. Each parsed line becomes a child of the top of that stack, or the root when the stack is
 * empty. A line ending in { pushes its tweak until a } line pops it. Saving delegates to the
 * tweak's toCode, and tweakLine renders a single tweak's line.
 */
package org.zalvavo.lang.serialization

import org.zalvavo.lang.NoValue
import org.zalvavo.lang.Ref
import org.zalvavo.lang.Tweak
import org.zalvavo.strings.isStrictIdentifier
import org.zalvavo.symbol.Symbol

/**
 * The tweak language: one tweak a line, as `name "description" = /fun/id {`, where the description,
 * the fun id and the block of children are each optional, and a block ends with a line `}`.
 */
object TweakLangSerializer: TweakSerializer {
    /**
     * Group 1 is the name, group 2 the quoted description with its escapes still in place, group 3
     * the fun id and group 4 the opening brace; for example, `a "x" = /f/g {` gives a, x, /f/g and
     * {.
     */
    private val tweakLine = Regex("""\s*([^\s"{}=]+)(?:\s+"((?:[^"\\]|\\.)*)")?(?:\s*=\s*([^\s"{}=]+))?\s*(\{)?\s*""")
    private val blockEnd = Regex("""\s*}\s*""")

    /**
     * Like the JSON loader, the fun id is read but not turned into an updater.
     */
    override fun load(input: String): Tweak<*> {
        var root: Tweak<*>? = null
        val openBlocks = ArrayList<Tweak<*>>()
        input.lines().forEachIndexed { index, text ->
            val lineNumber = index + 1
            // Blank lines are skipped, but they still count toward the line numbers in error
            // messages.
            if (text.isBlank()) return@forEachIndexed
            if (blockEnd.matches(text)) {
                require(openBlocks.isNotEmpty()) { "Line $lineNumber closes a block that is not open." }
                // Pops the innermost open block, so later lines attach to its parent.
                openBlocks.removeAt(openBlocks.size - 1)
                return@forEachIndexed
            }
            val match = tweakLine.matchEntire(text) ?: throw IllegalArgumentException("Line $lineNumber can't be read: '$text'")
            val name = match.groupValues[1]
            require(isStrictIdentifier(name)) { "Tweak '$name' on line $lineNumber has invalid name, should start with ascii letter or underscore and contain only ascii letters, underscores and digits." }
            // \n and \r become newline and carriage return, and any other escaped character stands
            // for itself, so \" gives a quote and \\ a backslash.
            val description = match.groups[2]?.value?.replace(Regex("""\\(.)""")) { when (it.groupValues[1]) { "n" -> "\n"; "r" -> "\r"; else -> it.groupValues[1] } }
            val updateFun = match.groups[3]?.value?.let { Ref(it) }

            // Every loaded tweak gets NoValue as its type and value, because the language has no
            // syntax for values.
            val tweak = Tweak(NoValue::class.java, Symbol[name], NoValue, description)
            if (openBlocks.isEmpty()) {
                // Only one tweak may sit at depth zero, and a second one throws.
                require(root == null) { "Line $lineNumber holds a second root tweak '$name'." }
                root = tweak
            } else {
                openBlocks.last().add(tweak)
            }
            // The tweak is pushed after it is attached, so the lines that follow become its
            // children.
            if (match.groups[4] != null) openBlocks.add(tweak)
        }
        require(openBlocks.isEmpty()) { "The block of '${openBlocks.last().name}' is not closed." }
        return root ?: throw IllegalArgumentException("No tweak found.")
    }

    override fun save(tweak: Tweak<*>): String = tweak.toCode()

    /**
     * The line of [tweak], without its children.
     */
    internal fun tweakLine(tweak: Tweak<*>, opensBlock: Boolean): String {
        val line = StringBuilder(tweak.name.toString())
        // Backslashes are escaped first so the backslashes added by the later replacements are not
        // doubled; this is the inverse of the unescaping in load.
        tweak.description?.let { line.append(" \"").append(it.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")).append('"') }
        tweak.updater?.id?.let { id ->
            line.append(" = ").append(if (id.fromRoot) "/" else "")
                .append(generateSequence(id) { it.tail }.mapNotNull { it.head }.joinToString("/"))
        }
        if (opensBlock) line.append(" {")
        return line.toString()
    }
}
