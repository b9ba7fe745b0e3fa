/*
 * Builds a collapsible titled pane with a custom header bar: the title label on the left, an empty
 * filler in the middle and a toolbar of action buttons on the right. The bar is installed as the
 * pane's graphic while the pane's own text is cleared, so the label shows the title. Actions
 * become buttons either one at a time or by binding the toolbar to an observable list.
 */
package org.zalvavo.ui

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.TitledPane
import javafx.scene.control.ToolBar
import javafx.scene.layout.Border
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Region
import javafx.collections.ObservableList
import org.controlsfx.control.action.Action
import org.controlsfx.control.action.ActionGroup
import tornadofx.add
import tornadofx.property

open class HeaderPane(initialTitle: String? = null, initialContent: Node? = null): TitledPane() {
    val header = BorderPane()
    val headerLeft = HBox()
    val headerRight = HBox()
    val headerCenter = HBox()
    val actionsToolbar = ToolBar()

    val titleLabel = Label("")
    val titleProperty = titleLabel.textProperty()
    var title by property { titleLabel.textProperty() }

    fun addActionToHeader(action: Action) {
        actionsToolbar.add(action.createButton())
    }
    fun addActionsToHeader(actionGroup: ActionGroup) { addActionsToHeader(actionGroup.actions) }
    fun addActionsToHeader(actions: ObservableList<Action>) {
        // The toolbar's items follow the list through the converter, so actions later added to or
        // removed from the list change the buttons shown.
        actionsToolbar.items.bindWithConverter(actions, converter = { it.createButton() })
    }

    private fun stripBorders(pane: Region) {
        pane.padding = Insets.EMPTY
        pane.border = Border.EMPTY
    }
    init {
        header.setLeft(headerLeft)
        header.setCenter(headerCenter)
        header.setRight(headerRight)
        headerLeft.alignment = Pos.CENTER_LEFT
        headerCenter.alignment = Pos.CENTER
        headerRight.alignment = Pos.CENTER_RIGHT
        stripBorders(actionsToolbar)
        stripBorders(header)
        stripBorders(headerLeft)
        stripBorders(headerCenter)
        stripBorders(headerRight)

        headerLeft.children += titleLabel
        titleLabel.padding = Insets(0.0, 10.0, 0.0, 0.0)
        headerCenter.add(Pane()) // Dummy pane to fill it

        headerRight.add(actionsToolbar)
        // The title is shown by the header graphic, so the built-in text is emptied to keep it
        // from appearing beside the bar.
        text = ""
        graphic = header
        if (initialTitle != null) {this.title = initialTitle }
        if (initialContent != null) {this.content = initialContent}
    }

}
