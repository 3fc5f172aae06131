/*
 * Focus listener for the base date picker: when focus is gained, it selects all editor text,
 * deferred with runLater so it takes effect after focus handling finishes.
 */
package com.gardedor.ws.ui.common

import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue

class UITimeBarInitializeClosure5(private val bar: UITimeBar) : ChangeListener<Boolean> {
    override fun changed(observable: ObservableValue<out Boolean>?, oldValue: Boolean?, newValue: Boolean?) {
        if (newValue!!) {
            Platform.runLater {
                bar.baseDate.editor.selectAll()
            }
        }
    }
}
