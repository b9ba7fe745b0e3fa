/*
 * Marks the absence of a value; serializers test for it by identity.
 */
package org.zalvavo.lang

object NoValue {
    override fun toString(): String = ""
}
