package org.zalvavo.collections.space

import com.koloboke.collect.map.LongObjMap
import com.koloboke.collect.map.hash.HashLongObjMaps
import com.koloboke.collect.set.hash.HashObjSet
import com.koloboke.collect.set.hash.HashObjSets
import java.util.function.LongFunction
import org.zalvavo.geometry.rectangle.Rect
import org.zalvavo.math.distanceSquared
import org.zalvavo.math.fastFloor
import org.zalvavo.math.squared
import org.zalvavo.random.RandomHash

/**
 * A single level in a HierarchicalSpace2D
 */
class HierarchicalSpace2DLevel<T : Located2D>(val gridSize: Double, val removeEmptyCells : Boolean, expectedObjectCount: Int = 10000) {

    private val hash = RandomHash.createDefault()

    /**
     * Holds the first object added to each cell.
     */
    private val singleMap: LongObjMap<T> = HashLongObjMaps.newMutableMap(expectedObjectCount)

    /**
     * Holds the further objects of cells that already have an object in singleMap.
     * Objects are placed in a cell based on their position, not their boundingSize.
     */
    private val multiMap: LongObjMap<HashObjSet<T>> = HashLongObjMaps.newMutableMap(expectedObjectCount)

    /**
     * Number of objects added to the space.
     */
    var size: Int = 0
        private set

    /**
     * Minimum and maximum object size handled at this level.
     */
    val minObjectSize: Double get() = gridSize
    val maxObjectSize: Double get() = gridSize * 2.0

    /**
     * Add objects at this level
     */
    fun add(located: T) {
        addToCell(getCellId(located), located)
    }

    /**
     * Remove an object from this space
     */
    fun remove(located: Located2D): Boolean {
        return removeFromCell(getCellId(located), located)
    }

    /**
     * Cells are chosen by position, so nothing changes while the object stays in the same cell.
     * The old position must be the one it was stored under, or the removal fails and this throws.
     */
    fun onMoved( located: Located2D, oldX: Double, oldY: Double  ) {
        val oldCellId = getCellId(oldX, oldY)
        val newCellId = getCellId(located)
        if (oldCellId != newCellId) {
            val removed = removeFromCell(oldCellId, located)
            if (!removed) throw IllegalStateException("The located object $located was not found in the space at level $gridSize, position $oldX, $oldY")
            // Only objects of type T are ever stored, so an object found and removed from the old
            // cell is a T.
            @Suppress("UNCHECKED_CAST")
            addToCell(newCellId, located as T)
        }
    }

    /**
     * The first object in a cell goes into singleMap and later ones into the cell's set in
     * multiMap. If the single object is removed, the set can remain without a singleMap entry, so
     * every lookup checks both maps independently.
     */
    private fun addToCell(cellId: Long, located: T) {
        if (singleMap.putIfAbsent(cellId, located) != null) {
            multiMap.computeIfAbsent(cellId, LongFunction { HashObjSets.newMutableSet<T>() }).add(located)
        }
        size++
    }

    private fun removeFromCell(cellId: Long, located: Located2D): Boolean {
        // check if the cell contains a single object
        if (singleMap.get(cellId) == located) {
            singleMap.remove(cellId)
            size--
            return true
        }
        // it wasn't a single object - check if the cell contains a set of objects
        val cellSet: HashObjSet<T>? = multiMap.get(cellId)
        var wasRemoved = cellSet?.remove(located) == true
        if (wasRemoved) {
            size--
            if (removeEmptyCells && cellSet != null && cellSet.isEmpty()) {
                multiMap.remove(cellId)
            }
        }
        return wasRemoved
    }

