/*
 * Popup whose box carries a left-pointing triangle and an optional close icon. Callers fill body
 * and open it at a mouse click, and it hides on an outside click, on Escape or through the close
 * icon.
 */
package com.gardedor.ws.ui.components

import com.gardedor.ws.ui.common.makeIcon
import javafx.geometry.Pos
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.shape.ClosePath
import javafx.scene.shape.HLineTo
import javafx.scene.shape.LineTo
import javafx.scene.shape.MoveTo
import javafx.scene.shape.Path
import javafx.scene.shape.StrokeLineCap
import javafx.stage.Popup
import javafx.scene.input.MouseEvent
import javafx.scene.Node

/**
 * Build a popup with a small arrow to point a node of action
 *
 */
class ArrowedPopup(val fixedWidth: Double = 300.0, withClose: Boolean = true) : Popup() {
    /**
     * Width reserved for content, so 300 gives 260. Inside the apply block below, maxWidth refers
     * to the HBox instead, so this value is not applied to any node here.
     */
    val maxWidth = fixedWidth - 40.0
    private val bg = "#F6FCFF"
    val body = VBox()
    private val b: HBox

    init {
        b = HBox().apply {
            alignment = Pos.TOP_LEFT
            style =
                "-fx-padding: 12 12 12 0; -fx-background-color: $bg; -fx-border-radius: 5; -fx-background-radius: 5; -fx-effect: dropshadow(three-pass-box, gray, 10, 0, 0, 0);"
            minHeight = 50.0
            minWidth = fixedWidth
            maxWidth = fixedWidth

            val triangle = Path().apply {
                fill = Color.web(bg)
                stroke = Color.TRANSPARENT
                strokeLineCap = StrokeLineCap.ROUND
                val m = MoveTo().apply {
                    x = 0.0
                    y = 0.0
                }
                // The path (0,0) to (24,0) to (12,-16) has a base 24 wide with its apex pointing
                // up, and rotating it by -90 turns the apex to the left.
                val l1 = HLineTo(24.0)
                val l2 = LineTo(12.0, -16.0)
                elements.addAll(m, l1, l2, ClosePath())
                rotate = -90.0
            }

            HBox.setHgrow(body, Priority.ALWAYS)
            children.addAll(triangle, body)

            if (withClose) {
                val closeIcon = StackPane().apply {
                    alignment = Pos.TOP_LEFT
                    translateX = -9.0
                    style = "-fx-cursor: hand;"
                    val t = makeIcon("/img/streamline-icon-close@32x32.png", 8)
                    children.add(t)

                    setOnMouseClicked {
                        hide()
                    }
                }
                children.add(closeIcon)
            }
            // The box has no left padding, so shifting the triangle 20 to the left makes it stick
            // out past the edge. Body and close icon move 9 to the left to close the gap.
            body.translateX = -9.0
            triangle.translateX = -20.0
        }
        isAutoHide = true
        isAutoFix = true
        isHideOnEscape = true
        content.add(b)
    }

    fun show(owner: Node, event: MouseEvent) {
        // Opens 8 pixels to the right of and 30 above the click point on screen, and auto-fix
        // keeps it within the screen.
        super.show(owner, event.screenX + 8, event.screenY - 30)
    }
}
