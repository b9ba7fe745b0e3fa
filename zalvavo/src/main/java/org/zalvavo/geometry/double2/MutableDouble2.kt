/*
 * A 2D point updated in place, as for posOut in placeFeature.
 */
package org.zalvavo.geometry.double2

data class MutableDouble2(override var x: Double = 0.0, override var y: Double = 0.0) : Double2
