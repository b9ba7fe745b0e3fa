/*
 * Mutable leaf; assigning value changes every expression built on it.
 */
package org.zalvavo.varying

class VaryingValue(override var value:Double = 0.0): Varying
