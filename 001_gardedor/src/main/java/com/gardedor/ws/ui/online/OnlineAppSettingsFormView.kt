/*
 * Builds a dialog for editing one online app's fault setting: two time levels in seconds, a fault
 * sensitivity, and an optional parameter key with a capture-group pattern. initialize fills the
 * controls from the app's stored setting, or from a NONE-sensitivity default, and wires the
 * buttons; show then displays the dialog over rootStackPane. On accept every field is validated, a
 * new FaultSetting is passed to service.saveFaultSetting, and the dialog closes. The sensitivity
 * box and the parameters switch together decide whether the key/pattern row can be used and is
 * shown.
 */
package com.gardedor.ws.ui.online

import com.gardedor.ws.service
import com.gardedor.ws.extensions.isRegexWithCaptureGroup
import com.gardedor.ws.model.FaultSensitivity
import com.gardedor.ws.model.FaultSetting
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.components.TextEntry
import com.jfoenix.controls.JFXComboBox
import com.jfoenix.controls.JFXDialog
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane

class OnlineAppSettingsFormView (private val rootStackPane: StackPane,
                                 private val dialogTitle: String,
                                 internal val onlineApp: OnlineApp
) : View("online/OnlineAppLevelsForm") {
    override val root: Parent by fxml()

    @FXML private lateinit var dialog: JFXDialog
    @FXML private lateinit var levels: HBox
    @FXML private lateinit var closeButton: Button
    @FXML private lateinit var acceptButton: Button
    @FXML private lateinit var title: Label
    @FXML private lateinit var uiFaults: JFXComboBox<FaultSensitivity>
    @FXML private lateinit var uiParametersSwitch: CheckBox
    @FXML private lateinit var uiLevelAlarmAdvanced: HBox
    private val level1Entry = TextEntry("FIRST LEVEL [s]", false,
            "Method calls will stay on this level as long as their execution time is below the specified value.")
    private val level2Entry = TextEntry("SECOND LEVEL [s]", false,
            "Method calls will stay on this level as long as their execution time is greater than the first level and less than the specified value.")
    private val uiParamKey = TextEntry("KEY", tooltip = "Parameter key value. Its exact value will be matched.")
    private val uiParamPattern = TextEntry("PATTERN", tooltip = "Regular expression with a single capture group for the parameter value corresponding to the specified key.")

    override fun initialize() {
        dialog.transitionType = JFXDialog.DialogTransition.CENTER
        title.text = dialogTitle
        // Set up fault UI
        uiFaults.items.addAll(FaultSensitivity.values())
        uiLevelAlarmAdvanced.children.addAll((uiParamKey.getUi()), uiParamPattern.getUi())
        HBox.setHgrow(uiParamPattern.getUi(), Priority.ALWAYS)
        uiParamKey.getUi().maxWidth = 150.0
        // The key/pattern row is visible only while the parameters switch is checked, so
        // unchecking it hides the row without clearing its text.
        uiLevelAlarmAdvanced.visibleProperty().bind(uiParametersSwitch.selectedProperty())
        // Choosing NONE unchecks and disables the switch, which through the binding above hides
        // the key/pattern row; any other choice only re-enables the switch and leaves it
        // unchecked.
        uiFaults.selectionModel.selectedItemProperty().addListener { _, _, newValue ->
            if (newValue == FaultSensitivity.NONE) {
                uiParametersSwitch.isSelected = false
                uiParametersSwitch.isDisable = true
                return@addListener
            }
            uiParametersSwitch.isDisable = false
        }
        // Set up levels UI
        level1Entry.addTitleStyle("-fx-text-fill: #6DD400;")
        level2Entry.addTitleStyle("-fx-text-fill: #F7B500;")
        // When the app has no stored setting, a default with NONE sensitivity is used, so the
        // level and parameter fields show that object's default values.
        val alert = onlineApp.alertSetting.get() ?: FaultSetting(onlineApp.application.id,
                sensitivity = FaultSensitivity.NONE)
        // Selecting here already fires the listener above, so a NONE setting starts with the
        // switch disabled.
        uiFaults.selectionModel.select(alert.sensitivity)
        levels.children.addAll(level1Entry.getUi(), level2Entry.getUi())
        level1Entry.addEntryStyle("-fx-alignment: center-right;")
        level2Entry.addEntryStyle("-fx-alignment: center-right;")
        HBox.setHgrow(level1Entry.getUi(), Priority.ALWAYS)
        level1Entry.setEntry(alert.level1TimeInSecs.toString())
        level2Entry.setEntry(alert.level2TimeInSecs.toString())
        uiParamKey.setEntry(alert.parameterKey)
        uiParamPattern.setEntry(alert.parameterPattern)
        // The switch starts checked only when a parameter key was saved.
        uiParametersSwitch.isSelected = alert.parameterKey != null
        // Handle button presses
        acceptButton.setOnAction {
            level1Entry.clearError()
            level2Entry.clearError()
            uiParamKey.clearError()
            uiParamPattern.clearError()
            var isInvalid = false
            if (isEntryInvalid(level1Entry))
                isInvalid = true
            if (isEntryInvalid(level2Entry))
                isInvalid = true
            if (uiParametersSwitch.isSelected) {
                if (uiParamKey.getEntry().isBlank()) {
                    uiParamKey.displayError("Value is required.")
                    isInvalid = true
                }
                if (uiParamPattern.getEntry().isBlank()) {
                    uiParamPattern.displayError("Value is required.")
                    isInvalid = true
                } else {
                    // The capture-group check runs only on a non-blank pattern, so a blank one
                    // reports just the required message.
                    if (!uiParamPattern.getEntry().isRegexWithCaptureGroup()) {
                        uiParamPattern.displayError("No capture group found.")
                        isInvalid = true
                    }
                }
            }
            if (isInvalid) return@setOnAction
            // These parses cannot fail here because isEntryInvalid has already accepted each entry
            // as a positive integer.
            val level1 = level1Entry.getEntry().toInt()
            val level2 = level2Entry.getEntry().toInt()
            // The order check runs only after all other checks pass; for example, 5 and 5, or 8
            // and 3, are rejected with the message on the second level.
            if(level1 >= level2) {
                level2Entry.displayError("Value must be greater than the 1st Level value.")
                return@setOnAction
            }
            val id = onlineApp.application.id
            // Key and pattern are stored as null when the switch is off, even if their fields
            // still hold text.
            val updatedAlert = FaultSetting(id, level1, level2, uiFaults.selectionModel.selectedItem,
                    if (uiParametersSwitch.isSelected) uiParamKey.getEntry() else null,
                    if (uiParametersSwitch.isSelected) uiParamPattern.getEntry() else null)
            service.saveFaultSetting(updatedAlert, OnlineAppSettingsFormViewInitializeClosure2x1(this, updatedAlert))
            // The dialog closes as soon as the save request is handed off, without waiting for the
            // callback object passed with it.
            dialog.close()
        }
        closeButton.setOnAction {
            dialog.close()
        }
    }

    /**
     * Returns true and shows a message on the entry when its text is blank, is not an integer, or
     * is not above zero. For example, "abc" gets the number message, "0" or "-3" gets the positive
     * message, and "12" returns false with no message.
     */
    private fun isEntryInvalid(level: TextEntry): Boolean {
        if (level.getEntry().isBlank()) {
            level.displayError("Value is required.")
            return true
        }
        try {
            val value = level.getEntry().toInt()
            if (value <= 0) {
                level.displayError("Value must be a positive number.")
                return true
            }
        } catch (error: Throwable) {
            level.displayError("Value must be a number.")
            return true
        }
        return false
    }

    fun show() {
        // Showing is posted to the JavaFX application thread, so callers on other threads can use
        // this method.
        Platform.runLater {
            dialog.show(rootStackPane)
        }
    }
}
