package org.zalvavo.field.featurefields

import org.zalvavo.field.Feature
import org.zalvavo.field.FeatureField2D
import org.zalvavo.geometry.rectangle.Rect
import org.zalvavo.symbol.Symbol

abstract class FeatureField2DBase : FeatureField2D {

	/**
	 * Null-typed features never pass when a type set is given, since the set cannot contain null.
	 * A minDetailSize of 0 accepts any non-negative size. The feature is treated as a circle of
	 * diameter size.
	 */
	protected inline fun shouldVisit(feature: Feature,
	                                 visitArea: Rect,
	                                 minDetailSize: Double,
	                                 visitedFeatureTypes: Set<Symbol>?) : Boolean {

		//Return true if:
		//There is no minimum detail size or the feature is sufficiently large,
		//We should visit the feature's type (no types set, or the feature's type is part of the set)
		//And the visitArea intersects the feature

		return(feature.size >= minDetailSize &&
				visitArea.intersectsCircle(feature.posX, feature.posY, feature.size * 0.5) &&
				(visitedFeatureTypes == null || feature.type in visitedFeatureTypes))
	}

	override fun visitFeaturesIntersectingPoint(centerX: Double,
	                                            centerY: Double,
	                                            minDetailSize: Double,
	                                            visitedFeatureTypes: Set<Symbol>?,
	                                            createUniqueFeatureInstances: Boolean,
	                                            visitor: (Feature) -> Boolean) : Boolean {
		// Uses the interface's default implementation.
		return super.visitFeaturesIntersectingPoint(
			centerX = centerX,
			centerY = centerY,
			minDetailSize = minDetailSize,
			visitedFeatureTypes = visitedFeatureTypes,
			createUniqueFeatureInstances = createUniqueFeatureInstances,
			visitor = visitor
		)
	}
}
