/*
 * Callbacks for Field2D rendering; returning false from onRenderProgress stops it.
 */
package org.zalvavo.field

interface FieldRenderListener {
   fun onRenderProgress(field: Field2D, progress : Double): Boolean
   fun onRenderComplete(field: Field2D)
}
