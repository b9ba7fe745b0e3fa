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
		// A no-op update does not notify the space.
		if (x != posX || y != posY) {
			val oldX = x
			val oldY = y
			x = posX
			y = posY
			space2D?.onMoved(this, oldX, oldY)
		}
	}

    /**
     * Should be called by implementing class after any bounding size change
     */
    fun updateBoundingSize(newBoundingSize:Double) {
		if(boundingSize!=newBoundingSize){
			val oldSize = boundingSize
			// The new size is stored before notifying, because the space reads the current size
			// from the object and gets the old one as an argument.
			boundingSize = newBoundingSize
			space2D?.onBoundingSizeChanged(this,oldSize)
		}
    }

	/**
	 * Should be called by the implementing class when the space changes
	 * @param T must be the type of the Located2D object
	 */
	fun<T:Located2D> updateSpace(newSpace:Space2D<T>?, posX:Double = x, posY:Double = y){
		// Removal from the old space happens before the coordinates change.
		if(newSpace!=space2D){
			space2D?.remove(this)
			x = posX
			y = posY
			space2D = newSpace
			if(newSpace!=null){
				@Suppress("UNCHECKED_CAST")
				val located = requireNotNull(this as? T){"Expected the type T of the newSpace $newSpace to hold Located2D objects of this type, but it did not."}
				newSpace.add(located)
			}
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
