/*
 * Converts a number to a requested numeric class; javaObjectType maps a primitive class such as
 * int to its boxed class, so both pick the same branch, e.g. 3.7 with int gives 3.
 */
@file:JvmName("Classes")

package org.zalvavo.classes

/**
 * Converts [number] to the number class [type], boxed or primitive.
 */
fun toNumberOfType(number: Number, type: Class<out Number>): Number = when (type.kotlin.javaObjectType) {
    Int::class.javaObjectType -> number.toInt()
    Long::class.javaObjectType -> number.toLong()
    Float::class.javaObjectType -> number.toFloat()
    Double::class.javaObjectType -> number.toDouble()
    Short::class.javaObjectType -> number.toShort()
    Byte::class.javaObjectType -> number.toByte()
    else -> throw IllegalArgumentException("Unsupported number type: ${type.name}")
}
