package org.zalvavo.collections.space

import org.zalvavo.geometry.double2.Double2

/**
 * A double2 located in a space2D
 */
interface Located2D : Double2 {
	override var x: Double
	override var y: Double

	var boundingSize: Double
	var space2D: Space2D<out Located2D>?

	/**
	 * Should be called by implementing class after any position update or object creation
	 */
	fun updatePosition(posX: Double, posY: Double) {
		// A no-op update does not notify the space. The x and y setters notify it of each move
		// (notifySpaceWhenMoved).
		if (x != posX || y != posY) {
			x = posX
			y = posY
		}
	}

    /**
     * Should be called by implementing class after any bounding size change
     */
    fun updateBoundingSize(newBoundingSize:Double) {
		if(boundingSize!=newBoundingSize){
			// The boundingSize setter notifies the space (notifySpaceWhenBoundingSizeChanged).
			boundingSize = newBoundingSize
		}
    }

	/**
	 * Should be called by the implementing class when the space changes
	 * @param T must be the type of the Located2D object
	 */
	fun<T:Located2D> updateSpace(newSpace:Space2D<T>?, posX:Double = x, posY:Double = y){
		// The space2D setter leaves the old space and joins the new one, so the object leaves the
		// old space before the coordinates change, and joins the new one at its new position.
		if(newSpace!=space2D){
			space2D = null
			x = posX
			y = posY
			space2D = newSpace
		}else{
			// Same space: this only notifies if the coordinates differ.
			updatePosition(posX,posY)
		}
	}

	/**
	 * Should be called when a Located2D object has a parent space2D
	 */
	fun notifySpaceWhenMoved(oldX:Double, oldY:Double){
		space2D?.onMoved(this, oldX, oldY)
	}

	/**
	 * Should be called when a Located2D object has a parent space2D
	 */
	fun notifySpaceWhenBoundingSizeChanged(oldSize: Double){
		space2D?.onBoundingSizeChanged(this, oldSize)
	}

	/**
	 * Should be called when a Located2D object has a parent space2D
	 */
	fun notifySpaceWhenRemoved(){
		space2D?.remove(this)
	}
}
