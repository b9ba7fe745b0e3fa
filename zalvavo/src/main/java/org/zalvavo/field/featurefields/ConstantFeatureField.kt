/*
 * Visits a fixed list of features in list order, skipping any that are smaller than minDetailSize,
 * not of a listed type, or whose circle misses the area, and stops at the first visitor that
 * returns false.
 */
package org.zalvavo.field.featurefields

import org.zalvavo.field.Feature
import org.zalvavo.geometry.rectangle.Rect
import org.zalvavo.symbol.Symbol

/**
 * Simple implementation that has a constant list of features.
 */
class ConstantFeatureField(var features : List<Feature>): FeatureField2DBase() {
   constructor(vararg features : Feature) : this (features.toList())

   override fun visitFeaturesIntersectingArea(
      area: Rect,
      minDetailSize: Double,
      visitedFeatureTypes: Set<Symbol>?,
      createUniqueFeatureInstances : Boolean,
      visitor: (f: Feature) -> Boolean
   ): Boolean {
      for (feature in features) {
         if (feature.size < minDetailSize) continue
         if (visitedFeatureTypes != null && !(feature.type in visitedFeatureTypes)) continue
         // Size is treated as a diameter, so a feature of size 4 is tested as a circle of radius
         // 2.
         if (!area.intersectsCircle(feature.posX, feature.posY, feature.size * 0.5)) continue

         if (!visitor(feature)) {
            return false
         }
      }

      return true
   }
}
