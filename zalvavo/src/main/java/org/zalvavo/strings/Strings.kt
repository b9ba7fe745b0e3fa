@file:JvmName("Strings")

package org.zalvavo.strings

/**
 * Puts a space before each capital that follows a small letter or digit: "MyGreatService" gives
 * "My Great Service".
 */
fun String.toSpaceSeparated(): String = replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), " ")

/**
 * True for a name that starts with an ascii letter or underscore and holds only ascii letters,
 * underscores and digits.
 */
fun isStrictIdentifier(name: String): Boolean = name.matches(Regex("[A-Za-z_][A-Za-z_0-9]*"))
