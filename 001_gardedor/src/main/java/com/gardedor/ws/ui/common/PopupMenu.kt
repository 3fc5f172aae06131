package com.gardedor.ws.ui.common

import com.jfoenix.controls.JFXListView
import com.jfoenix.controls.JFXPopup
import javafx.application.Platform
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.image.ImageView
import javafx.scene.input.KeyCode
import javafx.scene.layout.StackPane

class PopupMenu : JFXPopup() {

    val menu = JFXListView<Label>()

    init {
        menu.style = "-fx-min-width: 160.0px;-fx-background-color: transparent;"
        popupContent = menu
        isHideOnEscape = true
        menu.setOnMouseClicked { action() }
        menu.setOnKeyPressed { ev ->
            when (ev.code) {
                KeyCode.ENTER -> action()
                KeyCode.ESCAPE -> hide()
                else -> { }
            }
        }
    }

    private fun action() {
        Platform.runLater {
            hide()
            menu.selectionModel.selectedItem?.let { entry ->
                // the entry's callback is kept in its userData
                val onSelected = entry.userData?.let { it as () -> Unit }
                if (!entry.isDisabled && onSelected != null) onSelected()
                menu.selectionModel.clearSelection()
            }
        }
    }

    private fun addBase(label: String, onSelected: () -> Unit = {}) =
        Label(label).apply {
            userData = onSelected
            menu.items.add(this)
        }

    fun addEntry(label: String, icon: ImageView? = null, onSelected: () -> Unit = {}) =
        addBase(label, onSelected).apply {
            graphic = StackPane().apply {
                icon?.let { children.add(it) }
            }
        }

    fun addCustomEntry(label: String, icon: Node?, onSelected: () -> Unit = {}) {
        addBase(label, onSelected).apply {
            graphic = StackPane().apply {
                children.add(icon)
            }
        }
    }

    fun select(entry: Label) =
        menu.selectionModel.select(entry)
}
