/*
 * A popup list of text labels, where each label stores its callback in userData. Items come from
 * addMenuItem, and show places the popup directly below an owner region. Picking a row by mouse
 * click or Enter hides the popup and runs that row's callback, unless the label is disabled.
 */
package com.gardedor.ws.ui.components

import com.gardedor.ws.ui.common.makeIcon

import javafx.application.Platform
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.input.KeyCode
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.stage.Popup

class PopupMenu(private val fixedWidth: Double = 200.0) : Popup() {

    private val menu: ListView<Label>

    /**
     * LEFT puts the menu's right edge at the owner's left edge. RIGHT starts the menu at the
     * owner's left edge.
     */
    enum class HPosition{ LEFT, RIGHT }

    init {
        menu = ListView<Label>().apply {
            stylesheets.add("/css/menuitems_list.css")
            style = "-fx-min-width: ${fixedWidth}px; -fx-max-width: ${fixedWidth}px;"
            isFocusTraversable = false
            minHeight = 40.0
        }
        content.add(StackPane().apply {
            style = "-fx-padding: 6; -fx-border-radius: 5; -fx-background-radius: 5; -fx-border-color: #9d9d9d; -fx-background-color: white;"
            children.add(menu)
        })

        isHideOnEscape = true
        isAutoHide = true
        isAutoFix = true

        menu.run {
            setOnMouseClicked { action() }
            setOnKeyPressed {
                when(it.code) {
                    KeyCode.ENTER -> action()
                    KeyCode.ESCAPE -> hide()
                    else -> {}
                }
            }
        }
    }

    /**
     * The popup hides even when nothing is selected. The selection is cleared afterwards so the
     * same row can fire again.
     */
    private fun action() {
        Platform.runLater {
            hide()
            menu.selectionModel.selectedItem?.let {
                // If userData is not a function, this gives null and nothing runs.
                val onSelected = (it.userData as? (() -> Unit))
                if (!it.isDisabled)
                    onSelected?.invoke()
                menu.selectionModel.clearSelection()
            }
        }
    }

    private fun addBase(label: String, onSelected: () -> Unit): Label {
        val menuItem = Label(label).apply {
            userData = onSelected
            style = "-fx-text-fill: #727272; -fx-font-size: 12"
        }
        menu.items.add(menuItem)
        return menuItem
    }

    fun isEmpty(): Boolean = menu.items.isEmpty()

    fun removeMenuItem(label: String) {
        // Removes every item whose text matches, including duplicates.
        menu.items.removeIf { it.text == label }
    }

    fun addMenuItem(label: String, iconPath: String? = null, iconSize: Int = 16, action: () -> Unit): Label {
        return addBase(label, action).also { entry ->
            iconPath?.let {
                entry.graphic = makeIcon("/img/$it", iconSize)
            }
        }
    }

    private fun show(owner: Region, h: HPosition, x: Double, y: Double) {
        val xOffset = when(h) {
            HPosition.LEFT -> -fixedWidth
            HPosition.RIGHT -> 0.0
        }
        menu.selectionModel.clearSelection()
        // Each row gets 31.5 px, so four items cap the list at 126 px.
        menu.maxHeight = menu.items.size * 31.5
        super.show(owner, x + xOffset, y + owner.height)
    }

    fun show(owner: Region, h: HPosition) {
        // this can be used to show the menu below this button (owner)
        owner.localToScreen(0.0, 0.0).also {
            show(owner, h, it.x, it.y)
        }
    }
}
