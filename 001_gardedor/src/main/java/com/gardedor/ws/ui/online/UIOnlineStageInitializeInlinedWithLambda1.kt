/*
 * When the observed Boolean turns false, the text field is reset to the galaxy's current
 * identifier, and any unsaved text is dropped.
 */
package com.gardedor.ws.ui.online

import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.scene.control.TextField

internal class UIOnlineStageInitializeInlinedWithLambda1(private val field: TextField, private val stage: UIOnlineStage) : ChangeListener<Boolean> {
    override fun changed(observable: ObservableValue<out Boolean>?, oldValue: Boolean?, newValue: Boolean) {
        // A true value leaves the text as it is.
        if(!newValue) field.text = stage.galaxy.identifier.get()
    }
}
