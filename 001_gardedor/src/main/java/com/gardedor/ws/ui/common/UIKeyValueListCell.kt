/*
 * Shows one key and value as a cell built from an FXML partial, copying the constructor strings
 * into the injected labels.
 */
package com.gardedor.ws.ui.common

import com.gardedor.ws.ui.View

import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.control.Tooltip

class UIKeyValueListCell(val key: String, val value: String, val code: Boolean = false) : View("partial/KeyValueListCell") {
    override val root: Parent by fxml()

    @FXML
    private lateinit var keyLabel: Label
    @FXML
    private lateinit var valueLabel: Label

    /**
     * Must run only after the FXML fields are injected, since reading an unset lateinit label
     * throws.
     */
    override fun initialize() {
        keyLabel.text = key

        if (code) valueLabel.styleClass.add("val-code-css")
        valueLabel.text = value
        // The tooltip repeats the value on hover.
        valueLabel.tooltip = Tooltip(value)

    }

    data class KeyValue(val name: String, val value: String)
}
