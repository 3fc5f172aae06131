/*
 * Appends one row to a legend box: a grey label with the given name, plus a small circle of radius
 * 4 filled with the given colour.
 */
package com.gardedor.ws.ui.inspector

import javafx.scene.control.Label
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.shape.Circle

object KVLegendEntry: (VBox, String, Color) -> Unit {
    override fun invoke(legend: VBox, name: String, c: Color) {
        legend.children.add(Label(name).apply {
            style = "-fx-text-fill: #A2A2A2"
            graphic = Circle().apply {
                radius = 4.0
                fill = c
            }
        })
    }
}
