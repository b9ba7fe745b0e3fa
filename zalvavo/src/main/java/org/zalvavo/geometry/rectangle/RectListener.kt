/*
 * Change callback of a Rect; data is whatever was registered with addListener.
 */
package org.zalvavo.geometry.rectangle

fun interface RectListener<T> {
    fun onChanged(rect: Rect, data: T?)
}
