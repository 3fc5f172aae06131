/*
 * Shows a JavaFX popup with a title, an alphabetically sorted list of actions and a NO/YES button
 * row, and runs the chosen action only after YES is clicked. One BorderPane holds the title bar,
 * list, buttons and a small left-side triangle. Init places that pane in the popup and hands this
 * popup to helper objects that serve as the list's cell factory and click handler. show opens the
 * popup near the mouse position.
 */
package com.gardedor.ws.ui.common

import com.jfoenix.controls.JFXButton
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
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
import javafx.stage.Popup

class ArrowPopup(title: String, actions: List<PopupAction>): Popup() {
    /**
     * Shared by the YES handler, the center pane setup and the helper objects attached in init.
     */
    internal val list: ListView<PopupAction> = ListView()

    private val b = BorderPane().apply {
        minWidth = 220.0
        minHeight = 200.0

        top = HBox().apply {
            alignment = Pos.CENTER_LEFT
            style = "-fx-padding: 12px; -fx-background-color: #d6f2ff; -fx-border-radius: 5px 5px 0 0; -fx-background-radius: 5px 5px 0 0;"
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
            // Pins the button row to exactly 50 pixels high.
            maxHeight = minHeight

            val yes = JFXButton("YES").apply {
                style = "-fx-background-color: #d6fff7;"
                maxWidth = Double.POSITIVE_INFINITY
                maxHeight = Double.POSITIVE_INFINITY
                isDefaultButton = false
                // With no selection YES does nothing and the popup stays open; otherwise the popup
                // hides before the action runs.
                setOnAction { list.selectionModel.selectedItem?.also { action -> hide(); action.onAction() } }
            }

            val no = JFXButton("NO").apply {
                style = "-fx-background-color: #d6f2ff;"
                maxWidth = Double.POSITIVE_INFINITY
                maxHeight = Double.POSITIVE_INFINITY
                setOnAction { hide() }
            }

            HBox.setHgrow(yes, Priority.ALWAYS)
            HBox.setHgrow(no, Priority.ALWAYS)

            // NO is added first, so it sits on the left and YES on the right.
            children.addAll(no, yes)

            no.isDefaultButton = false
        }

        // Small triangle drawn on the left side, pointing at the owner
        left = Path().apply {
            fill = Color.web("#d6f2ff")
            stroke = Color.TRANSPARENT
            strokeLineCap = StrokeLineCap.ROUND

            elements.add(MoveTo().apply { x = 0.0; y = 0.0 })
            // The path runs (0,0) to (24,0) to (12,-16), a triangle whose tip is 16 pixels above
            // the middle of its base.
            elements.addAll(
                HLineTo(24.0),
                LineTo(12.0, -16.0),
                ClosePath()
            )

            // Turning it -90 degrees points the tip left, and the shifts move it up and out toward
            // the owner.
            rotate = -90.0
            translateY = -32.0
            translateX = -20.0
        }

        center = VBox().apply {
            list.items.addAll(actions)
            // Sorting by text means the caller's action order is not kept.
            list.items.sortBy { it.text }
            list.style = "-fx-background-insets: 0; -fx-border-color: transparent"
            VBox.setVgrow(list, Priority.ALWAYS)
        }

        style = "-fx-background-color: white; -fx-border-radius: 5px; -fx-background-radius: 5px; -fx-effect: dropshadow(three-pass-box, gray, 10, 0, 0, 0);"
    }

    init {
        // Clicking outside closes the popup, and auto-fix moves it back inside the screen bounds.
        isAutoHide = true
        isAutoFix = true
        content.add(b)

        list.selectionModel.selectionMode = SelectionMode.SINGLE
        list.prefHeight = 200.0

        list.cellFactory = ArrowPopupClosure(this)
        list.onMouseClicked = ArrowPopupClosure2(this)
    }

    /**
     * A click at screen (500, 300) opens the popup at (500, 280).
     */
    fun show(owner: Node, event: MouseEvent) = super.show(owner, event.screenX, event.screenY - 20.0)
}
