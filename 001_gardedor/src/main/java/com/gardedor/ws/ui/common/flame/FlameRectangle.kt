/*
 * Draws one flame-graph frame as a StackPane: a transparent rectangle for size, with a label on
 * top. The tinted pane background shows through the rectangle, and clicks report the rectangle's y
 * coordinate.
 */
package com.gardedor.ws.ui.common.flame

import com.gardedor.ws.fdbc.database.FlameNode
import com.gardedor.ws.misc.hexString
import java.text.NumberFormat
import javafx.scene.Cursor
import javafx.scene.control.Label
import javafx.scene.control.OverrunStyle
import javafx.scene.control.Tooltip
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.scene.shape.Rectangle
import javafx.scene.text.TextAlignment

class FlameRectangle(
  width: Double,
  height: Double,
  node: FlameNode,
  private val dimmed: Boolean,
  onClick: (Double) -> Unit = {}
) : StackPane() {
  val rectangle = Rectangle(width, height)
  val identifier = node.id
  
  private val name = node.methodPreviewName
  // The cast throws ClassCastException unless the node's userObject is a Color.
  private val baseColor = node.userObject as Color
  private val className = node.nodeClass ?: hexString(node.nodeClassId)
  val errorsCnt = node.errorsCount
  
  constructor(
    width: Double, 
    height: Double, 
    node: FlameNode, 
    onClick: (Double) -> Unit): 
    this(width, height, node, false, onClick)

  init {
    rectangle.fill = Color.TRANSPARENT
    styleClass.add("fgrect")

    this.setColor(baseColor)
    val label = Label(name)
    label.tooltip = Tooltip(setTooltip(node))
    label.textAlignment = TextAlignment.LEFT
    label.style = "-fx-font-size: 11px; -fx-font-weight: 300; -fx-text-fill: #666666"
    label.textOverrun = OverrunStyle.CENTER_ELLIPSIS
    label.isWrapText = false
    // Leaves 10 pixels of the frame clear beside the label; longer names are shortened with an
    // ellipsis in the middle.
    label.prefWidth = rectangle.width - 10
    this.children.addAll(rectangle, label)
    this.width = rectangle.width
    this.height = rectangle.height
    this.maxWidth = rectangle.width
    this.cursor = Cursor.HAND
    this.setOnMouseClicked { onClick.invoke(rectangle.y) }
  }

  // Passing null restores the node's own color, and a dimmed frame stays grey whatever color is
  // passed.
  fun setColor(color: Color?) {
    val col = color ?: baseColor
    val nodeColor = when(dimmed) {
      true -> Color.web("#bbbbbb")
      else -> col
    }

    // Color channels run from 0 to 1 and are scaled to 0–255, so pure red becomes rgba(255.0, 0.0,
    // 0.0, 0.3) at 30% opacity.
    val c = "rgba(${nodeColor.red * 255}, ${nodeColor.green * 255}, ${nodeColor.blue * 255}, 0.3)"
    this.style = "-fx-background-color: $c"
  }

  private fun setTooltip(n: FlameNode): String {

    // Total calls are the sum of fill and empty counts, for example 3 + 1 = 4.
    val tc = n.fillCount + n.emptyCount
    val buffer = StringBuffer(name)
    buffer.append("\n" + className)
    buffer.append("\nTotal calls: "); buffer.append(NumberFormat.getIntegerInstance().format(tc))
    buffer.append("\nTotal exceptions: "); buffer.append(NumberFormat.getIntegerInstance().format(n.errorsCount))
    buffer.append("\nTotal CPU: "); buffer.append(NumberFormat.getIntegerInstance().format(n.totalCPU))
    // Off-CPU time is total duration minus CPU time, so a duration of 500 with 200 CPU gives 300.
    buffer.append("\nTotal OFF-CPU: "); buffer.append(NumberFormat.getIntegerInstance().format((n.totalDuration) - n.totalCPU))
    // Divides the off-CPU time by the call total from above, for example 300 / 4.
    buffer.append("\nOFF-CPU/call: "); buffer.append(NumberFormat.getIntegerInstance().format((n.totalDuration - n.totalCPU)/tc)); 

    return buffer.toString()
  }
}