    /**
     * Visit all objects that are at this level that intersect with the provided bounding rectangle. If any of the
     * visitor calls return false, stop the loop immediately and return false. Otherwise, return true.
     */
    fun visitObjects(area: Rect, minSize: Double, maxSize: Double, visitor: (T) -> Boolean): Boolean {
        if (area.empty) return true
        val minX = area.minX
        val minY = area.minY
        val maxX = area.maxX
        val maxY = area.maxY
        val x1: Int = fastFloor(minX/gridSize);
        val y1: Int = fastFloor(minY/gridSize);
        val x2: Int = fastFloor(maxX/gridSize);
        val y2: Int = fastFloor(maxY/gridSize);

        fun visitObject(obj: T): Boolean {
            val size = obj.boundingSize
            if (size >= minSize && size <= maxSize) { // object has an appropriate size
                val objRadius = obj.boundingSize * 0.5
                val objIntersects = obj.x + objRadius >= minX && obj.x - objRadius <= maxX && obj.y + objRadius >= minY && obj.y - objRadius <= maxY
                if (objIntersects) {
                    if (!visitor(obj)) return false; // visitor returned false, end immediately
                }
            }
            return true // visitor didn't end the loop
        }


        // The scan reaches one cell past the area on each side. Objects are filed by their centre
        // but can be up to maxObjectSize = 2 * gridSize wide, so their radius can reach into the
        // neighbouring cell. With gridSize 10, an object at x 9.5 and size 20 lies in cell 0 but
        // covers x up to 19.5.
        for (cellY in y1-1..y2+1) {
            for (cellX in x1-1..x2+1) {
                val cellId = getCellId(cellX, cellY)

                // first, do a single value lookup
                val singleItem = singleMap.get(cellId)
                if (singleItem != null) { // there was a single object at that cell id
                    val visitorEnded = !visitObject(singleItem)
                    if (visitorEnded) return false; // visitor returned false, end immediately
                }

                val set = multiMap.get(cellId)
                // maybe there were objects stored at that cell
                if (set != null) {
                    for (obj in set) {
                        val visitorEnded = !visitObject(obj)
                        if (visitorEnded) return false; // visitor returned false, end immediately
                    }
                }

            }
        }
        return true
    }


    fun findNClosest(x: Double, y: Double, maxNum: Int, out: MutableList<LocationDistance<T>>, minDistanceSquared: Double, maxDistanceSquared: Double, minSize: Double, maxSize: Double, objectFilter: ((T) -> Boolean)?) {
        var foundObjects: Int = 0
        var examinedObjects: Int = 0
        var ringTooClose: Boolean = false
        fun addObject(obj: T) {
            examinedObjects++
            if (ringTooClose) return  // counted, so the loop still ends once every object is seen
            val size = obj.boundingSize
            if (size < minSize || size > maxSize) {
                return  // size out of range
            }

            val squaredDistance: Double = squaredDistance(x, y, obj)
            // The distance bounds are widened by half the squared bounding size, so an object of
            // size 4 is accepted up to 8 beyond either squared bound.
            val boundingRadiusSquared: Double = obj.boundingSize.squared * 0.5
            val minSq: Double = minDistanceSquared - boundingRadiusSquared
            val maxSq: Double = maxDistanceSquared + boundingRadiusSquared
            if (squaredDistance < minSq || squaredDistance > maxSq) {
                return  // distance out of range
            }
            val filter: ((T) -> Boolean)? = objectFilter
            if (filter != null) {
                if (!filter(obj)) return
            }

            out.add(LocationDistance(obj, squaredDistance));
            foundObjects++;
        }

        fun addCell(cellX: Int, cellY: Int) {
            val cellId = getCellId(cellX, cellY)
            val singleItem = singleMap.get(cellId)
            if (singleItem != null) addObject(singleItem)
            val objSet = multiMap.get(cellId)
            if (objSet != null) {
                for (obj in objSet) {
                    addObject(obj)
                }
            }
        }

        var ring: Int = 0
        val firstFound = out.size
        var reachSquared = maxDistanceSquared
        // Rings are scanned outwards until every stored object has been examined, or the ring's
        // nearest possible point is beyond reachSquared: the maximum distance, or once maxNum
        // objects are found, the farthest of the maxNum nearest found so far. Ring r is at least
        // (r - 1) * gridSize away, because the query point can sit anywhere in the centre cell,
        // while an object found in a ring's corner can be up to sqrt(2) * (r + 1) cells away.
        // The out list is neither sorted nor trimmed, so it can hold more than maxNum entries.
        while (examinedObjects < size && squared((ring - 1).coerceAtLeast(0) * gridSize) <= reachSquared) {
            // The farthest point of ring r lies at most sqrt(2) * (r + 1) * gridSize from the
            // query. If that is still inside the minimum distance, the ring's objects are only
            // counted. For gridSize 10, ring 1 is too close when minDistanceSquared exceeds about 800.
            ringTooClose = squared((SqrtOf2 * (ring + 1)) * (gridSize)) < minDistanceSquared
            run {
                val centerCellX: Int = getGridCellX(x);
                val centerCellY: Int = getGridCellY(y);
                if (ring <= 0) {
                    addCell(centerCellX, centerCellY)
                } else {
                    // The top and bottom rows take the full width and the side columns leave out
                    // the corners, so each cell is visited once. Ring 1 covers 3 + 3 + 1 + 1 = 8
                    // cells.
                    for (cellX in centerCellX - ring..centerCellX + ring) {
                        addCell(cellX, centerCellY - ring);
                        addCell(cellX, centerCellY + ring)
                    }
                    for (cellY in centerCellY - ring + 1..centerCellY + ring - 1) {
                        addCell(centerCellX - ring, cellY);
                        addCell(centerCellX + ring, cellY)
                    }
                }
            }
            if (foundObjects >= maxNum) {
                if (maxNum <= 0) return
                reachSquared = out.subList(firstFound, out.size).map { it.distanceSquared }.sorted()[maxNum - 1]
            }
            ring++
        }
    }

