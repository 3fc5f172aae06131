/*
 * Fixed-width labelled bar for a popup list. A darker bar sized by count/total sits at the left,
 * the count with a percent sign sits at the right, and the name is layered above both.
 */
package com.gardedor.ws.ui.inspector

import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import java.text.NumberFormat

internal class PopupEntry(name: String, count: Int, total: Int, bgColor: String, fixedWidth: Double)
    : StackPane() {

    private val maxBarWidth : Double = fixedWidth
    private val uiName: Label
    private val uiCount: Label

    init {
        uiName = Label().apply {
            text = name
            // The name may use at most 90% of the width so it leaves room for the count.
            maxWidth = maxBarWidth * 0.9
            style = "-fx-font-family: 'Roboto Mono'; -fx-padding: 4; -fx-font-size: 12px; -fx-text-fill: white;"
        }

        uiCount = Label().apply {
            // Formatted as a grouped integer in the default locale, for example 1234 becomes
            // "1,234 %" in English locales.
            text = NumberFormat.getIntegerInstance().format(count) + " %"
            style = "-fx-font-family: 'Asap Medium'; -fx-padding: 4; -fx-font-size: 12px; -fx-text-fill: white;"
        }

        maxWidth = maxBarWidth
        minWidth = maxBarWidth
        alignment = Pos.CENTER_LEFT
        style = "-fx-background-color: $bgColor"

        children += HBox().apply {       // the Bar
            alignment = Pos.CENTER_LEFT
            style = "-fx-background-color: derive($bgColor, -30%)"
            // For example, count 25, total 100 and width 200 give a 50-pixel bar; total must be
            // non-zero.
            maxWidth = count * maxBarWidth / total
        }
        children += HBox().apply {       // the Count displayed at right
            alignment = Pos.CENTER_RIGHT
            children += uiCount
            HBox.setHgrow(uiCount, Priority.ALWAYS)
        }
        // Added last so the name draws on top of the bar and count.
        children += uiName
    }
}
