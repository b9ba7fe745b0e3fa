/*
 * Exercises the Tweak tree: lookup by Ref or name, moving, replacing and removing children,
 * refusing cycles, computing values through updater functions, and JSON saving and loading.
 * Setting an updater makes its parameters into child tweaks, and update() reads those children, so
 * changing a child changes the next computed value. Each test builds its own trees, so no state is
 * carried between tests.
 */
package org.zalvavo

import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.zalvavo.lang.NoValue
import org.zalvavo.lang.Ref
import org.zalvavo.lang.Tweak
import org.zalvavo.lang.serialization.JsonTweakSerializer
import org.zalvavo.lang.tweakfun.FunParam
import org.zalvavo.lang.tweakfun.LambdaTweakFun
import org.zalvavo.lang.tweakfun.TweakFun0
import org.zalvavo.lang.tweakfun.TweakFun1
import org.zalvavo.lang.tweakfun.TweakFun3
import org.zalvavo.lang.tweakfun.TweakFun6
import org.zalvavo.lang.tweakfun.TweakNum2Fun
import org.zalvavo.symbol.Symbol

class TweakTest {
    /**
     * Builds a value-less group tweak with an optional description.
     */
    private fun group(name: String, description: String? = null) = Tweak(NoValue::class.java, Symbol[name], NoValue, description)

    @Test
    fun buildsLooksUpMovesAndRemovesTweaks() {
        val root = group("root")
        val scene = root.add(group("scene"))
        // This add overload creates a child value tweak from a name, value and description, and
        // returns it.
        val speed = scene.add("speed", 2.0, "How fast")
        scene.add("size", 1.0)
        // A Ref without a leading slash resolves from the receiver, and one with a slash resolves
        // from the root, so speed can find itself; Ref(null, null) gives the receiver, and a
        // missing segment gives null rather than throwing.
        assertSame(speed, root[Ref("scene/speed")])
        assertSame(speed, speed[Ref("/scene/speed")])
        assertSame(scene, scene[Ref(null, null)])
        assertSame(speed, scene["speed"])
        assertNull(root[Ref("scene/missing")])
        assertSame(root, speed.root)
        assertTrue(speed.hasParentage(root))

        scene.move(speed, 1)
        assertEquals(listOf("size", "speed"), scene.children.map { it.name.toString() })
        // Adding a child under a name that is already used replaces the old child in the same
        // position and detaches it, so the old speed's parent becomes null.
        val replacement = scene.add("speed", 3.0)
        assertEquals(listOf("size", "speed"), scene.children.map { it.name.toString() })
        assertSame(replacement, scene["speed"])
        assertNull(speed.parent)

        // Adding a tweak that sits under another parent moves it, so scene keeps only size.
        root.add(replacement)
        assertSame(root, replacement.parent)
        assertEquals(listOf("size"), scene.children.map { it.name.toString() })
        // Removing by Symbol returns true; removing the same tweak again returns false.
        assertTrue(root.remove(Symbol["speed"]))
        assertEquals(false, root.remove(replacement))
        scene.removeAllChildren()
        assertTrue(scene.children.isEmpty())
    }

    @Test
    fun refusesCycles() {
        val root = group("root")
        val child = root.add(group("child"))
        val grandchild = child.add(group("grandchild"))
        // Adding an ancestor or the tweak itself throws, and so does adding a tweak that is
        // already a direct child of the same parent.
        assertThrows<IllegalArgumentException> { grandchild.add(root) }
        assertThrows<IllegalArgumentException> { child.add(child) }
        assertThrows<IllegalArgumentException> { root.add(child) }
        // children is handed out read-only, so even a cast to MutableList cannot clear it.
        assertThrows<UnsupportedOperationException> { (root.children as MutableList<Tweak<*>>).clear() }
    }

