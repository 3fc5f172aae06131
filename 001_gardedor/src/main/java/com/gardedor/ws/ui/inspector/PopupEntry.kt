/*
 * A fixed-width horizontal bar entry. A darker bar, sized by count relative to total, sits under a
 * right-aligned count label and the name label. They are stacked in that order, so the name is
 * drawn on top.
 */
package com.gardedor.ws.ui.inspector

import java.text.NumberFormat

import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane

private class PopupEntry(name: String, count: Int, total: Int, bgColor: String, fixedWidth: Double): StackPane() {
    private val maxBarWidth = fixedWidth

    private val uiName = Label().apply {
        text = name
        // The name takes at most 90% of the entry, e.g. a fixedWidth of 200 gives 180.
        maxWidth = maxBarWidth * 0.9
        style = "-fx-font-family: 'Roboto Mono'; -fx-padding: 4; -fx-font-size: 12px; -fx-text-fill: white;"
    }

    private val uiCount = Label().apply {
        // The count is formatted with locale grouping and shown with a " %" suffix.
        text = NumberFormat.getIntegerInstance().format(count) + " %"
        style = "-fx-font-family: 'Asap Medium'; -fx-padding: 4; -fx-font-size: 12px; -fx-text-fill: white;"
    }

    init {
        maxWidth = maxBarWidth
        minWidth = maxBarWidth
        alignment = Pos.CENTER_LEFT
        style = "-fx-background-color: $bgColor"

        val bg = HBox().apply {
            alignment = Pos.CENTER_LEFT
            style = "-fx-background-color: derive($bgColor, -30%)"
            // This is Double division: count 30 of total 120 at width 200 gives 50. A total of 0
            // yields Infinity, or NaN when count is also 0.
            maxWidth = count * maxBarWidth /total
        }

        val right = HBox().apply {
            alignment = Pos.CENTER_RIGHT
            children += uiCount
            HBox.setHgrow(uiCount, Priority.ALWAYS)
        }

        children.addAll(bg, right, uiName)
    }
}
