/*
 * List cell that draws a mapping row as the application name plus a slot field, and writes edits
 * straight into the row's slots. Each value is checked and committed when the field loses focus.
 */
package com.gardedor.ws.ui

import javafx.application.Platform
import javafx.geometry.Pos
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority

class UiLicenseSetupMappingListClosure1x1(private val license: UiLicense): ListCell<UiLicense.LicenseMapping>() {
  override fun updateItem(item: UiLicense.LicenseMapping?, empty: Boolean) {
    super.updateItem(item, empty)
    // Cells are reused, so the old graphic is cleared first and an empty cell shows nothing.
    graphic = null
    contentDisplay = ContentDisplay.GRAPHIC_ONLY
    if(item != null) {
      val box = HBox()
      box.spacing = 12.0
      box.alignment = Pos.CENTER_LEFT
      val label = Label(item.app.name)
      label.maxWidth = Double.POSITIVE_INFINITY
      val field = TextField()
      field.text = item.slots.toString()
      field.alignment = Pos.CENTER_RIGHT
      field.styleClass.add("slotEntry")

      field.focusedProperty().addListener { _, _, newValue ->

        if (newValue) {
          Platform.runLater { field.selectAll() }
        } else {
          var newVal: Int
          try {
            // Negative input is raised to zero, so "-5" becomes 0, while "abc" keeps the previous
            // count.
            newVal = field.text.toInt().coerceAtLeast(0)
          } catch (e: Throwable) {
            // unparsable input keeps the current slot count
            newVal = item.slots
          }
          field.text = newVal.toString()
          item.slots = newVal
        }
      }

      // Enter moves focus to the slots label, and that focus loss makes the listener above commit
      // the value.
      field.setOnAction {
        Platform.runLater { license.availableSlots.requestFocus() }
      }

      HBox.setHgrow(label, Priority.ALWAYS)
      box.children.addAll(label, field)
      graphic = box
    }
  }
}
