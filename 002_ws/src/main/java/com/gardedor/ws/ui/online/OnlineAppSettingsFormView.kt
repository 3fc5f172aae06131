/*
 * Edits an online application's fault alert setting in a dialog: two time thresholds in whole
 * seconds, a fault sensitivity, and an optional parameter key with a pattern. initialize fills the
 * form from the application's current setting, or from a default with NONE sensitivity, and wires
 * the controls. The accept handler checks every field, builds a new FaultSetting and passes it to
 * the service. The saved value is copied into the application's property and into the session
 * alert map only when the service callback reports a non-null result.
 */
package com.gardedor.ws.ui.online

import com.gardedor.ws.Session
import com.gardedor.ws.extensions.isRegexWithCaptureGroup
import com.gardedor.ws.model.FaultSensitivity
import com.gardedor.ws.model.FaultSetting
import com.gardedor.ws.service
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.components.TextEntry
import com.jfoenix.controls.JFXComboBox
import com.jfoenix.controls.JFXDialog
import com.jfoenix.controls.JFXDialog.DialogTransition
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane

/**
 * rootStackPane is the container the dialog opens over; onlineApp supplies both the current
 * setting and the application id written into the new one.
 */
class OnlineAppSettingsFormView(private val rootStackPane: StackPane, private val dialogTitle: String, private val onlineApp: OnlineApp) : View("online/OnlineAppLevelsForm") {

    @FXML
    private lateinit var dialog: JFXDialog

    @FXML
    private lateinit var levels: HBox

    @FXML
    private lateinit var closeButton: Button

    @FXML
    private lateinit var acceptButton: Button

    @FXML
    private lateinit var title: Label

    @FXML
    private lateinit var uiFaults: JFXComboBox<FaultSensitivity>

    @FXML
    private lateinit var uiParametersSwitch: CheckBox

    @FXML
    private lateinit var uiLevelAlarmAdvanced: HBox

    /**
     * Both level entries take whole seconds and must be positive, with level 1 strictly below
     * level 2, for example 2 and 5.
     */
    private val level1Entry = TextEntry("FIRST LEVEL [s]", false, info = "Method calls will stay on this level as long as their execution time is below the specified value.")
    private val level2Entry = TextEntry("SECOND LEVEL [s]", false, info = "Method calls will stay on this level as long as their execution time is greater than the first level and less than the specified value.")
    /**
     * The key and pattern entries are added to uiLevelAlarmAdvanced in initialize, so they appear
     * only while the parameters switch is checked.
     */
    private val uiParamKey = TextEntry("KEY", info = "Parameter key value. Its exact value will be matched.")
    private val uiParamPattern = TextEntry("PATTERN", info = "Regular expression with a single capture group for the parameter value corresponding to the specified key.")

    override val root: Parent by fxml()

