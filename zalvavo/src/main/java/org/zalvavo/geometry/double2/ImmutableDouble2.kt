/*
 * A 2D point fixed at construction, defaulting to the origin.
 */
package org.zalvavo.geometry.double2

data class ImmutableDouble2(override val x: Double = 0.0, override val y: Double = 0.0) : Double2
