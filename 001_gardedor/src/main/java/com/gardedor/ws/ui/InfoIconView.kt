/*
 * Builds a small information icon that shows a speech-bubble popup with explanatory text while the
 * mouse is over it. The outer class owns the icon's StackPane and one ArrowPopup. Mouse enter
 * shows the popup near the pointer and mouse exit hides it, both deferred with Platform.runLater.
 * The text is set at construction and can be replaced later through setText, which writes straight
 * to the popup's label.
 */
package com.gardedor.ws.ui

import com.gardedor.ws.ui.common.makeIcon

import javafx.application.Platform
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.scene.shape.ClosePath
import javafx.scene.shape.HLineTo
import javafx.scene.shape.LineTo
import javafx.scene.shape.MoveTo
import javafx.scene.shape.Path
import javafx.scene.shape.StrokeLineCap
import javafx.stage.Popup

class InfoIconView(
    text: String = "",
) {
    private val infoPopup = ArrowPopup(text)

    val ui = StackPane().apply {
        val infoIcon = makeIcon("/img/streamline-icon-information-circle@28x28.png", 14)
        infoIcon.isCache = true

        // The popup is placed from the pointer's screen position at entry and does not follow
        // later mouse movement inside the icon.
        this.setOnMouseEntered { mouseEvent ->
            Platform.runLater { infoPopup.show(this, mouseEvent) }
        }

        this.setOnMouseExited {
            Platform.runLater { infoPopup.hide() }
        }
        children.add(infoIcon)
    }

    fun setText(text: String) {
        infoPopup.label.text = text
    }

    private class ArrowPopup(title: String) : Popup() {
        private val bg = "#EEFAFF"
        val label = Label(title).apply {
            isWrapText = true
            styleClass.add("description")
        }

        private val b = HBox().apply {
            alignment = Pos.TOP_LEFT
            // Left padding is 0 so the label sits right against the pointer triangle.
            style =
                "-fx-padding: 12 12 12 0; -fx-background-color: $bg; -fx-border-radius: 5; -fx-background-radius: 5; -fx-effect: dropshadow(three-pass-box, gray, 10, 0, 0, 0);"
            minHeight = 50.0
            maxWidth = 300.0
            // The triangle is drawn 24 wide with its apex 16 up, then rotated -90 degrees so the
            // apex points left toward the icon; translateX of -20 pushes it out past the box's
            // left edge.
            val triangle = Path().apply {
                fill = Color.web(bg)
                stroke = Color.TRANSPARENT
                strokeLineCap = StrokeLineCap.ROUND
                val origin = MoveTo().apply { x = 0.0; y = 0.0 }
                val line1 = HLineTo(24.0)
                val line2 = LineTo(12.0, -16.0)
                elements.add(origin)
                elements.addAll(
                    line1,
                    line2,
                    ClosePath(),
                )
                this.rotate = -90.0
            }
            HBox.setHgrow(label, Priority.ALWAYS)
            children.addAll(triangle, label)
            triangle.translateX = -20.0
        }

        /**
         * Auto-hide and hide-on-Escape close the popup on an outside click or Escape, and auto-fix
         * keeps it inside the screen bounds.
         */
        init {
            this.isAutoHide = true
            this.isAutoFix = true
            this.isHideOnEscape = true
            this.content.add(b)
        }

        fun show(owner: Node, event: MouseEvent) {
            // The anchor is 8 px right of and 24 px above the pointer, so a pointer at (500, 300)
            // anchors the popup at (508, 276).
            super.show(owner, event.screenX + 8, event.screenY - 24)
        }
    }
}