    /**
     * Returns false only when the handler returned false; a ring closer than the minimum distance
     * counts as done.
     */
    private fun visitInRing(x: Double, y: Double, radiusCells: Int, minDistanceSquared: Double, maxDistanceSquared: Double, minSize: Double, maxSize: Double, filter: ((T) -> Boolean)?, locationDistanceVisitor: (T, Double) -> Boolean): Boolean {

        if (squared((SqrtOf2 * (radiusCells + 1)) * gridSize) < minDistanceSquared) return true  // the ring is too close, skip it, keep processing rings further out

        val centerCellX: Int = getGridCellX(x)
        val centerCellY: Int = getGridCellY(y)
        if (radiusCells <= 0) {
            return visitCell(centerCellX, centerCellY, x, y, minSize, maxSize, minDistanceSquared, maxDistanceSquared, filter, locationDistanceVisitor)
        } else {
            for (cellX in centerCellX - radiusCells..centerCellX + radiusCells) {
                var ok = visitCell(cellX, centerCellY - radiusCells, x, y, minSize, maxSize, minDistanceSquared, maxDistanceSquared, filter, locationDistanceVisitor)
                if (!ok) return false
                ok = visitCell(cellX, centerCellY + radiusCells, x, y, minSize, maxSize, minDistanceSquared, maxDistanceSquared, filter, locationDistanceVisitor)
                if (!ok) return false
            }
            for (cellY in centerCellY - radiusCells + 1..centerCellY + radiusCells - 1) {
                var ok = visitCell(centerCellX - radiusCells, cellY,  x, y, minSize, maxSize, minDistanceSquared, maxDistanceSquared, filter, locationDistanceVisitor)
                if (!ok) return false
                ok = visitCell(centerCellX + radiusCells, cellY,  x, y, minSize, maxSize, minDistanceSquared, maxDistanceSquared, filter, locationDistanceVisitor)
                if (!ok) return false
            }
        }
        return true
    }

