/*
 * Commits the edited label when Enter is pressed in the label field. A blank or unchanged label is
 * ignored. An unpersisted configuration gets the new label locally at once, while a persisted one
 * is renamed through managerService and updated locally only if the callback reports success.
 */
package com.gardedor.ws.ui.configurations

import com.gardedor.ws.managerService
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.control.TextField

/**
 * Set the label of the configurations by hitting enter.
 */
internal class UIConfigurationDetailsSetupConfigurationLabelEntryClosure2(val details: UIConfigurationDetails,
                                                                          val confLabel: TextField) : EventHandler<ActionEvent> {
  override fun handle(p0: ActionEvent?) {
    val label = confLabel.text.trim()
    val configurationLabel = details.configuration.label
    val persisted = details.configuration.persisted
    if (label.isNotEmpty() && label != configurationLabel.get()) {
      if (!persisted) {
        configurationLabel.set(label)
        details.rootPane.requestFocus()
      }else {
        managerService.changeConfigurationLabel(
          details.configuration.uuid, label) { changed: Boolean ->
          if (changed) {
            details.configuration.label.set(label)
            confLabel.text = label
          }
          details.rootPane.requestFocus()
        }
      }
    }
    // Focus leaves the field in every case, so the focus listener resets the text to the stored
    // label; during a pending rename the field shows the old label until the callback sets the new
    // one.
    details.rootPane.requestFocus()
  }
}
