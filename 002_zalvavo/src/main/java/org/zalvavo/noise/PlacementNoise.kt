package org.zalvavo.noise

import org.zalvavo.field.Field2D
import org.zalvavo.field.featurefields.typestrategies.ConstantTypeStrategy
import org.zalvavo.field.featurefields.typestrategies.TypeStrategy
import org.zalvavo.field.valuefields.ConstField2D
import org.zalvavo.geometry.rectangle.Rect

/**
 * Placement settings: a seed, a sampling tile size and points per tile, plus fields for density,
 * structure, feature size and type.
 */
class PlacementNoise(val seed:Long = 0L, val samplingTileSize: Double = 1.0, val pointsPerTile:Long = 1000,
                     var densityField: Field2D, var noiseStructureField: Field2D,
                     var featureSizeField: Field2D = ConstField2D(1.0),
                     var typeStrategy: TypeStrategy = ConstantTypeStrategy(null))
{



    inline fun visitPoints(area:Rect, densityPerUnitArea: Double, noiseStructure: Double,
                    visitor: (typeIndex:Long, x:Double, y:Double) -> Boolean): Boolean
    {
        TODO("Implement placement noise")
    }
}
