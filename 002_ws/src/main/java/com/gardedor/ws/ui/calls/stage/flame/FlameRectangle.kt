/*
 * Draws one flame-graph frame as a stack pane holding a transparent rectangle and a label that is
 * cut in the middle with an ellipsis. A translucent background derived from the node's color tints
 * the frame. The constructor reads the node's user object as that color and builds a tooltip of
 * call, exception and CPU figures. It also wires mouse handlers: a click reports the rectangle's y
 * to the callback, hovering brings the pane forward and stretches it vertically, and leaving
 * scales it back.
 */
package com.gardedor.ws.ui.calls.stage.flame

import com.gardedor.ws.model.FlameNode
import java.text.NumberFormat
import javafx.animation.Animation
import javafx.animation.ScaleTransition
import javafx.scene.Cursor
import javafx.scene.control.Label
import javafx.scene.control.OverrunStyle
import javafx.scene.control.Tooltip
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.scene.shape.Rectangle
import javafx.scene.text.TextAlignment
import javafx.util.Duration

class FlameRectangle(
    width: Double, height: Double, node: FlameNode,
    private val dimmed: Boolean, onClick: (Double) -> Unit = {}
) : StackPane() {
    val rectangle: Rectangle = Rectangle(width, height)
    private val name: String
    private val className: String
    private val c: Color
    val errorsCnt: Long
    val identifier: String

    constructor(width: Double, height: Double, node: FlameNode, onClick: (Double) -> Unit) :
            this(width, height, node, false, onClick)

    init {
        identifier = node.getId()
        rectangle.fill = Color.TRANSPARENT
        name = node.methodPreviewName
        // The user object must already hold a Color, since any other type makes this cast throw.
        c = node.userObject as Color
        className = node.nodeClass ?: node.nodeClassId.toString()
        errorsCnt = node.getErrorsCount()
        styleClass.add("fgrect")
        this.setColor(c)
        val label = Label(name)
        label.tooltip = Tooltip(this.setTooltip(node))
        label.textAlignment = TextAlignment.LEFT
        label.styleClass.add("fglabel")
        label.textOverrun = OverrunStyle.CENTER_ELLIPSIS
        label.isWrapText = false
        // The label is ten pixels narrower than the rectangle, so an overlong name is ellipsised
        // inside the frame rather than at its edge.
        label.prefWidth = (rectangle.width - 10)
        children.addAll(rectangle, label)
        this.width = rectangle.width
        this.height = rectangle.height
        this.maxWidth = rectangle.width
        this.cursor = Cursor.HAND
        this.setOnMouseClicked {
            // This passes the rectangle's own y, not the pane's layout position.
            onClick(rectangle.y)
        }
        val scaleUp = ScaleTransition(Duration.millis(100.0), this)
        this.setOnMouseEntered {
            toFront()
            scaleUp.toX = 1.0
            scaleUp.toY = 1.3
            scaleUp.play()
        }
        this.setOnMouseExited {
            // An unfinished grow animation is stopped first so it cannot keep scaling while the
            // shrink runs.
            if (scaleUp.status != Animation.Status.STOPPED) scaleUp.stop()
            ScaleTransition(Duration.millis(100.0), this).apply {
                toX = 1.0; toY = 1.0
                play()
            }
        }
    }

    fun setColor(color: Color?) {
        val col = color ?: c
        // Dimmed frames ignore any color and always use a fixed grey, and a null color falls back
        // to the node's own color.
        val nodeColor = if (dimmed) Color.web("#bbbbbb") else col
        // Channels go from the 0–1 range to 0–255, e.g. red 0.5 becomes 127.5, and alpha stays
        // fixed at 0.3.
        val rgba = "rgba(" + nodeColor.red * 255 + ", " + nodeColor.green * 255 + ", " + nodeColor.blue * 255 + ", 0.3)"
        this.style = "-fx-background-color: $rgba"
    }

    private fun setTooltip(n: FlameNode): String {
        // Total calls are the filled plus the empty count, and that sum is reused below as the
        // per-call divisor.
        val tc = n.getFillCount() + n.getEmptyCount()
        val buffer = StringBuffer(name)
        buffer.append("\n" + className)
        buffer.append("\nTotal calls: "); buffer.append(NumberFormat.getIntegerInstance().format(tc))
        buffer.append("\nTotal exceptions: "); buffer.append(NumberFormat.getIntegerInstance().format(n.getErrorsCount()))
        buffer.append("\nTotal CPU: "); buffer.append(NumberFormat.getIntegerInstance().format(n.getTotalCPU()))
        // Off-CPU time is total duration minus CPU, e.g. a duration of 900 with 300 CPU gives 600.
        buffer.append("\nTotal OFF-CPU: "); buffer.append(NumberFormat.getIntegerInstance().format((n.getTotalDuration() - n.getTotalCPU())))
        buffer.append("\nOFF-CPU/call: "); buffer.append(NumberFormat.getIntegerInstance().format((n.getTotalDuration() - n.getTotalCPU()) / tc))
        return buffer.toString()
    }
}
