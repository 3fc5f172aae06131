/*
 * Makes a bar chart follow a width property: each new value becomes the chart's width, and the
 * chart redraws on the JavaFX application thread.
 */
package com.gardedor.ws.ui

import com.gardedor.ws.ui.common.GardedorBarChart
import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue

internal class UIErrorsOccurrencesGraphSetGraphClosure(private val chart: GardedorBarChart) : ChangeListener<Number> {
    override fun changed(observable: ObservableValue<out Number>, oldValue: Number?, newValue: Number) {
        Platform.runLater {
            chart.width = newValue.toDouble()
            chart.redraw()
        }
    }
}
