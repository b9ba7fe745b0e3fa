package org.zalvavo.collections.space

import com.koloboke.collect.map.IntObjMap
import com.koloboke.collect.map.hash.HashIntObjMaps
import com.koloboke.function.IntObjConsumer
import kotlin.math.log2
import kotlin.math.pow
import org.zalvavo.checking.Check
import org.zalvavo.geometry.rectangle.Rect
import org.zalvavo.math.fastFloor

/**
 * A 2d space that allows objects with different sizes to be placed in it.
 *
 * It provides methods for cleanly handling moving or resizing objects
 */
class HierarchicalSpace2D<T : Located2D>(
	/**
	 * The size of the cells in level zero of the hierarchy. Each level up doubles the cell size, each level down
	 * halves it.
	 */
	val defaultGridSize: Double = 1.0,
	/**
	 * The minimum size of detectable features, this also defines the depth of this hierarchical structure.
	 */
	val minFeatureSize: Double = defaultGridSize / 256,

	/**
	 * Remove empty layers of the hierarchy
	 */
	val removeEmptyLayers:Boolean = true,

	/**
	 * Remove unused cells
	 */
	val removeEmptyCells:Boolean = true

) : Space2D<T> {


	init {
		Check.positive(defaultGridSize,"defaultGridSize")
		Check.positive(minFeatureSize,"minFeatureSize")
		Check.lessOrEqual(minFeatureSize,"minFeatureSize", defaultGridSize,"defaultGridSize")
	}

	/**
	 * A collection of levels in the space hierarchy
	 */
	private val levels: IntObjMap<HierarchicalSpace2DLevel<T>> = HashIntObjMaps.newMutableMap<HierarchicalSpace2DLevel<T>>(16)

	val size get()= levels.values.sumBy { it.size }

	override fun add(located: T) {
		val level = levels.computeIfAbsent(getLevelForSize(located.boundingSize)) {
			// Cell size doubles per level up and halves per level down; level -2 has cells a
			// quarter of defaultGridSize.
			HierarchicalSpace2DLevel<T>(defaultGridSize*2.0.pow(it),removeEmptyCells)
		}
		level.add(located)
	}

	override fun remove(located: Located2D): Boolean {
		val levelId = getLevelForSize(located.boundingSize)
		val level = levels.get(levelId)
		val wasRemoved = level?.remove(located)?:false
		// An empty level is dropped only after a successful removal; add recreates it on demand.
		if(wasRemoved&&removeEmptyLayers&&level!=null&&level.size<=0){
			levels.remove(levelId)
		}
		return wasRemoved

	}

	override fun onMoved(located: Located2D, oldX: Double, oldY: Double) {
		val level = levels.get(getLevelForSize(located.boundingSize))
		if(level!=null){
			level.onMoved(located, oldX, oldY)
		} else {
			throw IllegalStateException("The located object $located could not be found, can't move it.")
		}
	}

	override fun onBoundingSizeChanged(located: Located2D, oldSize: Double) {
		val oldLevel = getLevelForSize(oldSize)
		val newLevel = getLevelForSize(located.boundingSize)
		// A size change within the same level needs no move between levels.
		if(oldLevel!=newLevel){
			// The object is still filed under its old size.
			val removed = levels.get(oldLevel)?.remove(located) == true
			if(!removed) throw IllegalStateException("The located object $located could not be found, can't change size")
			@Suppress("UNCHECKED_CAST")
			add(located as T)
		}
	}

	override fun visitObjects(area: Rect, minSize:Double, maxSize:Double, visitor: (located: T) -> Boolean) {
		// Levels whose object-size range does not overlap [minSize, maxSize] are skipped, and no
		// level is visited after the visitor returned false.
		var visiting = true
		levels.forEach(IntObjConsumer { _, level ->
			if(visiting&&level.maxObjectSize>=minSize&&level.minObjectSize<=maxSize)visiting = level.visitObjects(area, minSize, maxSize, visitor)
		})
	}

	override fun findNClosest(x: Double, y: Double, maxNum: Int, out: MutableList<LocationDistance<T>>, minDistance: Double, maxDistance: Double, minSize: Double, maxSize: Double, objectFilter:((T)->Boolean)?): List<LocationDistance<T>> {
		out.clear()
		// Levels compare squared distances, so the bounds are squared once here.
		val minDistanceSquared = minDistance*minDistance
		val maxDistanceSquared = maxDistance*maxDistance
		levels.forEach(IntObjConsumer { _, level ->
			if(level.maxObjectSize>=minSize&&level.minObjectSize<=maxSize){
				level.findNClosest(x, y, maxNum, out, minDistanceSquared, maxDistanceSquared, minSize, maxSize,objectFilter)
			}
		})
		// Each level appends its own nearest matches, so the merged list is sorted and cut to
		// maxNum here. A negative maxNum empties the list.
		if(out.size>1){
			out.sortBy { it.distanceSquared }
		}
		if(out.size>maxNum) out.subList(maxNum.coerceAtLeast(0), out.size).clear()
		return out
	}

	private fun getLevelForSize(size:Double):Int{
		// Example: with defaultGridSize 1.0, size 3.0 gives floor(log2 3.0) = 1, a level with cell
		// size 2.0. Sizes below minFeatureSize, including zero or negative ones, are clamped, so
		// the default minimum gives level -8.
		return fastFloor(log2(size.coerceAtLeast(minFeatureSize)/defaultGridSize))
	}


}
