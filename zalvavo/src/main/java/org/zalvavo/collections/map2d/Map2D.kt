package org.zalvavo.collections.map2d

import org.zalvavo.checking.Check
import org.zalvavo.geometry.double2.Double2
import org.zalvavo.geometry.int2.Int2

/**
 * A 2D map-[ArrayList] with a headache-free [get] interface, dynamic resizing and allowing to calculate all values
 * in a map.
 *
 * Values are initialized with [emptyCellFactory].
 *
 * @param <T> - the type of data stored in this Map
 * @param initialSizeX - the amount of columns in the map
 * @param initialSizeY - the amount of rows in the map
 * @param emptyCellFactory - the method to initialize empty cells with
 * @param mapGeometry - converts world positions to map positions
 */
open class Map2D <T>(
    initialSizeX: Int,
    initialSizeY: Int,
    val emptyCellFactory: (x: Int, y: Int, m: Map2D<T>) -> T,
    val mapGeometry: Map2DGeometry = GridGeometry()
) {
    /**
     * Array with all data for this map, stored row by row.
     */

    protected var data: ArrayList<T> = ArrayList(initialSizeX*initialSizeY)

    private var storedSizeX: Int = initialSizeX
    private var storedSizeY: Int = initialSizeY

    /**
     * Set or get the size of the map in the x direction, changing this resizes the map
     */
    var sizeX: Int
        get() = storedSizeX
        set( v ) {
            Check.positive(v, "sizeX")
            // resize stores the new size, after copying the cells with the old one.
            if (storedSizeX != v) {
                resize(v, sizeY, 0, 0)
            }
        }
    /**
     * Set or get the size of the map in the y direction, changing this resizes the map
     */
    var sizeY: Int
        get() = storedSizeY
        set( v ) {
            Check.positive(v, "sizeY")
            if (storedSizeY != v) {
                resize(sizeX, v, 0, 0)
            }
        }
    /**
     * Runs after sizeX and sizeY are set, because Kotlin runs property initializers and init
     * blocks in declaration order.
     */
    init {
        //Fill new data in
        for (y: Int in 0 until sizeY) {
            for (x: Int in 0 until sizeX) {
                // Cells are added row by row, matching the y*sizeX + x layout in indexOf. While
                // the factory runs, only earlier cells exist, so it must not read later cells
                // through m.
                data.add(emptyCellFactory(x, y, this))

            }
        }

    }

    /**
     * Returns the amount of values in the map's data.
     */
    val dataSize get() = sizeX*sizeY

    /**
     * Returns the value at [x], [y]
     */
    operator fun get(x: Int, y: Int): T = data[indexOf(x, y)]
    /**
     * Returns the value at [pos].[x], [pos].[y]
     */
    operator fun get(pos: Int2): T = get(pos.x, pos.y)
    /**
     * Returns the value at [x], [y], or [o] if [x], [y] is outside the range of this map (a default value)
     */
    fun getOrDefault(x: Int, y: Int, o: T): T = if(isInside(x,y)) get(x, y) else o
    /**
     * Returns the value at [x], [y], or null if [x], [y] is outside the range of this map
     */
    fun getOrNull(x: Int, y: Int): T? = if(isInside(x,y)) get(x,y) else null
    /**
     * Returns the value at [pos].[x], [pos].[y], or null if [pos] is outside the range of this map
     */
    fun getOrNull(pos: Int2): T? = if(isInside(pos)) get(pos) else null

    /**
     * Returns the value at [x], [y], or calculates the value as [calculator]([x], [y]) if [x], [y] is outside the range of this map
     */
    fun getOrCalculate(x: Int, y: Int, calculator: (x:Int, y:Int)->T): T = if(isInside(x,y)) get(x, y) else calculator(x,y)

    /**
     * Sets the value at [x], [y] to [value]
     */
    operator fun set(x: Int, y: Int, value: T) {
        data[indexOf(x, y)] = value
    }

    /**
     * Sets the value at [pos].[x], [pos].[y] to [value]
     */
    operator fun set(pos: Int2, value: T) {
        set(pos.x, pos.y, value)
    }

    /**
     * Gets the value of the map at world position [worldPos]
     */
    fun getAtPos(worldPos: Double2): T {
        // A world position outside the map fails the range check in indexOf. Use getAtPosOrNull to
        // get null instead.
        return get(mapGeometry.getMapPosAtWorldPos(worldPos))
    }

    /**
     * Gets the value of the map at world position [worldPos], or null
     * if [worldPos] is outside the bounds of this map
     */
    fun getAtPosOrNull(worldPos: Double2): T? {
        // Each call gets a new MutableInt2 from the interface's default argument.
        val mapPos = mapGeometry.getMapPosAtWorldPos(worldPos)
        return getOrNull(mapPos.x, mapPos.y)
    }

    /**
     * Sets the data of this map at world position [worldPos]
     */
    fun setAtPos(worldPos: Double2, cell: T) {
        set(mapGeometry.getMapPosAtWorldPos(worldPos), cell)
    }


    /**
     * Resizes the map to size [newSizeX], [newSizeY]
     * Copies data from position [sourceX], [sourceY] (in the original array)
     *
     * For example, if the map is 1x1 and resize(3,3, -1,-1) is called,
     * the value stored at the original position (0,0) now appears at (1, 1)
     * and all other cells are set to [fillFunction]([x],[y]) (by default equal to [emptyCellFactory]([x],[y], this))
     *
     * @param newSizeX the new amount of columns in the resized map
     * @param newSizeY the new amount of rows in the resized map
     * @param sourceX the x coordinate in the old map which will be the top-left cell in the new map
     * @param sourceY the y coordinate in the old map which will be the top-left cell in the new map
     * @param fillFunction the value to fill non-copied values with
     */

    fun resize(newSizeX: Int, newSizeY: Int, sourceX: Int = 0, sourceY: Int = 0, fillFunction:(x:Int, y:Int)->T = { x, y->emptyCellFactory(x,y,this)}) {
        //replace data with new map
        Check.positive(newSizeX, "newSizeX")
        Check.positive(newSizeY, "newSizeY")

        val newData = ArrayList<T>(newSizeX*newSizeY)

        //loop through the map and fill data in
        for (y in 0 until newSizeY) {
            for (x in 0 until newSizeX) {
                // Old-map coordinates are the new coordinates shifted by sourceX, sourceY. For
                // example, with sourceX = -1 the new x = 1 reads the old x = 0.
                val sx = sourceX+x
                val sy = sourceY+y
                // fillFunction gets the new-map coordinates, not the shifted source coordinates.
                newData.add(if(isInside(sx, sy)) get(sx,sy) else fillFunction(x, y))
            }
        }

        this.data = newData
        this.storedSizeX = newSizeX
        this.storedSizeY = newSizeY
    }

    /**
     * Returns true if [x],[y] is inside the map, [x], [y] represent the map index (not position)
     */
    fun isInside(x: Int, y: Int): Boolean {
        // Valid indices run from 0 to size - 1 on each axis.
        return x >= 0 && y >= 0 && x < sizeX && y < sizeY
    }

    /**
     * Returns true if [pos].[x],[pos].[y] is inside the map, [pos].[x], [pos].[y] represent the map index (not position)
     */
    fun isInside(pos: Int2) = isInside(pos.x, pos.y)

    /**
     * Fills the whole map with values created by [cellFactory]
     * Overwrites any existing data!
     *
     * @param cellFactory - creates the data to be placed in every cell of the map
     */

    fun clear(cellFactory: ()->T) {
        for (y in 0 until this.sizeY) {
            for (x in 0 until this.sizeX) {
                // The factory is called once per cell, so each cell gets whatever it returns on
                // that call.
                data[indexOf(x, y)] = cellFactory()
            }
        }
    }

    /**
     * Fills the whole map with the result of [operation] for each cell
     * Overwrites any existing data!
     *
     * @param operation - calculates the data to be placed in every cell of the map
     */
    fun fill(operation: (x:Int, y:Int, m:Map2D<T>)->T) {
        for (y in 0 until this.sizeY) {
            for (x in 0 until this.sizeX) {
                // Cells are overwritten in place in row-major order. If operation reads other
                // cells through m, earlier cells already hold their new values.
                data[indexOf(x, y)] = operation(x, y, this)
            }
        }
    }

    /**
     * Fills the whole map with the result of [operation] for each cell
     * Overwrites any existing data!
     *
     * @param operation - calculates the data to be placed in every cell of the map
     */
    fun fill(operation: (x:Int, y:Int)->T) {
        for (y in 0 until this.sizeY) {
            for (x in 0 until this.sizeX) {
                data[indexOf(x, y)] = operation(x, y)
            }

        }
    }



    /**
     * Calculates new map values by applying [operation] on each value including coordinates set
     *
     * Example: To AND every value with the AND of its coordinates
     *
     * ```
     * someMap.calculateWithCoordinates{ x, y, previousValue -> previousValue.and(x and y) }
     * ```
     */
    fun calculateWithCoordinates(operation: (x: Int, y: Int, previous: T)->T) {

        for (y in 0 until this.sizeY) {
            // Updates happen in place. An operation that reads the map through its closure sees
            // new values for cells earlier in row order.
            for (x in 0 until this.sizeX) {
                //set next data
                data[indexOf(x, y)] = operation(x, y, data[indexOf(x, y)])
            }
        }
    }

    /**
     * Calculates new map values by applying [operation] on each value
     *
     * Example: To increase every value by one
     *
     * ```
     * someMap.calculate{ previousValue -> previousValue + 1 }
     * ```
     */
    fun calculate(operation: (previous: T)->T) = calculateWithCoordinates { _,_,it -> operation(it) }



    /**
     * Retrieves the data index (position in the array) of the cell at [x], [y]
     */
    protected fun indexOf( x:Int,  y:Int): Int {
        Check.inRange(x, "x", 0, sizeX)
        Check.inRange(y, "y", 0, sizeY)
        // Row-major layout. For example, with sizeX = 4, cell (1, 2) is at index 2*4 + 1 = 9.
        return y*sizeX + x
    }
}
