package org.zalvavo.noise

import org.zalvavo.field.Field2D
import org.zalvavo.field.featurefields.typestrategies.ConstantTypeStrategy
import org.zalvavo.field.featurefields.typestrategies.TypeStrategy
import org.zalvavo.field.valuefields.ConstField2D
import org.zalvavo.geometry.double2.Double2
import org.zalvavo.geometry.rectangle.ImmutableRect
import org.zalvavo.geometry.rectangle.Rect
import org.zalvavo.math.clamp0To1
import org.zalvavo.math.fastFloor
import org.zalvavo.math.mix
import org.zalvavo.random.RandomSequence

/**
 * Placement settings: a seed, a sampling tile size and points per tile, plus fields for density,
 * structure, feature size and type.
 */
class PlacementNoise(val seed:Long = 0L, val samplingTileSize: Double = 1.0, val pointsPerTile:Long = 1000,
                     var densityField: Field2D, var noiseStructureField: Field2D,
                     var featureSizeField: Field2D = ConstField2D(1.0),
                     var typeStrategy: TypeStrategy = ConstantTypeStrategy(null))
{



    /**
     * The candidate points of every sampling tile, relative to the tile, in the order of their index.
     */
    @PublishedApi
    internal val tilePattern: List<Double2> by lazy {
        ArrayList<Double2>().also { pattern ->
            BlueNoiseTile2D(pointsPerTile.toInt(), seed).points.visitObjects(ImmutableRect.ZERO_TO_ONE) { pattern.add(it) }
        }
    }

    /**
     * Visits the placement points inside [area]. Each tile's candidate is kept with probability
     * densityPerUnitArea x densityField x tile area / pointsPerTile, and keeps noiseStructure x
     * noiseStructureField (0 to 1) of its blue-noise spot, the rest being a random spot in its tile.
     * The same area always gives the same points. Returns false if the visitor stopped the visit.
     */
    inline fun visitPoints(area:Rect, densityPerUnitArea: Double, noiseStructure: Double,
                    visitor: (typeIndex:Long, x:Double, y:Double) -> Boolean): Boolean
    {
        if (area.empty) return true
        val random = RandomSequence.createDefault()
        val keepFactor = densityPerUnitArea * samplingTileSize * samplingTileSize / pointsPerTile
        for (tileY in fastFloor(area.minY / samplingTileSize)..fastFloor(area.maxY / samplingTileSize)) {
            for (tileX in fastFloor(area.minX / samplingTileSize)..fastFloor(area.maxX / samplingTileSize)) {
                for ((index, spot) in tilePattern.withIndex()) {
                    random.setSeed(seed, tileX.toLong(), tileY.toLong(), index.toLong())
                    val blueX = (tileX + spot.x) * samplingTileSize
                    val blueY = (tileY + spot.y) * samplingTileSize
                    val structure = clamp0To1(noiseStructure * noiseStructureField(blueX, blueY))
                    val x = mix(structure, (tileX + random.nextDouble()) * samplingTileSize, blueX)
                    val y = mix(structure, (tileY + random.nextDouble()) * samplingTileSize, blueY)
                    if (x < area.minX || x > area.maxX || y < area.minY || y > area.maxY) continue
                    if (random.nextDouble() >= keepFactor * densityField(x, y)) continue
                    if (!visitor(index.toLong(), x, y)) return false
                }
            }
        }
        return true
    }
}
