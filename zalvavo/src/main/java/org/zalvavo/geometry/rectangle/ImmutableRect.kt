package org.zalvavo.geometry.rectangle

data class ImmutableRect(
    override val x: Double, override val y: Double, override val w: Double, override val h: Double,
    override val empty: Boolean = false
) : Rect {

    // An immutable rectangle never changes, so it never calls a listener.
    override fun <T> addListener(listener: RectListener<T>, listenerData: T) {}
    override fun <T> removeListener(listener: RectListener<T>) {}

    companion object {
        @JvmField
        val ZERO_TO_ONE = ImmutableRect(0.0, 0.0, 1.0, 1.0)
    }
}
