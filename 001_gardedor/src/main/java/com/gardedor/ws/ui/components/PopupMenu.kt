/*
 * Shows a fixed-width popup list of labels, each storing its selection callback in its userData. A
 * mouse click or Enter on the list hides the popup and runs the selected label's callback, unless
 * that label is disabled. Callers build the menu with addMenuItem and open it with show(owner, h),
 * which places the popup just below the owner.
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

/**
 * fixedWidth sets both the minimum and maximum width of the list, and it is also the distance the
 * popup shifts left for HPosition.LEFT.
 */
class PopupMenu(private val fixedWidth: Double = 200.0): Popup() {

    enum class HPosition {
        LEFT,
        RIGHT
    }

    private val menu = ListView<Label>()
    init{
        menu.stylesheets.add("/css/menuitems_list.css")
        menu.style = "-fx-min-width: ${fixedWidth}px; -fx-max-width: ${fixedWidth}px;"
        menu.isFocusTraversable = false
        menu.minHeight = 40.0
        val pane = StackPane()
        pane.style = "-fx-padding: 6; -fx-border-radius: 5; -fx-background-radius: 5; -fx-border-color: #9d9d9d; -fx-background-color: white;"
        pane.children.add(menu)
        this.content.add(pane)
        isHideOnEscape = true
        isAutoHide = true
        isAutoFix = true

        // Every click calls action, even a click that selects nothing; action then does nothing
        // because no item is selected.
        menu.setOnMouseClicked { action() }
        menu.setOnKeyPressed {
            when (it.code) {
                KeyCode.ENTER -> action()
                KeyCode.ESCAPE -> hide()
                else -> {}
            }
        }
    }

    private fun action(){
        // Queued on the FX thread, so hiding and the callback run after the current key or mouse
        // handler has returned.
        Platform.runLater {
            hide()
            val item = menu.selectionModel.selectedItem
            if(item != null){
                // A label whose userData holds no function gives null here, so selecting it only
                // hides the menu.
                val action = item.userData as? (()->Unit)
                if(!item.isDisabled){
                    action?.invoke()
                }
                // Clearing the selection means the next Enter or click needs a fresh selection
                // before anything runs.
                menu.selectionModel.clearSelection()
            }
        }
    }

    fun isEmpty(): Boolean{
        return menu.items.isEmpty()
    }

    fun removeMenuItem(label: String){
        // Removes every label with this exact text, duplicates included.
        menu.items.removeIf { it.text == label }
    }

    fun addMenuItem(label: String, iconFile: String? = null, iconSize: Int = 16,
                    onSelected: () -> Unit): Label {
        val entry = addBase(label, onSelected)
        if(iconFile != null)
            entry.graphic = "/img/$iconFile".makeIcon(iconSize)
        return entry
    }

    private fun addBase(label: String,
                      onSelected: () -> Unit): Label {
        val label = Label(label)
        label.userData = onSelected
        label.style = "-fx-text-fill: #727272; -fx-font-size: 12"
        menu.items.add(label)
        return label
    }

    fun show(owner: Region,  h: HPosition){
        val pos = owner.localToScreen(0.0, 0.0)
        show(owner, h, pos.x, pos.y)
    }

    private fun show(owner: Region,  h: HPosition, x: Double, y: Double){
        val xOffset = when(h){
            // Moves the popup left by its full width so that its right edge meets the owner's left
            // edge; for example, an owner at screen x=500 with width 200 puts the popup at x=300.
            HPosition.LEFT -> -fixedWidth
            HPosition.RIGHT -> 0.0
        }
        menu.selectionModel.clearSelection()
        // Caps the height at 31.5px per item, so four items give 126px.
        menu.maxHeight = menu.items.size * 31.5
        super.show(owner, x+xOffset, y+owner.height)
    }

}
