package org.zalvavo.field

import org.zalvavo.checking.Check
import org.zalvavo.geometry.double2.Double2
import org.zalvavo.geometry.rectangle.ImmutableRect
import org.zalvavo.geometry.rectangle.Rect
import org.zalvavo.math.max
import org.zalvavo.math.min
import org.zalvavo.math.relPos
import org.zalvavo.raster.Raster

/**
 * Calls a field provides the value of the field in any given 2D location.
 * Value can also be sampled with a given sample size (in world units).
 */
interface Field2D : (Double, Double) -> Double {
   /**
    * Gets the value of the field in the given point, with 0 sample size.
    */
   override operator fun invoke(x: Double, y: Double): Double = get(x,y)

   /**
    * Gets the value of the field in the given point, with 0 sample size.
    */
   fun get(x: Double, y: Double): Double = get(x, y, 0.0)

   /**
    * Gets the value of the field sampled at the given points and sample size.
    */
   fun get(pos: Double2, sampleSize: Double = 0.0): Double = get(pos.x, pos.y, sampleSize)

   /**
    * Gets the value of the field sampled at the given points and sample size.
    */
   operator fun get(x: Double, y: Double, sampleSize: Double): Double

   /**
    * Renders the field to a given raster in [0,1]x[0,1] area
    * @param targetRaster The raster to render into
    * @param sourceArea The source area (source coordinates). By default [0..1]x[0..1].
    * @param progressTickIntervalMillis Render progress notification interval in milliseconds.
    */
   fun renderToRaster(
      targetRaster : Raster,
      sourceArea : Rect = ImmutableRect.ZERO_TO_ONE,
      renderListener: FieldRenderListener? = null,
      progressTickIntervalMillis : Long = 100
   ) {
      // The raster's data layout (offset, x-step and row skip) is passed straight through. The
      // source area becomes the start and end corners, and the default sample size is derived from
      // them.
      return renderToArray(
         targetRaster.data, targetRaster.sizeX, targetRaster.sizeY,
         sourceArea.minX, sourceArea.minY, sourceArea.maxX, sourceArea.maxY,
         targetRaster.dataOffset, targetRaster.dataXStep, targetRaster.dataYSkip,
         renderListener = renderListener,
         progressTickIntervalMillis = progressTickIntervalMillis)
   }

   /**
    * Renders the field to an array in the given sample size in the given area.
    *
    * @param target The target array.
    * @param targetSizeX The number of samples horizontally
    * @param targetSizeY The number of samples vertically
    * @param sourceStartX Start x-coordinate in source space
    * @param sourceStartY Start y-coordinate in source space
    * @param sourceEndX End x-coordinate in source space
    * @param sourceEndY End y-coordinate in source space
    * @param targetOffset The target array offset
    * @param targetXStep The target array x-step
    * @param targetYSkip The target array y skip (to get to the next row)
    * @param renderListener Render progress listener.
    * @param sourceSampleSize The source fields' sample size
    * @param progressTickIntervalMillis Render progress notification interval in milliseconds.
    */
   fun renderToArray(
      target: FloatArray, targetSizeX: Int, targetSizeY : Int,
      sourceStartX : Double = 0.0, sourceStartY : Double = 0.0,
      sourceEndX : Double = 1.0, sourceEndY : Double = 1.0,
      targetOffset: Int = 0, targetXStep: Int = 1, targetYSkip: Int = 0,
      renderListener: FieldRenderListener? = null,
      // Default sample size: area size divided by resolution
      sourceSampleSize : Double = min((sourceEndX - sourceStartX) / max(targetSizeX, 1),
                                      (sourceEndY - sourceStartY) / max(targetSizeY, 1)),
      progressTickIntervalMillis : Long = 100,
   ) {
      Check.positive(targetSizeX, "targetSizeX")
      Check.positive(targetSizeY, "targetSizeY")
      Check.positiveOrZero(targetOffset, "targetOffset")
      // A negative step is allowed, so rows can be written right to left. In that case
      // targetOffset must point at the last element of the first row.
      Check.notZero(targetXStep, "targetXStep")
      Check.positiveOrZero(sourceSampleSize, "sourceSampleSize")
      Check.positive(progressTickIntervalMillis, "progressTickIntervalMillis")

      var targetIndex = targetOffset

      var nextTickTime = System.currentTimeMillis() + progressTickIntervalMillis

      // The divisor is size minus one, so the first and last samples land exactly on start and
      // end. For example, 0..1 over 5 samples gives a step of 0.25 and samples at 0, 0.25, 0.5,
      // 0.75 and 1. With a size of 1 the step is infinite or NaN, but only the start sample is
      // used on that axis.
      val sourceXStep = (sourceEndX - sourceStartX) / (targetSizeX - 1.0)
      val sourceYStep = (sourceEndY - sourceStartY) / (targetSizeY - 1.0)

      var sourceX : Double
      var sourceY = sourceStartY
      for (y in 0 until targetSizeY) {
         sourceX = sourceStartX
         for (x in 0 until targetSizeX) {

            // Sample the source field at this point
            val sampleValue = get(sourceX, sourceY, sourceSampleSize)
            // The value is narrowed from Double to Float.
            target[targetIndex] = sampleValue.toFloat()

            targetIndex += targetXStep
            sourceX += sourceXStep
         }
         // The index has already advanced targetSizeX steps along this row. targetYSkip only adds
         // any padding before the next row's first element.
         targetIndex += targetYSkip
         sourceY += sourceYStep

         // Time is checked once per row, so with slow rows a tick can come later than the
         // interval.
         if (renderListener != null && System.currentTimeMillis() >= nextTickTime) {
            // The next deadline is measured from now, so missed intervals never produce a burst of
            // ticks.
            nextTickTime = System.currentTimeMillis() + progressTickIntervalMillis

            val shouldContinue =
               renderListener.onRenderProgress(this, relPos(y, 0, targetSizeY - 1))
            // A cancelled render is not reported as complete
            if (!shouldContinue) return
         }
      }
      renderListener?.onRenderComplete(this)
   }
}
