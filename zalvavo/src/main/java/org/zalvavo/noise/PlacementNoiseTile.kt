package org.zalvavo.noise

/** A tile of placement points that can be queried for the squared distance to its closest point. */
interface PlacementNoiseTile
{
    // Returns null when the tile holds no points.
    fun squaredDistanceToClosestPoint(x:Double, y:Double):Double?
}
