/*
 * Draws one flame graph node as a transparent rectangle under a name label inside a StackPane,
 * tinted by a CSS background made from the node's colour at 30% opacity. The constructor copies
 * the node's id, name, colour and class name into fields. It then builds the label with a tooltip
 * that sums up calls, exceptions, CPU and off-CPU time. Mouse handlers report the rectangle's y on
 * click, stretch the node vertically on hover and shrink it back on exit.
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

/**
 * Flamegraph rectangle representing a single node
 */
class FlameRectangle(width: Double, height: Double, node: FlameNode, private val dimmed: Boolean,
                     onClick: (Double) -> Unit = FlameRectangleClosure) : StackPane() {

    /**
     * Secondary constructor for callers that pass a click handler but no dimming; it sets dimmed
     * to false.
     */
    constructor(width: Double, height: Double, node: FlameNode, onClick: (Double) -> Unit) :
            this(width, height, node, false, onClick)

    val rectangle = Rectangle(width, height)
    val identifier: String = node.id
    private val name: String = node.methodPreviewName
    /**
     * The node's userObject must hold a Color; any other type makes this cast throw during
     * construction.
     */
    private val c: Color = node.userObject as Color
    /**
     * When the class name is null, the numeric class id is shown as text instead.
     */
    private val className: String = node.nodeClass ?: node.nodeClassId.toString()
    val errorsCnt = node.errorsCount

    init {
        rectangle.fill = Color.TRANSPARENT
        styleClass.add("fgrect")
        setColor(c)

        // label
        val lbl = Label(name)
        lbl.tooltip = Tooltip(setTooltip(node))
        lbl.textAlignment = TextAlignment.LEFT
        lbl.styleClass.add("fglabel")
        lbl.textOverrun = OverrunStyle.CENTER_ELLIPSIS
        lbl.isWrapText = false
        // Keeps 10 pixels of slack so the centre ellipsis starts before the text reaches the edge;
        // a 100-wide rectangle gets a 90-wide label.
        lbl.prefWidth = rectangle.width - 10

        // root
        children.addAll(rectangle, lbl)
        setWidth(rectangle.width)
        setHeight(rectangle.height)
        // Capping the max width at the rectangle width stops the parent's layout from growing the
        // StackPane past the node's width.
        setMaxWidth(rectangle.width)

        // events
        cursor = Cursor.HAND
        setOnMouseClicked { onClick(rectangle.y) }
        val scaleUp = ScaleTransition(Duration.millis(100.0), this)
        setOnMouseEntered {
            // Bringing the node to the front keeps the enlarged rectangle drawn over its
            // neighbours.
            toFront()
            scaleUp.toX = 1.0
            scaleUp.toY = 1.3
            scaleUp.play()
        }
        setOnMouseExited {
            // A grow animation that is still running is stopped first, so it does not compete with
            // the shrink transition started below.
            val st = scaleUp.status
            if (st != Animation.Status.STOPPED) {
                scaleUp.stop()
            }

            val scaleDown = ScaleTransition(Duration.millis(100.0), this)
            scaleDown.toX = 1.0
            scaleDown.toY = 1.0
            scaleDown.play()
        }
    }

    fun setColor(color: Color?) {
        val col = color ?: c
        // When dimmed, the given colour is ignored and a fixed grey is used.
        val nodeColor = if (dimmed) Color.web("#bbbbbb") else col
        // JavaFX colour channels run from 0.0 to 1.0, so multiplying by 255 gives CSS rgba values;
        // pure red becomes rgba(255.0, 0.0, 0.0, 0.3).
        val c = "rgba(${nodeColor.getRed() * 255}, ${nodeColor.getGreen() * 255}, ${nodeColor.getBlue() * 255}, 0.3)"
        style = "-fx-background-color: $c"
    }

    private fun setTooltip(n: FlameNode): String {
        val tc = n.fillCount + n.emptyCount
        val buffer = StringBuffer(name)
        buffer.append("\n" + className)
        buffer.append("\nTotal calls: ")
        buffer.append(NumberFormat.getIntegerInstance().format(tc))
        buffer.append("\nTotal exceptions: ")
        buffer.append(NumberFormat.getIntegerInstance().format(n.errorsCount))
        buffer.append("\nTotal CPU: ")
        buffer.append(NumberFormat.getIntegerInstance().format(n.totalCPU))
        buffer.append("\nTotal OFF-CPU: ")
        // Off-CPU time is the part of the total duration not spent on CPU; a total of 500 with 200
        // of CPU gives 300.
        buffer.append(NumberFormat.getIntegerInstance().format(n.totalDuration - n.totalCPU))
        buffer.append("\nOFF-CPU/call: ")
        // Spreads the off-CPU time over the calls, counted as fill plus empty; 300 over 4 calls
        // shows 75.
        buffer.append(NumberFormat.getIntegerInstance().format((n.totalDuration - n.totalCPU)/tc))
        return buffer.toString()
    }

}