    @Test
    fun updatersComputeFromParameterTweaks() {
        val sum = Tweak(Double::class.java, Symbol["sum"], 0.0)
        val updates = ArrayList<Double>()
        val listener: (Tweak<Double>) -> Unit = { updates.add(it.value) }
        sum.addUpdateListener(listener)
        // Setting the updater creates children a and b holding 1 and 2, so the first update gives
        // 3; after a is set to 10, the next update gives 12, and the listener sees both values.
        sum.updater = TweakNum2Fun("add", initialValueA = 1.0, initialValueB = 2.0) { _, a, b -> a + b }
        assertEquals(listOf("a", "b"), sum.children.map { it.name.toString() })
        sum.update()
        assertEquals(3.0, sum.value)
        @Suppress("UNCHECKED_CAST")
        (sum["a"] as Tweak<Double>).value = 10.0
        sum.update()
        assertEquals(listOf(3.0, 12.0), updates)
        sum.removeUpdateListener(listener)
        // reset puts the tweak back to 0.0 and its parameter child a back to its initial 1.0.
        sum.reset()
        assertEquals(0.0, sum.value)
        assertEquals(1.0, sum["a"]!!.value)
        val times = Tweak(Double::class.java, Symbol["times"], 0.0, updater = TweakNum2Fun("times", initialValueA = 3.0, initialValueB = 10.0) { _, a, b -> a * b })
        // Adding a child named a replaces the parameter whose initial value was 3, so the update
        // gives 9 × 10 = 90.
        times.add("a", 9.0)
        times.update()
        assertEquals(90.0, times.value)

        val text = Tweak(String::class.java, Symbol["text"], "")
        text.updater = TweakFun3("join", String::class.java, null,
            FunParam("a", { "x" }), FunParam("n", { 2 }), FunParam("flag", { true })) { _, a, n, flag -> a.repeat(n) + flag }
        text.update()
        assertEquals("xxtrue", text.value)
        // Replacing the updater swaps the parameter children, so only s remains afterwards.
        text.updater = TweakFun1("upper", String::class.java, p1 = FunParam("s", { "abc" })) { _, s -> s.uppercase() }
        assertEquals(listOf("s"), text.children.map { it.name.toString() })
        text.update()
        assertEquals("ABC", text.value)
        text.updater = TweakFun0("const", String::class.java) { "fixed" }
        text.update()
        assertEquals("fixed", text.value)
        assertEquals(Ref(Symbol["const"], null, true), text.updater!!.id)

        // javaObjectType gives the boxed Integer class, which matches the boxed value held by the
        // tweak; the six parameters sum to 1 + 2 + … + 6 = 21.
        val six = Tweak(Int::class.javaObjectType, Symbol["six"], 0)
        val p = { name: String, v: Int -> FunParam(name, { v }) }
        six.updater = TweakFun6("sum6", Int::class.javaObjectType, null, p("a", 1), p("b", 2), p("c", 3), p("d", 4), p("e", 5), p("f", 6)) { _, a, b, c, d, e, f -> a + b + c + d + e + f }
        six.update()
        assertEquals(21, six.value)

        val lambda = Tweak(Int::class.javaObjectType, Symbol["lambda"], 0)
        // A LambdaTweakFun gets its parameters as a map keyed by Symbol, here 6 × 7 = 42.
        lambda.updater = LambdaTweakFun(Ref("times"), Int::class.javaObjectType, parameters = listOf(p("a", 6), p("b", 7))) { _, params ->
            params[Symbol["a"]] as Int * params[Symbol["b"]] as Int
        }
        lambda.update()
        assertEquals(42, lambda.value)
    }

    private fun tree(): Tweak<*> {
        val root = group("root", "The root")
        root.add(group("first")).add(group("leaf", "A leaf"))
        root.add(group("second"))
        return root
    }

    private fun Tweak<*>.describe(): String = "$name:$description(${children.joinToString(",") { it.describe() }})"

    @Test
    fun savesAndLoadsJson() {
        // save() with no argument returns the JSON text; a null description comes back as "null"
        // in describe().
        val text = tree().save()
        assertEquals(tree().describe(), Tweak.load(text).describe())
        assertEquals("root:The root(first:null(leaf:A leaf()),second:null())", Tweak.load(text).describe())

        // The same tree goes through a temporary file, an OutputStream and a Writer, and each form
        // must load back to the same description.
        val file = Files.createTempFile("tweak", ".json").toFile()
        tree().save(file)
        assertEquals(tree().describe(), Tweak.load(file).describe())
        tree().save(file.outputStream())
        assertEquals(tree().describe(), Tweak.load(file.inputStream()).describe())
        tree().save(file.writer())
        val reader = file.reader()
        assertEquals(tree().describe(), Tweak.load(reader).describe())
        // After Tweak.load(reader), reading again throws IOException, so loading leaves the reader
        // closed.
        assertThrows<java.io.IOException> { reader.read() }
        assertEquals(tree().describe(), JsonTweakSerializer.load(file.readText()).describe())
        file.delete()
    }

    @Test
    fun jsonLoadingRefusesBadInput() {
        // The root has to sit under a "tweak" key. Invalid names are refused at the root and in
        // children, a "type" of Double is refused, saving a Double tweak throws, and a missing
        // name loads as "Unnamed".
        assertEquals("tweak-entry not found", assertThrows<IllegalArgumentException> { Tweak.load("""{"other": {}}""") }.message)
        assertTrue(assertThrows<IllegalArgumentException> { Tweak.load("""{"tweak": {"name": "9lives"}}""") }.message!!.contains("invalid name"))
        assertThrows<IllegalArgumentException> { Tweak.load("""{"tweak": {"name": "a", "children": [{"name": "b c"}]}}""") }
        assertThrows<IllegalArgumentException> { Tweak.load("""{"tweak": {"name": "a", "type": "Double"}}""") }
        assertThrows<IllegalArgumentException> { Tweak(Double::class.java, Symbol["d"], 1.0).save() }
        assertEquals("Unnamed", Tweak.load("""{"tweak": {}}""").name.toString())
    }
}
