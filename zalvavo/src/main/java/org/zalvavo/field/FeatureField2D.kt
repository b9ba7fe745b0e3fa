package org.zalvavo.field

import org.zalvavo.geometry.rectangle.ImmutableRect
import org.zalvavo.geometry.rectangle.Rect
import org.zalvavo.symbol.Symbol

/**
 * Defines a 2D field that can be defined by a list of features of various sizes and types.
 */
interface FeatureField2D {

   /**
    * Visits all features that intersect the given point, in the order in which they were
    * defined when the objects were created (if they were created by some factory).
    * If the `visitor` closure returns `false` during the visit, the rest of the features are not visited.
    *
    * @param centerX The center of the point.
    * @param centerY The center of the point.
    * @param minDetailSize Features smaller than this size are ignored
    * @param visitedFeatureTypes If not null, only features of the listed types will be visited.
    * @param createUniqueFeatureInstances If true, separate instances of each feature are visited. If false (default),
    *       they are shared, saving memory. However caution is must if storing the data (needs a copy).
    * @param visitor Called for each feature, that relates to the given area. Return `true` to continue, `false` to break the iteration.
    *
    * @return True, if the whole visit was iterated, false, if stopped abnormally.
    */
   fun visitFeaturesIntersectingPoint(
      centerX: Double, centerY: Double,
      minDetailSize: Double = 0.0,
      visitedFeatureTypes: Set<Symbol>? = null,
      createUniqueFeatureInstances : Boolean = false,
      visitor: (f: Feature) -> Boolean
   ): Boolean {
      // The point is passed on as a rectangle with zero extents, so implementations only handle
      // area queries. Size filtering, type filtering, visiting order, early stopping and the
      // returned flag all follow visitFeaturesIntersectingArea. A feature only needs to intersect
      // the point itself to be visited.
      return visitFeaturesIntersectingArea(
         ImmutableRect(centerX, centerY, 0.0, 0.0, false),minDetailSize,
         visitedFeatureTypes, createUniqueFeatureInstances, visitor)
   }

   /**
    * Visits all features that intersect the given rectangular area, in the order in which they were
    * defined when the objects were created (if they were created by some factory).
    * If the `visitor` closure returns `false` during the visit, the rest of the features are not visited.
    *
    * @param area The rectangular area to test for.
    * @param minDetailSize Features smaller than this size are ignored
    * @param visitedFeatureTypes If not null, only features of the listed types will be visited.
    * @param createUniqueFeatureInstances If true, separate instances of each feature are visited. If false (default),
    *       they are shared, saving memory. However caution is must if storing the data (needs a copy).
    * @param visitor Called for each feature, that relates to the given area. Return `true` to continue, `false` to break the iteration.
    *
    * @return True, if the whole visit was iterated, false, if stopped abnormally.
    */
   fun visitFeaturesIntersectingArea(
      area: Rect,
      minDetailSize: Double = 0.0,
      visitedFeatureTypes: Set<Symbol>? = null,
      createUniqueFeatureInstances : Boolean = false,
      visitor: (f: Feature) -> Boolean
   ): Boolean
}
