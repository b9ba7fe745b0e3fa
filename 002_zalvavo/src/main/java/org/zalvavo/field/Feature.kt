package org.zalvavo.field

import org.zalvavo.symbol.Symbol

/**
 * Defines a spherical feature in coordinate space with a type, size and seed.
 */
interface Feature {
   fun getPosX() : Double
   fun getPosY() : Double
   fun getSize(): Double
   fun getType(): Symbol?

   /** Random seed for this feature */
   fun getSeed() : Long

   /**
    * Independent copy, for keeping a feature received as a shared instance during a visit.
    */
   fun createCopy() : Feature
}
