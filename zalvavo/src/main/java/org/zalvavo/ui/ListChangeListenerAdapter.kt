package org.zalvavo.ui

import javafx.collections.ListChangeListener

/**
 * A ListChangeListener that calls [onRemoved] and [onAdded] once for each removed and added element.
 */
interface ListChangeListenerAdapter<T> : ListChangeListener<T> {
    fun onAdded(element: T) {}
    fun onRemoved(element: T) {}

    override fun onChanged(change: ListChangeListener.Change<out T>) {
        while (change.next()) {
            change.removed.forEach { onRemoved(it) }
            change.addedSubList.forEach { onAdded(it) }
        }
    }
}
