/*
 * Displays one key–value row: the key as fixed text and the value bound live to the given
 * StringProperty, with the key shown in red when it is EXCEPTION.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.ui.ViewController
import javafx.beans.property.StringProperty
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.paint.Color

class UIParametersCell(val key: String, val value: StringProperty) : ViewController("calls/ParametersCell") {

    override val root: Parent by fxml()

    // injected objects from fxml
    @FXML
    private lateinit var keyLabel: Label
    @FXML
    private lateinit var valueLabel: Label


    override fun initialize() {
        keyLabel.text = key
        // Because of the binding, later changes to value update the label without rebuilding the
        // cell.
        valueLabel.textProperty().bind(value)
        if ("EXCEPTION" == key) {
            keyLabel.textFill = Color.RED
        }
    }
}
