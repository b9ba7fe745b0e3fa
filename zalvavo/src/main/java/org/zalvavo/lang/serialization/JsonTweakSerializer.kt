/*
 * Reads and writes a tweak tree as JSON through Klaxon, with the tree stored under "tweak" in a
 * wrapper object that also carries format fields. Saving turns each tweak into an object with name
 * and optional desc, type, value, fun and children keys, recursing through children. Loading walks
 * the same shape back, building each Tweak and adding its parsed children to it in order. Type
 * names go through serializeType and parseType, and values through serializeValue and parseValue.
 */
package org.zalvavo.lang.serialization

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import java.io.Reader
import org.zalvavo.classes.toNumberOfType
import org.zalvavo.lang.NoValue
import org.zalvavo.lang.Tweak
import org.zalvavo.lang.tweakfun.TweakFun
import org.zalvavo.strings.isStrictIdentifier
import org.zalvavo.symbol.Symbol
import tornadofx.FX

object JsonTweakSerializer: TweakSerializer {

    override fun load(input: String): Tweak<*> = load(input.reader())

    /**
     * Only the wrapper's "tweak" object is read; the format fields written by save are not checked
     * on load.
     */
    override fun load(reader: Reader): Tweak<*> {
        val k = Klaxon()
        // use closes the reader once parsing ends, including when parsing throws.
        val wrapper: JsonObject = reader.use { k.parseJsonObject(it) }
        val obj: JsonObject? = wrapper.obj("tweak")
        if(obj != null) {
            return obj.parseTweak()
        } else {
            throw IllegalArgumentException("tweak-entry not found")
        }
    }

    override fun save(tweak: Tweak<*>): String {
        val obj = tweak.toJsonObject()

        val wrapper = JsonObject()
        wrapper["format_type"] = "ParamTweak_data"
        wrapper["format_version"] = "1.0"
        wrapper["format_meta_info"] = "Data file for the ParamTweak application, used for defining hierarchical parameter data that may change over time or based on input parameters. (TODO: Insert url here)"

        wrapper["tweak"] = obj
        return wrapper.toJsonString(prettyPrint = true)
    }

    /**
     * Optional keys are left out: desc when null, type and value when they are NoValue, fun when
     * the updater or its id is null, and children when the list is empty.
     */
    private fun Tweak<*>.toJsonObject(): JsonObject {
        val obj = JsonObject()
        obj["name"] = name.toString()
        if(description != null) obj["desc"] = description
        if(type!= NoValue::class.java) obj["type"] = serializeType(type)
        // serializeValue keeps only numbers, strings and booleans; for any other value it returns
        // null, and no "value" key is written.
        if(value != NoValue) serializeValue(value)?.let{ obj["value"] = it }
        if(updater?.id != null) obj["fun"] = updater?.id.toString()
        if(children.isNotEmpty()) {
            val cs = JsonArray<JsonObject>()
            for(child in children) {
                cs += child.toJsonObject()
            }
            obj["children"] = cs
        }
        return obj
    }

    /**
     * Builds one tweak from this object and recurses into "children", so nesting depth follows the
     * JSON.
     */
    private fun JsonObject.parseTweak(): Tweak<*> {

        // A missing name becomes "Unnamed" with a log warning, which then passes the identifier
        // check below.
        val name = string("name") ?: "Unnamed".also{ FX.log.warning("Missing name for loaded Tweak, renaming it 'Unnamed'") }

        val desc = string("desc")
        // The unchecked cast lets parseValue and the Tweak constructor take the class as
        // Class<Any>.
        @Suppress("UNCHECKED_CAST")
        val type = parseType(string("type")) as Class<Any>
        val value = this.parseValue("value", type)

        // The "fun" entry is read but not yet turned into an updater
        val updateFun = string("fun")

        // Any value other than NoValue must be an instance of the parsed type; otherwise require
        // throws with the name, the value and both classes.
        if(value != NoValue) {
            require(type.isInstance(value)) { "Value of tweak '$name' is '$value' of type ${value::class.java}, but type specified as $type" }
        }

        // The name is checked only after type and value are parsed, so a bad type or value is
        // reported first.
        require(isStrictIdentifier(name)) { "Tweak '$name' has invalid name, should start with ascii letter or underscore and contain only ascii letters, underscores and digits." }
        val updater: TweakFun<Any>? = null
        val tweak = Tweak(type, Symbol[name], value, desc, updater)

        // Children are parsed depth-first and added in array order; a missing "children" key
        // leaves the tweak without children.
        val children = array<JsonObject>("children")
        if(children != null) {
            for(child in children) {
                val childTweak = child.parseTweak()
                tweak.add(childTweak)
            }
        }
        return tweak
    }

    // No type can be serialized yet
    private fun serializeType(type: Class<*>): String = when(type) {
        else -> throw IllegalArgumentException("Class '${type.name}' not supported")
    }

    /**
     * A missing or blank type name maps to NoValue's class, and every other name throws.
     */
    private fun parseType(typeName: String?): Class<*> = when {
        typeName.isNullOrBlank() -> NoValue::class.java

        else -> throw IllegalArgumentException("Class '$typeName' not found")
    }

    private fun serializeValue(value: Any): Any? = when(value) {
        is Number, is String, is Boolean -> value
        else -> null
    }

    /**
     * The branch is chosen by the class, not by the JSON content: NoValue ignores the field,
     * Double and Boolean are cast, String takes toString, and other Number subclasses go through
     * toNumberOfType.
     */
    private fun JsonObject.parseValue(fieldName: String, type: Class<Any>): Any {
        val value = get(fieldName)
        return when(type) {
            NoValue::class.java -> NoValue
            Double::class.javaObjectType -> (value as Number).toDouble()
            Boolean::class.javaObjectType -> value as Boolean
            String::class.java -> value.toString()
            else -> {
                if(Number::class.java.isAssignableFrom(type)) {
                    val number = value as Number
                    @Suppress("UNCHECKED_CAST")
                    toNumberOfType(number, type as Class<out Number>)
                }
                // Unsupported types yield a function that throws when invoked
                else {
                    {throw IllegalArgumentException("Unsupported value type: $type")}
                }
            }
        }
    }

}
