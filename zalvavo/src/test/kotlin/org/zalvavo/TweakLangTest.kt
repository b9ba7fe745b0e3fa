/*
 * Checks the indented text format that TweakLangSerializer writes and reads for trees of
 * value-less group tweaks, and the errors it raises on text it cannot parse. Trees are compared as
 * strings through describe(), so a round trip has to keep every name, description and child order.
 * An updater shows up in the text as "name = ref", and each nesting level is indented by four
 * spaces.
 */
package org.zalvavo

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.zalvavo.lang.NoValue
import org.zalvavo.lang.Ref
import org.zalvavo.lang.Tweak
import org.zalvavo.lang.serialization.TweakLangSerializer
import org.zalvavo.lang.tweakfun.LambdaTweakFun
import org.zalvavo.symbol.Symbol

class TweakLangTest {
    /**
     * Builds a tweak whose type and value are both NoValue; the description stays null unless one
     * is given.
     */
    private fun group(name: String, description: String? = null) = Tweak(NoValue::class.java, Symbol[name], NoValue, description)

    /**
     * Flattens a tree recursively into name:description(children), so a child with no description
     * gives for example "lens:null()".
     */
    private fun Tweak<*>.describe(): String = "$name:$description(${children.joinToString(",") { it.describe() }})"

    @Test
    fun savesAndLoadsThreeLevels() {
        // The description holds a quote, a line break and a backslash, which the expected text
        // shows escaped as \", \n and \\.
        val root = group("root", "The \"main\" tree\nof C:\\ settings")
        val scene = root.add(group("scene", "Scene"))
        // add returns the child it was given, so the chained call puts lens under camera; the
        // empty description is written as "" while a null one leaves the bare name.
        scene.add(group("camera", "")).add(group("lens"))
        scene.add(group("light"))
        root.add(group("music"))
        val mix = root.add(group("mix"))
        // Only the updater's Ref is written, after an equals sign, as the expected text shows for
        // mix.
        mix.updater = LambdaTweakFun(Ref("/blend/soft"), NoValue::class.java, parameters = emptyList()) { _, _ -> NoValue }

        val code = TweakLangSerializer.save(root)
        assertEquals("""
            root "The \"main\" tree\nof C:\\ settings" {
                scene "Scene" {
                    camera "" {
                        lens
                    }
                    light
                }
                music
                mix = /blend/soft
            }
        """.trimIndent() + "\n", code)
        assertEquals(root.describe(), Tweak.load(code, TweakLangSerializer).describe())
        // A CR LF pair inside a description survives a save and load unchanged.
        assertEquals("first line\r\nsecond line", TweakLangSerializer.load(TweakLangSerializer.save(group("note", "first line\r\nsecond line"))).description)
    }

    @Test
    fun refusesWhatItCannotRead() {
        assertTrue(assertThrows<IllegalArgumentException> { TweakLangSerializer.load("root {\n  9lives\n}") }.message!!.contains("line 2"))
        assertEquals("Line 2 can't be read: '  two words'", assertThrows<IllegalArgumentException> { TweakLangSerializer.load("root {\n  two words\n}") }.message)
        // A missing closing brace, a stray brace, a second top-level line and blank input are all
        // refused.
        assertThrows<IllegalArgumentException> { TweakLangSerializer.load("root {\n  child\n") }
        assertThrows<IllegalArgumentException> { TweakLangSerializer.load("root\n}") }
        assertThrows<IllegalArgumentException> { TweakLangSerializer.load("root\nsecond") }
        assertThrows<IllegalArgumentException> { TweakLangSerializer.load("  ") }
        // toCode refuses a tweak that holds a Double value.
        assertThrows<IllegalArgumentException> { Tweak(Double::class.java, Symbol["speed"], 1.0).toCode() }
    }
}
