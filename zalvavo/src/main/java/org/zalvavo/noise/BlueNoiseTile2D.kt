/*
 * Builds a tile of blue-noise points in the unit square by best-candidate sampling: each new point
 * is the one, out of a growing number of random candidates, farthest from the points already
 * placed. Distances are also measured against the eight neighbouring shifted copies of wrapTile,
 * or of this tile if wrapTile is null, so points near an edge keep apart from points across it.
 * All points are generated once in the constructor from the seed, and queries later read the
 * finished space.
 */
package org.zalvavo.noise

import kotlin.math.min
import kotlin.math.roundToInt

import org.zalvavo.checking.Check
import org.zalvavo.collections.space.HierarchicalSpace2D
import org.zalvavo.collections.space.Location2D
import org.zalvavo.collections.space.Space2D
import org.zalvavo.random.RandomSequence
import org.zalvavo.random.XoroShiro

class BlueNoiseTile2D(
    val maxPointCount:Int = 10000, val seed:Long = 0L, val quality:Double = 10.0,
    val wrapTile:PlacementNoiseTile? = null): PlacementNoiseTile
{
    val points: Space2D<Location2D> = HierarchicalSpace2D()

    init { buildPoints() }

    private fun buildPoints()
    {
        Check.greaterOrEqual(maxPointCount, "maxPointCount", 1)
        Check.greaterOrEqual(quality, "quality", 0.0)

        val wrapReference = wrapTile ?: this

        val random: RandomSequence = XoroShiro(seed)
        // The first point is placed directly in the central half of the tile, without any
        // candidates.
        val x = random.nextDouble(0.25, 0.75)
        val y = random.nextDouble(0.25, 0.75)
        points.add(Location2D(x,y))

        val maxDistance = 3.0
        for (point in 2..maxPointCount)
        {
            // Candidates grow with the point number: with quality 10, point 2 gets 21 candidates
            // and point 100 gets 1001.
            val candidateCount = (point * quality).roundToInt() + 1

            var bestCandidateX = 0.0
            var bestCandidateY = 0.0
            var bestCandidateSquareDistance = 0.0

            for (i in 1..candidateCount)
            {
                val candidateX = random.nextDouble()
                val candidateY = random.nextDouble()

                // When the space has no points, 3.0 is used instead; it exceeds any squared
                // distance inside the unit square, which is at most 2.
                var squaredDistanceToClosestPoint = points.distanceToClosestSquared(candidateX, candidateY) ?: maxDistance
                for (yOffs in -1..1) for (xOffs in -1..1)
                {
                    if (xOffs == 0 && yOffs == 0) continue  // Excludes (0,0), which is done above
                    val cx = candidateX + xOffs
                    val cy = candidateY + yOffs
                    squaredDistanceToClosestPoint = min(squaredDistanceToClosestPoint, wrapReference.squaredDistanceToClosestPoint(cx, cy) ?: maxDistance)
                }

                // Because the comparison is >=, a candidate at distance 0 can still replace the
                // starting best of 0.
                if (squaredDistanceToClosestPoint >= bestCandidateSquareDistance)
                {
                    bestCandidateSquareDistance = squaredDistanceToClosestPoint
                    bestCandidateX = candidateX
                    bestCandidateY = candidateY
                }

            }
            points.add(Location2D(bestCandidateX, bestCandidateY))
        }
    }

    override fun squaredDistanceToClosestPoint(x: Double, y: Double): Double?
    {
        return points.distanceToClosestSquared(x, y)
    }
}
