package com.gardedor.ws.ui.configurations

import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.scene.control.TextField

/**
 * Restores the configuration label when the field loses focus and selects its text when it gains focus.
 */
internal class UIConfigurationDetailsSetupConfigurationLabelEntryClosure(private val details: UIConfigurationDetails,
                                                                         val confLabel: TextField) : ChangeListener<Boolean> {
  /**
   * Losing focus discards any uncommitted edit by restoring the stored label.
   */
  override fun changed(ov: ObservableValue<out Boolean>?, oldValue: Boolean?, newValue: Boolean) {
    if (!newValue) {
      confLabel.text = details.configuration.label.get()
    }else{
      // Deferred so the text is selected only after the current focus change has been handled.
      Platform.runLater { confLabel.selectAll() }
    }
  }

}
