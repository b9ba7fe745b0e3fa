/*
 * Holds a sizeX by sizeY grid of floats as a strided view into a FloatArray: cell (x,y) sits at
 * dataOffset + y*dataRowStep + x*dataXStep, where dataRowStep = sizeX*dataXStep + dataYSkip. The
 * init block checks the layout once, and get, set and the sampler index through that formula. The
 * in-place arithmetic and callback methods loop over the whole array when the layout is plain, and
 * otherwise step by dataXStep per cell and dataYSkip per row. The two-raster operations need equal
 * sizes but accept different layouts on each side.
 */
package org.zalvavo.raster

import org.zalvavo.checking.Check
import org.zalvavo.math.fastFloor
import org.zalvavo.math.min
import org.zalvavo.math.mix

/**
 * dataYSkip counts the extra elements passed over after each row. Example: channel 1 of a 4x2
 * image with three interleaved channels uses dataOffset 1 and dataXStep 3, so dataRowStep is 12
 * and cell (2,1) is at 1 + 12 + 6 = 19.
 */
class Raster(
    val sizeX: Int,
    val sizeY: Int = sizeX,
    val data: FloatArray = FloatArray(sizeX * sizeY),
    val dataOffset: Int = 0,
    val dataXStep: Int = 1,
    val dataYSkip: Int = 0,
) {

    /**
     * The copy always gets a new plain array of sizeX*sizeY cells, even when the source is
     * strided.
     */
    constructor(source: Raster) : this(source.sizeX, source.sizeY) {
        copyFrom(source)
    }

    init {
        Check.positive(sizeX, "sizeX")
        Check.positive(sizeY, "sizeY")
        Check.positiveOrZero(dataOffset, "dataOffset")
        Check.notZero(dataXStep, "dataXStep")
        // This is computed locally because the dataRowStep property is declared below this block,
        // and Kotlin runs initializers in declaration order, so at this point the property would
        // still be 0.
        val dataRowStep = sizeX * dataXStep + dataYSkip
        // Only the first and last cells are checked; the cells between them are assumed to lie
        // inside the array as well.
        Check.inRange(dataOffset + 0 * dataRowStep + 0 * dataXStep, "index of first pos", 0, data.size)
        Check.inRange(dataOffset + (sizeY - 1) * dataRowStep + (sizeX - 1) * dataXStep, "index of last pos", 0, data.size)
    }

    /**
     * Plain means the array holds exactly the grid in row-major order with no gaps. A 4x4 raster
     * on a 20-element array still counts as interleaved, even with offset 0 and step 1.
     */
    fun isDataInterleaved() = data.size != sizeX * sizeY || dataOffset != 0 || dataXStep != 1 || dataYSkip != 0

    val dataRowStep: Int = sizeX * dataXStep + dataYSkip

    fun get(x: Int, y: Int): Float {
        // Each axis is checked on its own, so an x past the row end cannot silently read a cell of
        // the next row.
        require(x in 0 until sizeX && y in 0 until sizeY) {"The coordinate ($x,$y) is outside the raster (which has a size of $sizeX,$sizeY)."}
        return data[dataOffset + y * dataRowStep + x * dataXStep]
    }

    fun set(x: Int, y: Int, value: Float) {
        require(x in 0 until sizeX && y in 0 until sizeY) {"The coordinate ($x,$y) is outside the raster (which has a size of $sizeX,$sizeY)."}
        data[dataOffset + y * dataRowStep + x * dataXStep] = value
    }

    /**
     * This method will return the value (using bilinear interpolation if needed) at the given coordinate.
     * The [sampleSize] is currently not used.
     */
    fun sampleValue(x: Double, y: Double, sampleSize: Double = 0.0): Float {
        // Both ranges include the last cell, which the clamping of x1 and y1 below relies on.
        require(x in 0.0..(sizeX - 1.0) && y in 0.0..(sizeY - 1.0)) {"The coordinate ($x,$y) is outside the raster (which has a size of $sizeX,$sizeY)."}
        val x0 = fastFloor(x)
        val y0 = fastFloor(y)
        // On the last column or row the far neighbour is the same cell, since its weight is 0.
        val x1 = min(x0 + 1, sizeX - 1)
        val y1 = min(y0 + 1, sizeY - 1)
        // These are the fractional weights. For x = 2.25, x0 is 2 and sampleX is 0.25.
        val sampleX = (x - x0).toFloat()
        val sampleY = (y - y0).toFloat()

        // The value is first blended along x on rows y0 and y1 with sampleX, and then those two
        // results are blended along y with sampleY.
        val yr0 = mix(x = sampleX, start = data[dataOffset + y0*dataRowStep + x0*dataXStep], end = data[dataOffset + y0*dataRowStep + x1*dataXStep])
        val yr1 = mix(x = sampleX, start = data[dataOffset + y1*dataRowStep + x0*dataXStep], end = data[dataOffset + y1*dataRowStep + x1*dataXStep])
        return mix(x = sampleY, start = yr0, end = yr1)
    }

    /**
     * Unlike get and set, this does no bounds check.
     */
    fun getIndex(x: Int, y: Int): Int {
        return dataOffset + y * dataRowStep + x * dataXStep
    }

    fun copyFrom(source: Raster) {
        this.checkSizeMatches(source)
        // Two plain rasters of equal size have arrays of the same length, so copying the whole
        // array gives the same result as copying cell by cell.
        if (this.nonInterleavedOperationPossible(source)) {
            System.arraycopy(source.data, 0, this.data, 0, this.data.size)
            return
        }
        // Not optimized, but this is the slow path anyway
        val otherData = source.data
        val otherXStep = source.dataXStep
        val otherYSkip = source.dataYSkip
        // After a row the index has moved sizeX*dataXStep, and adding dataYSkip brings it to the
        // next row start, which is dataRowStep.
        var thisIndex = this.dataOffset
        var otherIndex = source.dataOffset
        for (y in 0 until sizeY) {
            for (x in 0 until sizeX) {
                val otherValue = otherData[otherIndex]
                this.data[thisIndex] = otherValue
                thisIndex += this.dataXStep
                otherIndex += otherXStep
            }
            thisIndex += this.dataYSkip
            otherIndex += otherYSkip
        }
    }

    fun multiply(scale: Float) {
        // The plain path touches every array element. The strided path touches only cells of this
        // view and leaves the gaps as they are.
        if (!this.isDataInterleaved()) {
            for (i in this.data.indices) {
                this.data[i] = scale * this.data[i]
            }
        } else {
            var index = this.dataOffset
            for (y in 0 until sizeY) {
                for (x in 0 until sizeX) {
                    this.data[index] = scale * this.data[index]
                    index += this.dataXStep
                }
                index += this.dataYSkip
            }
        }
    }

    fun add(offset: Float) {
        if (!this.isDataInterleaved()) {
            for (i in this.data.indices) {
                this.data[i] += offset
            }
        } else {
            var index = this.dataOffset
            for (y in 0 until sizeY) {
                for (x in 0 until sizeX) {
                    this.data[index] += offset
                    index += this.dataXStep
                }
                index += this.dataYSkip
            }
        }
    }

    fun multiplyAdd(scale: Float, offset: Float = 0.0f) {
        if (!this.isDataInterleaved()) {
            for (i in this.data.indices) {
                this.data[i] = scale * this.data[i] + offset
            }
        } else {
            var index = this.dataOffset
            for (y in 0 until sizeY) {
                for (x in 0 until sizeX) {
                    this.data[index] = scale * this.data[index] + offset
                    index += this.dataXStep
                }
                index += this.dataYSkip
            }
        }
    }

    /**
     * Each cell becomes originalScale*this + otherScale*other + offset. With this 2 and other 3,
     * the defaults give 5, and scales of 0.5 and 0.5 give the mean, 2.5.
     */
    fun add(other: Raster, originalScale: Float = 1f, otherScale: Float = 1f, offset: Float = 0.0f) {
        this.checkSizeMatches(other)
        val otherData = other.data
        val otherXStep = other.dataXStep
        val otherYSkip = other.dataYSkip
        var thisIndex = this.dataOffset
        var otherIndex = other.dataOffset
        for (y in 0 until sizeY) {
            for (x in 0 until sizeX) {
                val otherValue = otherData[otherIndex]
                val thisValue = this.data[thisIndex]
                this.data[thisIndex] = originalScale * thisValue + otherScale * otherValue + offset
                thisIndex += this.dataXStep
                otherIndex += otherXStep
            }
            thisIndex += this.dataYSkip
            otherIndex += otherYSkip
        }
    }

    /**
     * Each cell becomes (originalScale*this + originalOffset) * (otherScale*other + otherOffset) +
     * offset, so the defaults give a plain product, for example 2 * 3 = 6.
     */
    fun multiply(other: Raster, originalScale: Float = 1f, otherScale: Float = 1f, originalOffset: Float = 0.0f, otherOffset: Float = 0.0f, offset: Float = 0.0f) {
        this.checkSizeMatches(other)
        val otherData = other.data
        val otherXStep = other.dataXStep
        val otherYSkip = other.dataYSkip
        var thisIndex = this.dataOffset
        var otherIndex = other.dataOffset
        for (y in 0 until sizeY) {
            for (x in 0 until sizeX) {
                val otherValue = otherData[otherIndex]
                val thisValue = this.data[thisIndex]
                this.data[thisIndex] = (originalScale * thisValue + originalOffset) * (otherScale * otherValue + otherOffset) + offset
                thisIndex += this.dataXStep
                otherIndex += otherXStep
            }
            thisIndex += this.dataYSkip
            otherIndex += otherYSkip
        }
    }

    /**
     * The operation runs row by row, x fastest, and gets the coordinates, this cell's value and
     * the other cell's value.
     */
    fun combine(other: Raster, operation: (Int, Int, Float, Float) -> Float) {
        this.checkSizeMatches(other)
        val otherData = other.data
        val otherXStep = other.dataXStep
        val otherYSkip = other.dataYSkip
        var thisIndex = this.dataOffset
        var otherIndex = other.dataOffset
        for (y in 0 until sizeY) {
            for (x in 0 until sizeX) {
                this.data[thisIndex] = operation(x, y, this.data[thisIndex], otherData[otherIndex])
                thisIndex += this.dataXStep
                otherIndex += otherXStep
            }
            thisIndex += this.dataYSkip
            otherIndex += otherYSkip
        }
    }

    /**
     * In the plain layout the operation also runs on every element, in array order.
     */
    fun calculate(operation: (Float) -> Float) {
        if (!this.isDataInterleaved()) {
            for (i in this.data.indices) {
                this.data[i] = operation(this.data[i])
            }
        } else {
            var index = this.dataOffset
            for (y in 0 until sizeY) {
                for (x in 0 until sizeX) {
                    this.data[index] = operation(this.data[index])
                    index += this.dataXStep
                }
                index += this.dataYSkip
            }
        }
    }

    /**
     * This always uses the strided walk, since the callback needs the x and y of each cell.
     */
    fun calculateWithCoordinates(operation: (Int, Int, Float) -> Float) {
        var index = this.dataOffset
        for (y in 0 until sizeY) {
            for (x in 0 until sizeX) {
                this.data[index] = operation(x, y, this.data[index])
                index += this.dataXStep
            }
            index += this.dataYSkip
        }
    }

    /**
     * Current values are ignored, and each cell is overwritten with operation(x, y).
     */
    fun fill(operation: (x: Int, y: Int) -> Float) {
        var index = this.dataOffset
        for (y in 0 until sizeY) {
            for (x in 0 until sizeX) {
                this.data[index] = operation(x, y)
                index += this.dataXStep
            }
            index += this.dataYSkip
        }
    }

    /**
     * Only the sizes are compared here. Layouts may differ, because every two-raster loop tracks
     * its own index for each side.
     */
    fun checkSizeMatches(other: Raster) {
        Check.equal(other.sizeX, "other sizeX", this.sizeX, "target sizeX")
        Check.equal(other.sizeY, "other sizeY", this.sizeY, "target sizeY")
    }

    /**
     * Only the copy fast path uses this. The binary arithmetic methods always take the strided
     * walk.
     */
    fun nonInterleavedOperationPossible(other: Raster): Boolean {
        return !this.isDataInterleaved() && !other.isDataInterleaved()
    }
}
