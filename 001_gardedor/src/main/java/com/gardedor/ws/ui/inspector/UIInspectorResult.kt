package com.gardedor.ws.ui.inspector

import com.gardedor.ws.misc.toSI
import java.text.NumberFormat
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Cursor
import javafx.scene.control.Label
import javafx.scene.control.OverrunStyle
import javafx.scene.control.Tooltip
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane

const val defaultPreviewWidth = 600.0
const val defaultPreviewHeight = 300.0

fun renderErrorEntry(
    name: String, cnt: Long, total: Long,
    onMouseClicked: ((Label) -> Unit)? = null
): StackPane {
    return StackPane().apply sp@{
        alignmentProperty().set(Pos.CENTER_LEFT)
        val hb = HBox().apply {
            spacing = 6.0
            alignment = Pos.CENTER_LEFT
            style = "-fx-background-color: rgba(240,240,240,0.4)"
        }
        val bar = HBox().apply {
            alignment = Pos.CENTER_LEFT
            this.padding = Insets(6.0)
            val label = Label(name).apply {
                textOverrun = OverrunStyle.CENTER_ELLIPSIS
                if (onMouseClicked != null) {
                    cursor = Cursor.HAND
                    setOnMouseClicked { event ->
                        onMouseClicked.invoke(this)
                    }
                }
            }
            children.add(label)
        }
        val vbar = HBox().apply {
            alignment = Pos.CENTER_RIGHT
            padding = Insets(6.0)
            val label = Label(toSI(cnt)).apply {
                tooltip = Tooltip(NumberFormat.getIntegerInstance().format(cnt))
            }
            children.add(label)
        }
        hb.children.addAll(bar, vbar)
        HBox.setHgrow(bar, Priority.ALWAYS)
        val progress = HBox().apply {
            style = "-fx-background-color: rgba(84,186,255,0.4)"
            // the bar width follows the share of this entry in the total
            maxWidthProperty().bind(this@sp.widthProperty().multiply(cnt / total.toDouble()))
        }
        children.addAll(hb, progress)
        progress.toBack()
    }
}
