/*
 * Keeps a raster's channels as two parallel lists, where one index pairs a channel raster with its
 * id. Subclasses add, replace or remove channels through the two protected methods, which keep
 * both lists aligned.
 */
package org.zalvavo.raster.multi

import org.zalvavo.checking.Check
import org.zalvavo.raster.Raster
import org.zalvavo.symbol.Symbol

abstract class MultiRasterBase(
    override val sizeX: Int,
    override val sizeY: Int,
) : MultiRaster {
    override val channels: ArrayList<Raster> = ArrayList()
    override val channelIds: ArrayList<Symbol> = ArrayList()

    protected fun doAddChannel(channelId: Symbol, channelRaster: Raster) {
        // An added channel must have the raster's exact size, for example 64 by 32 on a 64 by 32
        // raster.
        Check.equal(channelRaster.sizeX, "x size of added channel", this.sizeX, "raster x size")
        Check.equal(channelRaster.sizeY, "y size of added channel", this.sizeY, "raster y size")
        // A known id keeps its position and only its raster is swapped, so ids stay unique.
        if (hasChannel(channelId)) {
            val index = getChannelIndex(channelId)
            channels[index] = channelRaster
        } else {
            channels.add(channelRaster)
            channelIds.add(channelId)
        }
    }

    protected fun doRemoveChannel(channelId: Symbol) {
        val channelIndex = getChannelIndex(channelId)
        // Both lists lose the same index, so pairs stay matched.
        channels.removeAt(channelIndex)
        channelIds.removeAt(channelIndex)
    }
}