    override fun initialize() {
        dialog.transitionType = DialogTransition.CENTER
        title.text = dialogTitle
        uiFaults.items.addAll(FaultSensitivity.values())

        uiLevelAlarmAdvanced.children.addAll(uiParamKey.ui, uiParamPattern.ui)
        HBox.setHgrow(uiParamPattern.ui, Priority.ALWAYS)
        uiParamKey.ui.maxWidth = 150.0

        // Unchecking the switch only hides the key and pattern fields and keeps their text; the
        // accept handler ignores that text unless the switch is checked.
        uiLevelAlarmAdvanced.visibleProperty().bind(uiParametersSwitch.selectedProperty())
        // This listener is registered before the initial select below, so the loaded sensitivity
        // also sets the switch state. NONE clears and disables the switch, so a setting with no
        // sensitivity cannot use parameter matching.
        uiFaults.selectionModel.selectedItemProperty().addListener { _, _, new ->
            if (new == FaultSensitivity.NONE) {
                uiParametersSwitch.isSelected = false
                uiParametersSwitch.isDisable = true
            } else {
                uiParametersSwitch.isDisable = false
            }
        }

        level1Entry.addTitleStyle("-fx-text-fill: #6DD400;")
        level2Entry.addTitleStyle("-fx-text-fill: #F7B500;")

        val alert = onlineApp.alertSetting.get() ?:
            FaultSetting(onlineApp.application.id, sensitivity = FaultSensitivity.NONE)

        uiFaults.selectionModel.select(alert.sensitivity)

        levels.children.addAll(level1Entry.ui, level2Entry.ui)

        level1Entry.addEntryStyle("-fx-alignment: center-right;")
        level2Entry.addEntryStyle("-fx-alignment: center-right;")

        HBox.setHgrow(level1Entry.ui, Priority.ALWAYS)
        level1Entry.setEntry(alert.level1TimeInSecs.toString())
        level2Entry.setEntry(alert.level2TimeInSecs.toString())

        uiParamKey.setEntry(alert.parameterKey)
        uiParamPattern.setEntry(alert.parameterPattern)
        // The switch starts checked only when the stored setting has a parameter key.
        uiParametersSwitch.isSelected = alert.parameterKey != null

        acceptButton.setOnAction {
            // Errors from the previous attempt are cleared so that only the current problems are
            // shown.
            level1Entry.clearError()
            level2Entry.clearError()
            uiParamKey.clearError()
            uiParamPattern.clearError()

            // Every check runs before the handler returns, so all invalid fields show their
            // messages at the same time.
            var hasError = false
            // Check if level values are valid.
            if (isEntryInvalid(level1Entry)) {
                hasError = true
            }

            if (isEntryInvalid(level2Entry)) {
                hasError = true
            }

            // The key and pattern are required only when parameter matching is on. A non-blank
            // pattern must also pass isRegexWithCaptureGroup.
            if (uiParametersSwitch.isSelected) {
                if (uiParamKey.getEntry().isBlank()) {
                    uiParamKey.displayError("Value is required.")
                    hasError = true
                }

                if (uiParamPattern.getEntry().isBlank()) {
                    uiParamPattern.displayError("Value is required.")
                    hasError = true
                } else if (!uiParamPattern.getEntry().isRegexWithCaptureGroup()) {
                    uiParamPattern.displayError("No capture group found.")
                    hasError = true
                }
            }

            if (hasError) {
                return@setOnAction
            }

            // Both entries passed isEntryInvalid, so toInt cannot throw here. The ordering check
            // comes after that, so with level 1 = 5 and level 2 = 3 the error appears on level 2.
            val level1 = level1Entry.getEntry().toInt()
            val level2 = level2Entry.getEntry().toInt()
            if (level1 >= level2) {
                level2Entry.displayError("Value must be greater than the 1st Level value.")
                return@setOnAction
            }

            val applicationId = onlineApp.application.id
            val useParams = uiParametersSwitch.isSelected
            // When the switch is off, the key and pattern are saved as null, so hidden text is not
            // stored.
            val newAlert = FaultSetting(applicationId, level1, level2, uiFaults.selectionModel.selectedItem, if (useParams) uiParamKey.getEntry() else null, if (useParams) uiParamPattern.getEntry() else null)
            // The application property and Session.alerts, keyed by application id, are updated
            // only when the callback's second argument is non-null.
            service.saveFaultSetting(newAlert) { _, alert ->
                if (alert != null) {
                    onlineApp.alertSetting.set(newAlert)
                    Session.alerts[onlineApp.application.id] = newAlert
                }
            }

            // The dialog closes as soon as saveFaultSetting returns, whatever the callback later
            // reports.
            dialog.close()
        }

        closeButton.setOnAction { dialog.close() }
    }

    /**
     * Returns true after showing an error on the entry. Blank gives "required", and zero or
     * negative gives "positive". Text that toInt rejects, such as "1.5", "abc" or a value beyond
     * Int range, is caught and reported as not a number.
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

            return false

        } catch (ex: Throwable) {
            level.displayError("Value must be a number.")
            return true
        }
    }

    /**
     * Showing goes through Platform.runLater so it runs on the JavaFX application thread,
     * whichever thread calls show.
     */
    fun show() {
        Platform.runLater {
            dialog.show(rootStackPane)
        }
    }
}
