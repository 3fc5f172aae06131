/*
 * Overlays a label on a progress bar inside one StackPane, so the text is drawn on top of the bar.
 * The setters pass a value, text or tooltip straight to the inner controls.
 */
package com.gardedor.ws.ui.common

import javafx.scene.control.Label
import javafx.scene.control.ProgressBar
import javafx.scene.control.Tooltip
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.text.TextAlignment

class LabeledProgressBar(textAlign: TextAlignment = TextAlignment.CENTER, withBackground: Boolean = true) : StackPane() {
    private val pbar = ProgressBar()
    private val label = Label()

    init {
        pbar.style = "-fx-accent: rgba(0,191,255,0.4);"

        if (withBackground) {
            // The rule is appended so that the accent rule set above is kept.
            pbar.style += "-fx-background-color: rgba(135,206,250,0.2);"
        }

        // A very large maxWidth lets the bar stretch across the whole pane.
        pbar.maxWidth = Long.MAX_VALUE.toDouble()
        // RIGHT and LEFT add 6 pixels of padding on the aligned side. Every other alignment,
        // JUSTIFY included, is centered.
        val align = when (textAlign) {
            TextAlignment.RIGHT -> "CENTER-RIGHT; -fx-padding: 0 6px 0 0;"
            TextAlignment.LEFT -> "CENTER-LEFT; -fx-padding: 0 0 0 6px;"
            else -> "CENTER;"
        }
        label.style = "-fx-alignment: $align; -fx-text-overrun: center-ellipsis;"
        label.textAlignment = textAlign
        label.maxWidth = Double.MAX_VALUE

        VBox.setVgrow(pbar, Priority.ALWAYS)
        VBox.setVgrow(label, Priority.ALWAYS)

        // The bar goes in first, so the label is drawn above it.
        children.setAll(pbar, label)
    }

    fun setToolTip(tt: String) {
        label.tooltip = Tooltip(tt)
    }

    fun setValue(v: Double) {
        // Values from 0 to 1 show as a fraction of the bar. A negative value makes the ProgressBar
        // indeterminate.
        pbar.progress = v
    }

    fun setText(t: String) {
        label.text = t
    }
}
