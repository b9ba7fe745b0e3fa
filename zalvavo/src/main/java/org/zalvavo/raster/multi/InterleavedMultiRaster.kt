/*
 * Stores a multi-channel grid in one flat FloatArray in which each cell's channel values sit side
 * by side, and registers one Raster per channel built on that same array. Single-value access goes
 * through calculateDataIndex, which bounds-checks before computing the offset. Bulk access uses
 * calculateRawDataIndex at channel 0 and copies a cell's whole run of channelCount values at once.
 * calculate and combine copy each cell into a scratch array, run the operation, then write the
 * array back, so the operation's Float result is ignored.
 */
package org.zalvavo.raster.multi

import org.zalvavo.raster.Raster
import org.zalvavo.symbol.Symbol

/**
 * An instance of this class is a multi-raster that stores the channels' values interleaved.  That is,
 * each coordinate's value for each channel follow after each other.
 *
 * Another kind of multi-raster is one where the values are separate rasters,
 * and, as far as memory allocation is concerned, follow after each other.
 */
class InterleavedMultiRaster(sizeX:Int, sizeY:Int, channels:Collection<Symbol>): MultiRasterBase(sizeX, sizeY){
    constructor(sizeX:Int, sizeY:Int, vararg channels:Symbol) : this(sizeX, sizeY, channels.toList())

    /**
     * Holds every value of every channel, so its length is the cell count times the channel count.
     */
    val data = FloatArray(sizeX*sizeY*channels.size)

    /**
     * Fixed at construction from the channel collection, so it stays in step with the length of
     * data.
     */
    override val channelCount = channels.size

    init{
        var i = 0
        for (channelId in channels){
            // Each channel Raster gets the shared data array, its position i in iteration order
            // and the channel count, so channel index i here matches get/set index i.
            val channelRaster = Raster(sizeX, sizeY, data, i++, channels.size, 0)
            doAddChannel(channelId, channelRaster)
        }
    }

    override fun get(gridX: Int, gridY: Int, channelIndex: Int): Float {
        return data[calculateDataIndex(gridX, gridY, channelIndex)]
    }

    override fun set(gridX: Int, gridY: Int, channelIndex: Int, value: Float) {
        data[calculateDataIndex(gridX, gridY, channelIndex)] = value
    }

    override fun getValues(gridX: Int, gridY: Int, channelValuesOut: FloatArray): FloatArray {
        checkCoordiantes(gridX, gridY)
        if (channelValuesOut.size != channelCount)throw IllegalArgumentException("channelValuesOut should be of size ${channelCount}, but was of size ${channelValuesOut.size}")
        // The raw index needs no channel check, because the copy starts at channel 0 and spans
        // exactly channelCount values.
        System.arraycopy(data, calculateRawDataIndex(gridX, gridY, 0), channelValuesOut, 0, channelCount)
        return channelValuesOut
    }

    override fun setValues(gridX: Int, gridY: Int, channelValues: FloatArray) {
        checkCoordiantes(gridX, gridY)
        if (channelValues.size != channelCount)throw IllegalArgumentException("channelValues should be of size ${channelCount}, but was of size ${channelValues.size}")
        System.arraycopy(channelValues, 0, data, calculateRawDataIndex(gridX, gridY, 0), channelCount)
    }

    override fun calculate(operation: (Int, Int, FloatArray) -> Float) {
        // One scratch array is reused for every cell and is overwritten before each call, so it
        // holds only the current cell's values.
        val values = FloatArray(channelCount)
        for (y in 0 until sizeY){
            for (x in 0 until sizeX){
                val dataIndex = calculateRawDataIndex(x, y, 0)
                System.arraycopy(data, dataIndex, values, 0, channelCount)
                operation(x, y, values)
                // Writing back copies whatever the operation left in the array into this cell.
                System.arraycopy(values, 0, data, dataIndex, channelCount)
            }
        }
    }

    override fun combine(other: MultiRaster, operation: (Int, Int, FloatArray, FloatArray) -> Float) {
        val thisChanCount = channelCount
        val otherChanCount = other.channelCount
        val thisValues = FloatArray(thisChanCount)
        val otherValues = FloatArray(otherChanCount)

        for (y in 0 until sizeY){
            for (x in 0 until sizeX){
                // Get this values
                val thisDataIndex = calculateRawDataIndex(x, y, 0)
                System.arraycopy(data, thisDataIndex, thisValues, 0, channelCount)

                // Get other values
                for (i in 0 until otherChanCount){
                    // The other multi-raster is read through its channel rasters at this raster's
                    // coordinates, so it must be at least sizeX by sizeY.
                    otherValues[i] = other.channels[i].get(x, y)
                }

                // Operation
                operation(x, y, thisValues, otherValues)

                // Set this values
                System.arraycopy(thisValues, 0, data, thisDataIndex, channelCount)

                // Set other values
                for (i in 0 until otherChanCount){
                    // The other raster's values are written back after this raster's, so edits to
                    // either array persist.
                    other.channels[i].set(x, y, otherValues[i])
                }
            }
        }
    }

    fun calculateDataIndex(gridX:Int, gridY:Int, channelIndex:Int):Int{
        checkCoordiantes(gridX, gridY)
        checkChannelIndex(channelIndex)
        return calculateRawDataIndex(gridX, gridY, channelIndex)
    }

    fun calculateRawDataIndex(gridX:Int, gridY:Int, channelIndex:Int):Int{
        // Cells are laid out row by row. For sizeX = 4 and 3 channels, cell (1, 2) channel 1 sits
        // at 3 * (1 + 4 * 2) + 1 = 28. Nothing is checked here.
        return channelCount*(gridX + sizeX*gridY) + channelIndex
    }

    fun checkChannelIndex(channelIndex:Int){
        if (channelIndex < 0 || channelIndex >= channelCount){
            throw IllegalArgumentException("Channel index ($channelIndex) out of bounds ($channelCount).")
        }
    }

    fun checkCoordiantes(gridX:Int, gridY:Int){
        if (gridX<0 || gridX >=sizeX || gridY<0 || gridY >=sizeY){
            throw IllegalArgumentException("Coordinates ($gridX, $gridY) out of bounds ($sizeX, $sizeY).")
        }
    }
}
