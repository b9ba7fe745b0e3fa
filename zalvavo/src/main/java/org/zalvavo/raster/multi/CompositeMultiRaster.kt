/*
 * Stores a multi-channel grid as one ordinary Raster per channel, and finds a cell in each
 * channel's raster from that raster's data offset, row step and x step. get and set touch one
 * channel; getValues and setValues walk the channels in index order up to the passed array's
 * length. calculate and combine visit every cell row by row. For each cell they gather the channel
 * values into a reused array, pass it to the operation, then write the array back. Every access
 * checks the coordinate against the channel raster's own size, so the composite's size alone does
 * not guarantee success.
 */
package org.zalvavo.raster.multi

import org.zalvavo.raster.Raster
import org.zalvavo.symbol.Symbol

/**
 *  Multi-channel raster represented internally by a set of ordinary rasters, one for each channel.
 */
class CompositeMultiRaster(
    sizeX : Int, sizeY : Int = sizeX,
    initialChannels: Map<Symbol, Raster> = emptyMap(),
): MultiRasterBase(sizeX, sizeY) {

    init {
        // Each map entry is added through addChannel(id, raster) in the map's iteration order.
        for ((id, raster) in initialChannels) {
            addChannel(id, raster)
        }
    }

    /**
     * associateWith makes one fresh Raster of the composite's size per id, and a repeated id in
     * the list becomes a single entry.
     */
    constructor(sizeX : Int, sizeY: Int = sizeX, initialChannelIds: List<Symbol>)
        : this(sizeX, sizeY, initialChannelIds.associateWith { Raster(sizeX, sizeY) })

    override fun get(gridX: Int, gridY: Int, channelIndex: Int): Float{
        val raster = channels[channelIndex]
        if(gridX in 0..<raster.sizeX && gridY in 0..<raster.sizeY)
            // Worked example: with dataOffset 0, dataRowStep 4 and dataXStep 1, cell (2,1) sits at
            // 0 + 1*4 + 2*1 = 6. A channel raster smaller than the composite rejects coordinates
            // that the composite itself would accept.
            return raster.data[raster.dataOffset + gridY * raster.dataRowStep + gridX * raster.dataXStep]
        else throw IllegalArgumentException("The coordinate (${gridX},${gridY}) is outside the raster (which has a size of ${raster.sizeX},${raster.sizeY}).")
    }



    override fun set(gridX: Int, gridY: Int, channelIndex: Int, value: Float) {
        val raster = channels[channelIndex]
        if(gridX in 0..<raster.sizeX && gridY in 0..<raster.sizeY)
            raster.data[raster.dataOffset + gridY * raster.dataRowStep + gridX * raster.dataXStep] = value
        else throw IllegalArgumentException("The coordinate (${gridX},${gridY}) is outside the raster (which has a size of ${raster.sizeX},${raster.sizeY}).")
    }

    override fun getValues(gridX: Int, gridY: Int, channelValuesOut: FloatArray): FloatArray {
        // The array's length, not channelCount, decides how many channels are read. The same array
        // is filled and returned so a caller can reuse one buffer.
        channelValuesOut.indices.forEach{ chan ->
            val raster = channels[chan]
            if(gridX in 0..<raster.sizeX && gridY in 0..<raster.sizeY)
                channelValuesOut[chan] = raster.data[raster.dataOffset + gridY * raster.dataRowStep + gridX * raster.dataXStep]
            else throw IllegalArgumentException("The coordinate (${gridX},${gridY}) is outside the raster (which has a size of ${raster.sizeX},${raster.sizeY}).")
        }
        return channelValuesOut
    }

    override fun setValues(gridX: Int, gridY: Int, channelValues: FloatArray) {
        // Channels are written in order, so if a later channel's raster rejects the coordinate,
        // the earlier channels have already been changed.
        channelValues.indices.forEach{ chan ->
            val raster = channels[chan]
            val value = channelValues[chan]

            if(gridX in 0..<raster.sizeX && gridY in 0..<raster.sizeY)
                raster.data[raster.dataOffset + gridY * raster.dataRowStep + gridX * raster.dataXStep] = value
            else throw IllegalArgumentException("The coordinate (${gridX},${gridY}) is outside the raster (which has a size of ${raster.sizeX},${raster.sizeY}).")
        }
    }

    override fun calculate(operation: (Int, Int, FloatArray)->Float) {
        val chanCount = channelCount
        var raster : Raster
        // One buffer is reused for every cell, so its contents are overwritten on the next cell.
        val values = FloatArray(chanCount)
        for(y in 0..<sizeY){
            for(x in 0..<sizeX) {
                for (i in 0..<chanCount) {
                    raster = channels[i]

                    if(x in 0..<raster.sizeX && y in 0..<raster.sizeY)
                        values[i] = raster.data[raster.dataOffset + y * raster.dataRowStep + x * raster.dataXStep]
                    else throw IllegalArgumentException("The coordinate (${x},${y}) is outside the raster (which has a size of ${raster.sizeX},${raster.sizeY}).")
                }

                // Whatever the operation leaves in values is what gets written back to each
                // channel at this cell.
                operation(x, y, values)

                for (i in 0..<chanCount) {
                    raster = channels[i]
                    val value = values[i]

                    if(x in 0..<raster.sizeX && y in 0..<raster.sizeY)
                        raster.data[raster.dataOffset + y * raster.dataRowStep + x * raster.dataXStep] = value
                    else throw IllegalArgumentException("The coordinate (${x},${y}) is outside the raster (which has a size of ${raster.sizeX},${raster.sizeY}).")                }
            }
        }
    }

    override fun combine(other: MultiRaster, operation: (gridX: Int, gridY: Int, channelValuesThis : FloatArray, channelValuesOther : FloatArray)->Float){
        val thisChanCount = channelCount
        val otherChanCount = other.channelCount
        var raster : Raster
        val thisValues = FloatArray(thisChanCount)
        // Both buffers are refilled per cell, and the operation may change either one. Both are
        // then written back, so combine can change other as well as this raster.
        val otherValues = FloatArray(otherChanCount)
        for(y in 0..<sizeY){
            // The loops use this composite's size, and other is read at the same coordinates. Its
            // rasters must therefore be at least this large, or the bounds check throws.
            for(x in 0..<sizeX) {
                for (i in 0..<thisChanCount) {
                    raster = channels[i]

                    if(x in 0..<raster.sizeX && y in 0..<raster.sizeY)
                        thisValues[i] = raster.data[raster.dataOffset + y * raster.dataRowStep + x * raster.dataXStep]
                    else throw IllegalArgumentException("The coordinate (${x},${y}) is outside the raster (which has a size of ${raster.sizeX},${raster.sizeY}).")
                }
                for (i in 0..<otherChanCount) {
                    // other's channels are used as Raster objects, so other must hold its channels
                    // that way too.
                    raster = (other.channels[i] as Raster)

                    if(x in 0..<raster.sizeX && y in 0..<raster.sizeY)
                        otherValues[i] = raster.data[raster.dataOffset + y * raster.dataRowStep + x * raster.dataXStep]
                    else throw IllegalArgumentException("The coordinate (${x},${y}) is outside the raster (which has a size of ${raster.sizeX},${raster.sizeY}).")
                }

                operation(x, y, thisValues, otherValues)

                for (i in 0..<thisChanCount) {
                    raster = channels[i]
                    val value = thisValues[i]

                    if(x in 0..<raster.sizeX && y in 0..<raster.sizeY)
                        raster.data[raster.dataOffset + y * raster.dataRowStep + x * raster.dataXStep] = value
                    else throw IllegalArgumentException("The coordinate (${x},${y}) is outside the raster (which has a size of ${raster.sizeX},${raster.sizeY}).")
                }
                for (i in 0..<otherChanCount) {
                    raster = (other.channels[i] as Raster)
                    val value = otherValues[i]

                    if(x in 0..<raster.sizeX && y in 0..<raster.sizeY)
                        raster.data[raster.dataOffset + y * raster.dataRowStep + x * raster.dataXStep] = value
                    else throw IllegalArgumentException("The coordinate (${x},${y}) is outside the raster (which has a size of ${raster.sizeX},${raster.sizeY}).")
                }
            }
        }
    }

    /**
     * A blank raster of the composite's size is added only when the id is absent, so repeat calls
     * leave the existing channel untouched.
     */
    fun addChannel(channelId: Symbol) {
        if(!hasChannel(channelId))
            doAddChannel(channelId, Raster(sizeX, sizeY))
    }

    fun addChannel(channelId: Symbol, raster: Raster) {
        // Unlike the single-argument form, no hasChannel check is made here before handing the
        // raster on.
        doAddChannel(channelId, raster)
    }

    fun removeChannel(channelId: Symbol) {
        doRemoveChannel(channelId)
    }

}
