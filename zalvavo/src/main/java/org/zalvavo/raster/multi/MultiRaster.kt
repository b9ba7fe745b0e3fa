package org.zalvavo.raster.multi

import org.zalvavo.raster.Raster
import org.zalvavo.symbol.Symbol

/**
 * A multi-raster takes the idea of the regular raster to another level.  On each cell coordinate, instead of one value,
 * it has an arbitrary number of channels. An example is if a color image for each coordinate is to have red, green and
 * blue components.  The multi-raster does not care exactly what the channels are, but they are identified using symbols.
 *
 * All the channels have the same size.
 */
interface MultiRaster {
    /** The width of the multi-raster */
    val sizeX:Int

    /** The height of the multi-raster */
    val sizeY:Int

    /** The number of channels of this multi-raster */
    val channelCount:Int get() = channels.size

    /** The list of channels */
    val channels:List<Raster>

    /** List of the channel ID's.*/
    val channelIds:List<Symbol>

    /** Map from channel IDs to the channel */
    val channelsById:Map<Symbol, Raster> get() = channelIds.zip(channels).toMap()

    /** Map from channel IDs to the index to be used in the get()/set() functions.  */
    val channelIndexes:Map<Symbol, Int> get() = channelIds.withIndex().associate { it.value to it.index }

    fun hasChannel(channelId:Symbol) = channelIds.contains(channelId)
    /**
     * indexOf gives -1 for a missing id, which is turned into an exception. With duplicate ids,
     * the first one wins.
     */
    fun getChannelIndex(channelId:Symbol) = channelIds.indexOf(channelId).also { if (it < 0)throw IllegalArgumentException("No channel '$channelId' found.")  }
    /**
     * getOrElse makes both negative and too-large indexes throw IllegalArgumentException.
     */
    fun getChannelId(channelIndex:Int) = channelIds.getOrElse(channelIndex){throw IllegalArgumentException("No channel with index $channelIndex found")}
    fun getChannel(channelId:Symbol) = getChannel(getChannelIndex(channelId))
    fun getChannel(channelIndex:Int) = channels.getOrElse(channelIndex){throw IllegalArgumentException("No channel with index $channelIndex found")}


    fun get(gridX:Int, gridY:Int, channelIndex:Int):Float
    /**
     * Each call looks up the name with a linear search. Resolve the index once for repeated
     * access.
     */
    fun get(gridX:Int, gridY:Int, channelId:Symbol):Float = get(gridX, gridY, getChannelIndex(channelId))
    fun set(gridX:Int, gridY:Int, channelIndex:Int, value:Float)
    fun set(gridX:Int, gridY:Int, channelId:Symbol, value:Float) = set(gridX, gridY, getChannelIndex(channelId), value)
    /**
     * The default allocates a new array on every call. Pass an array sized channelCount to reuse
     * it.
     */
    fun getValues(gridX:Int, gridY:Int, channelValuesOut:FloatArray = FloatArray(channelCount)):FloatArray
    /**
     * The given map is cleared first, so earlier entries are lost. The same map instance is
     * returned.
     */
    fun getValuesAsMap(gridX:Int, gridY:Int, channelValuesOut:MutableMap<Symbol, Float> = mutableMapOf()):Map<Symbol, Float> {
        channelValuesOut.clear()
        for (id in channelIds){
            channelValuesOut[id] = get(gridX, gridY, id)
        }
        return channelValuesOut
    }
    fun setValues(gridX:Int, gridY:Int, channelValues:FloatArray)
    /**
     * Any key that is not a channel throws, but entries set before it stay set. Channels missing
     * from the map keep their values.
     */
    fun setValuesAsMap(gridX:Int, gridY:Int, channelValues:Map<Symbol, Float>) = channelValues.forEach {(id, value)->set(gridX, gridY, id, value) }

    /**
     * This function allows the calculation of more advanced expressions.  For every coordinate, the operation is
     * called with coordinates and the channel values.  The
     * FloatArray is the values to all the channels, and if you change any values in that array, the resulting values
     * will be used, i.e. both set on every channel, but also returned in the values array passed to the operation.
     */
    fun calculate(operation:(Int, Int, FloatArray)->Float)

    /**
     * This function allows the calculation of more advanced expressions in which the fist raster is combined with another raster.
     * For every coordinate, the operation is called with coordinates and the channel values of both type.
     * The FloatArrays is the values for the channels of both this
     * raster and the other, and if you change any values in that array, the resulting values
     * will be used, i.e. both set on every channel, but also returned in the values array passed to the operation.
     */
    fun combine(otherMultiraster: MultiRaster, operation:(Int, Int, FloatArray, FloatArray)->Float)

}
