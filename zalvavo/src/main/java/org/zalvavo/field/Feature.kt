package org.zalvavo.field

import org.zalvavo.symbol.Symbol

/**
 * Defines a spherical feature in coordinate space with a type, size and seed.
 */
interface Feature {
   val posX : Double
   val posY : Double
   val size: Double
   val type: Symbol?

   /** Random seed for this feature */
   val seed : Long

   /**
    * Independent copy, for keeping a feature received as a shared instance during a visit.
    */
   fun createCopy() : Feature
}
