/*
 * Read-only integer x and y, as for the cell given to placeFeature.
 */
package org.zalvavo.geometry.int2

interface Int2 {
    val x: Int
    val y: Int
}
