/*
 * Shows a popup with a title, a sorted list of PopupAction entries, NO and YES buttons, and a
 * small arrow shape on its left edge. The content pane fills and sorts the list while it is built.
 * The init block then attaches that pane, turns on auto-hide and auto-fix, and sets up single
 * selection and a cell factory that wraps text. An action runs only for a selected item, either
 * through YES or a double click, and both paths hide the popup before calling onAction. show
 * places the popup at the mouse event's screen point, raised by 20 pixels.
 */
package com.gardedor.ws.ui.common

import com.jfoenix.controls.JFXButton
import javafx.application.Platform
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.SelectionMode
import javafx.scene.input.MouseEvent
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.shape.ClosePath
import javafx.scene.shape.HLineTo
import javafx.scene.shape.LineTo
import javafx.scene.shape.MoveTo
import javafx.scene.shape.Path
import javafx.scene.shape.StrokeLineCap
import javafx.scene.text.Text
import javafx.stage.Popup
import javafx.util.Callback

class ArrowPopup(title: String, actions: List<PopupAction>) : Popup()
{
    /**
     * Declared before contentPane because Kotlin initializes properties in order, and the YES
     * handler and the center VBox both use this list while contentPane is built.
     */
    internal val list = ListView<PopupAction>()
    private val contentPane: BorderPane = BorderPane().apply {
        minWidth = 220.0
        minHeight = 200.0
        top = HBox().apply {
            alignment = Pos.CENTER_LEFT
            style = "-fx-padding: 12px; " +
                    "-fx-background-color: #d6f2ff; " +
                    "-fx-border-radius: 5px 5px 0 0; " +
                    "-fx-background-radius: 5px 5px 0 0;"
            minHeight = 50.0
            children.add(Label(title).apply {
                isWrapText = true
                style = "-fx-font-size: 16px"
            })
        }
        bottom = HBox().apply {
            alignment = Pos.CENTER
            style = "-fx-border-radius: 0 0 5px 5px; -fx-background-radius: 0 0 5px 5px;"
            minHeight = 50.0
            maxHeight = minHeight
            val yes = JFXButton("YES").apply {
                style = "-fx-background-color: #d6fff7;"
                maxWidth = Double.POSITIVE_INFINITY
                maxHeight = Double.POSITIVE_INFINITY
                isDefaultButton = false
                // With no selection, YES does nothing and the popup stays open.
                setOnAction { list.selectionModel.selectedItem?.also { action -> this@ArrowPopup.hide(); action.onAction() } }
            }
            val no = JFXButton("NO").apply {
                style = "-fx-background-color: #d6f2ff;"
                maxWidth = Double.POSITIVE_INFINITY
                maxHeight = Double.POSITIVE_INFINITY
                setOnAction { this@ArrowPopup.hide() }
            }
            HBox.setHgrow(yes, Priority.ALWAYS)
            HBox.setHgrow(no, Priority.ALWAYS)
            // NO is added first, so it sits to the left of YES, and both grow to share the bar's
            // width.
            children.addAll(no, yes)
            no.isDefaultButton = false
        }
        // small triangle on the left side, pointing at the owner
        left = Path().apply {
            fill = Color.web("#d6f2ff")
            stroke = Color.TRANSPARENT
            strokeLineCap = StrokeLineCap.ROUND
            elements.add(MoveTo().apply {
                x = 0.0
                y = 0.0
            })
            // Draws a triangle from (0,0) across to (24,0) and up to an apex at (12,-16), 24 wide
            // and 16 tall; rotating it by -90 turns the apex to point left.
            elements.addAll(HLineTo(24.0), LineTo(12.0, -16.0), ClosePath())
            rotate = -90.0
            translateY = -32.0
            translateX = -20.0
        }
        center = VBox().apply {
            list.apply {
                items.addAll(actions)
                // Sorting by text means the order of the actions argument is not kept.
                items.sortBy { i -> i.text }
                style = "-fx-background-insets: 0; -fx-border-color: transparent"
                VBox.setVgrow(this, Priority.ALWAYS)
            }
            children.add(list)
        }
        style = "-fx-background-color: white; " +
                "-fx-border-radius: 5px; " +
                "-fx-background-radius: 5px; " +
                "-fx-effect: dropshadow(three-pass-box, gray, 10, 0, 0, 0);"
    }

    init
    {
        isAutoHide = true
        isAutoFix = true
        this.content.add(contentPane)
        val selectionModel = list.selectionModel
        selectionModel.selectionMode = SelectionMode.SINGLE
        list.prefHeight = 200.0
        list.cellFactory = Callback<ListView<PopupAction>, ListCell<PopupAction>> {
            object : ListCell<PopupAction>() {
                override fun updateItem(item: PopupAction?, empty: Boolean) {
                    super.updateItem(item, empty)
                    if (item != null && !empty) {
                        val text = Text(item.text)
                        // The text wraps 15 pixels short of the list width, so a 220-pixel list
                        // gives a 205-pixel wrapping width.
                        text.wrappingWidthProperty().bind(list.widthProperty().subtract(15))
                        this.prefWidth = 0.0
                        graphic = text
                    } else {
                        // Cells are reused, so an empty cell must clear both text and graphic or
                        // it would still show an earlier item.
                        text = null
                        graphic = null
                    }
                }
            }
        }
        // a double click runs the selected action and closes the popup
        list.setOnMouseClicked { event ->
            if (2 == event.clickCount) {
                val selected = list.selectionModel.selectedItem
                if (null != selected) {
                    // The popup is hidden and the action run on a later pulse, after the current
                    // mouse event has finished.
                    Platform.runLater {
                        hide()
                        selected.onAction()
                    }
                }
            }
        }
    }

    fun show(owner: Node, event: MouseEvent) {
        // A click at screen y 500 opens the popup at y 480; auto-fix may move it further to keep
        // it on screen.
        super.show(owner, event.screenX, event.screenY - 20)
    }
}
