package org.zalvavo.field.featurefields

import org.zalvavo.checking.Check
import org.zalvavo.field.Feature
import org.zalvavo.field.Field2D
import org.zalvavo.field.featurefields.placementstrategies.PlacementStrategy
import org.zalvavo.field.featurefields.typestrategies.ConstantTypeStrategy
import org.zalvavo.field.featurefields.typestrategies.TypeStrategy
import org.zalvavo.field.valuefields.ConstField2D
import org.zalvavo.geometry.double2.MutableDouble2
import org.zalvavo.geometry.grid.RectangularGrid
import org.zalvavo.geometry.int2.MutableInt2
import org.zalvavo.geometry.rectangle.MutableRect
import org.zalvavo.geometry.rectangle.Rect
import org.zalvavo.math.average
import org.zalvavo.math.clampTo
import org.zalvavo.math.clampToRange
import org.zalvavo.random.RandomSequence
import org.zalvavo.symbol.Symbol

/**
 * Generates features on demand from a density field, one grid cell at a time; no features are
 * stored. A cell's features depend only on seed, cell coordinates and the fields, so overlapping
 * queries return the same features.
 */
class DensityFeatureField2D(densityField: Field2D,
                            featureSizeField: Field2D = ConstField2D(1.0),
                            typeStrategy: TypeStrategy = ConstantTypeStrategy(null),
                            grid: RectangularGrid = RectangularGrid(),
                            maxFeatureCountInCell: Int = 3,
                            maxFeatureSize: Double = 1.0,
                            placementStrategy: PlacementStrategy,
                            seed: Long = 0) : FeatureField2DBase() {

	var densityField: Field2D = densityField
		set(new) {
			field = new
		}

	var featureSizeField: Field2D = featureSizeField
		set(new) {
			field = new
		}

	var typeStrategy: TypeStrategy = typeStrategy
		set(new) {
			field = new
		}

	var grid: RectangularGrid = grid
		set(new) {
			field = new
		}


	var maxFeatureCountInCell: Int = maxFeatureCountInCell
		set(new) {
			field = new
		}

	var maxFeatureSize: Double = maxFeatureSize
		set(new) {
			field = new
		}

	var seed: Long = seed
		set(new) {
			field = new
		}

	var placementStrategy = placementStrategy
		set(new) {
			field = new
		}

	override fun visitFeaturesIntersectingArea(area: Rect,
	                                           minDetailSize: Double,
	                                           visitedFeatureTypes: Set<Symbol>?,
	                                           createUniqueFeatureInstances: Boolean,
	                                           visitor: (Feature) -> Boolean) : Boolean {

		//Reserve temporary values that we reuse in the inner visit loop
		val pos = MutableDouble2()
		val random = RandomSequence.createDefault() //Reseeded for each cell below
		// This one instance is overwritten for every feature, so a visitor that keeps a reference
		// must request unique instances.
		val feature = SimpleFeature() //Create a temporary feature for use as a return value

		val samplingSize = average(grid.cellSizeX, grid.cellSizeY) //Determine approximate size to read density values at (when sampling the density field in each cell)

		// Grown by maxFeatureSize so that features centered just outside the area, but reaching
		// into it, are still generated. A feature's radius is at most maxFeatureSize * 0.5.
		val largerArea = MutableRect(area).apply{ resize(maxFeatureSize, maxFeatureSize, center = true) } //Resize area to enclose all features that are at least partly inside it

		// Cell sizes must be positive before any cell index is derived from a position.
		Check.greater(grid.cellSizeX, "cellSizeX", 0.0)
		Check.greater(grid.cellSizeY, "cellSizeY", 0.0)

		//Loop over grid cells that areas intersects
		if (!largerArea.empty) {
			// Cell ranges are inclusive, so cells on both edges are visited.
			val cellX1 = grid.getCellXFromPos(largerArea.minX)
			val cellX2 = grid.getCellXFromPos(largerArea.maxX)

			val cellY1 = grid.getCellYFromPos(largerArea.minY)
			val cellY2 = grid.getCellYFromPos(largerArea.maxY)

			val cell = MutableInt2()
			val cellArea = MutableRect()
			for (cellY in cellY1..cellY2) {
				for (cellX in cellX1..cellX2) {

					cell.set(cellX, cellY)

					//Determine bounds of the cell
					cellArea.set(grid.getCellXPosFromCell(cell.x),
						grid.getCellYPosFromCell(cell.y),
						grid.cellSizeX,
						grid.cellSizeY)

					//Seed the random sequence from the field seed and the cell coordinates, so each cell is deterministic
					random.setSeed(seed, cell.x.toLong(), cell.y.toLong())

					//Determine the number of features in this cell (as this is a probabilistic process, with density being the expected number of features) using a random rounding
					//Use the density at the cell center
					val density = densityField[cellArea.centerX, cellArea.centerY, samplingSize]
					// Negative densities give no features, and large ones are capped. With a cap
					// of 3, density 2.3 yields 2 or 3 features, and density 5 yields 3.
					val featureCount = clampTo(random.roundRandomly(density), 0, maxFeatureCountInCell)

					//If we should visit at least one feature in the cell
					if (featureCount >= 1) {

						//Visit all features in the cell
						for (featureIndex in 1..featureCount) {

							//feature is used for processing, not necessarily for storage, so reuse the same instance for every feature.

							//Create a seed for this feature
							feature.seed = random.nextLong()

							//Determine Position
							placementStrategy.placeFeature(random, cell, cellArea, featureIndex, featureCount, pos)

							feature.posX = pos.x
							feature.posY = pos.y

							//Determine size (based on size field, and clamped to max size)
							feature.size = featureSizeField[pos.x, pos.y, maxFeatureSize * 0.5].clampToRange(0.0, maxFeatureSize)

							//Determine type
							feature.type = typeStrategy.determineType(random, pos.x, pos.y, feature.size)

							//If our visit area intersects the feature
							if (shouldVisit(feature, area, minDetailSize, visitedFeatureTypes)) {
								val visitedFeature = if (createUniqueFeatureInstances) feature.createCopy() else feature
								//Stop iteration of further features if the visitor returns false
								if (!visitor(visitedFeature))
									// Remaining features and cells are skipped.
									return false //Return false to indicate that visiting was interrupted

							}
						}
					}
				}
			}
		}

		//Return true as we completed the visiting (rather than stopping it early).
		return true
	}

}
