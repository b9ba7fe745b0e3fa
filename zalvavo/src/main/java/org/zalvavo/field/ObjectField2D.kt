package org.zalvavo.field

import org.zalvavo.geometry.double2.Double2

/**
 * Calls a field provides the value of the field in any given 2D location.
 * Value can also be sampled with a given sample size (in world units).
 */
interface ObjectField2D<T: Any> : (Double, Double) -> T {
   /**
    * Gets the value of the field in the given point, with 0 sample size.
    */
   override operator fun invoke(x: Double, y: Double): T = get(x,y)

   /**
    * Gets the value of the field in the given point, with 0 sample size.
    */
   fun get(x: Double, y: Double): T = get(x, y, 0.0)

   /**
    * Gets the value of the field sampled at the given points and sample size.
    */
   fun get(pos: Double2, sampleSize: Double = 0.0): T = get(pos.x, pos.y, sampleSize)

   /**
    * Gets the value of the field sampled at the given points and sample size.
    */
   fun get(x: Double, y: Double, sampleSize: Double): T

}