    private fun visitCell(cellX: Int, cellY: Int, x: Double, y: Double, minSize: Double, maxSize: Double, minDistanceSquared: Double, maxDistanceSquared: Double, filter: ((T) -> Boolean)?, handler: (T, Double) -> Boolean): Boolean {
        return visitCell(getCellId(cellX, cellY), minSize, maxSize, x, y, minDistanceSquared, maxDistanceSquared, filter, handler)
    }

    /**
     * Visits the single object before the set and stops at the first handler that returns false.
     */
    private fun visitCell(cellId: Long, minSize: Double, maxSize: Double, x: Double, y: Double, minDistanceSquared: Double, maxDistanceSquared: Double, filter: ((T) -> Boolean)?, handler: (T, Double) -> Boolean): Boolean {
        var cellItem = singleMap.get(cellId)
        if (cellItem != null) {
            val inGoodRange = visitInRange(cellItem, minSize, maxSize, x, y, minDistanceSquared, maxDistanceSquared, filter, handler)
            if (!inGoodRange) return false
        }
        var cellSet = multiMap.get(cellId)
        if (cellSet != null) {
            for (item in cellSet) {
                val inGoodRange = visitInRange(item, minSize, maxSize, x, y, minDistanceSquared, maxDistanceSquared, filter, handler)
                if (!inGoodRange) return false
            }
        }
        return true
    }

    /**
     * Passes the item to the handler if its size and distance are in range and the filter accepts it.
     * Returns false only if the handler returned false.
     */
    private fun visitInRange(item: T, minSize: Double, maxSize: Double, x: Double, y: Double, minDistanceSquared: Double, maxDistanceSquared: Double, filter: ((T) -> Boolean)?, handler: (T, Double) -> Boolean): Boolean {
        val size = item.boundingSize
        if (size < minSize || size > maxSize) return true
        val squaredDistance: Double = squaredDistance(x, y, item)
        val boundingRadSq: Double = item.boundingSize.squared * 0.5
        val minSq: Double = minDistanceSquared - boundingRadSq
        val maxSq: Double = maxDistanceSquared + boundingRadSq
        if (squaredDistance < minSq || squaredDistance > maxSq) return true
        if (filter != null) {
            if (!filter(item)) return true
        }
        val ok = handler(item, squaredDistance);
        if (!ok) return false
        return true
    }

    /**
     * minSize and maxSize check boundingSize
     */
    private fun visitCell(cellId: Long, minSize: Double, maxSize: Double, handler: (T) -> Boolean) : Boolean {
        var cellItem = singleMap.get(cellId)
        if (cellItem != null) {
            val size = cellItem.boundingSize
            if (size >= minSize && size <= maxSize) {
                val ok = handler(cellItem);
                if (!ok) return false
            }
        }
        var cellSet = multiMap.get(cellId)
        if (cellSet != null) {
            for (item in cellSet) {
                val size = item.boundingSize
                if (size >= minSize && size <= maxSize) {
                    val ok = handler(item);
                    if (!ok) return false
                }
            }
        }
        return true
    }

    private fun squaredDistance(x: Double, y: Double, item: T) = distanceSquared(x, y, item.x, item.y)

    private fun getCellId(located: Located2D): Long = getCellId(located.x, located.y)

    private fun getCellId(x: Double, y: Double): Long {
        return getCellId(getGridCellX(x), getGridCellY(y));
    }

    /**
     * The id is a hash of both cell coordinates rather than a packed pair, so neighbouring cells
     * get unrelated keys. Queries never rely on a cell id alone; every returned object is
     * rechecked by size and position.
     */
    private fun getCellId(cellX: Int, cellY: Int): Long {
        val hash1 = hash.hash(cellX.toLong())
        return hash.hash(hash1 xor cellY.toLong())
    }

    private fun getGridCellX(value: Double): Int {
        return fastFloor(value / gridSize)
    }

    private fun getGridCellY(value: Double): Int {
        return fastFloor(value / gridSize)
    }

    companion object {
        val SqrtOf2 = Math.sqrt(2.0)
    }


}
