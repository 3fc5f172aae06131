/*
 * Builds the admin settings screen. Each setting becomes a labeled row appended to the
 * FXML-injected valuesBox, and its control is bound both ways to a property of SettingsViewModel,
 * so edits flow into the view model and reloads flow back to the controls. initialize wires the
 * rows, the archive-policy listener and the save handler, while onShown reloads the view model the
 * first time the view is shown. On save, the view model validates the input and failing text
 * fields get an error style class. The confirmation alert appears only when every check passes,
 * and the confirmed save reports its result on the alert's button.
 */
package com.gardedor.ws.ui.admin

import com.gardedor.ws.model.ArchivePolicy
import com.gardedor.ws.model.ServerSetting
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.UiAlert
import com.gardedor.ws.ui.components.FeedbackButton
import com.jfoenix.controls.JFXComboBox
import com.jfoenix.controls.JFXTimePicker
import java.time.LocalTime
import javafx.fxml.FXML
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

class SettingsView : View("admin/Settings") {
    @FXML
    private lateinit var rootPane: StackPane

    @FXML
    private lateinit var valuesBox: VBox

    @FXML
    private lateinit var saveButton: Button

    val viewModel = SettingsViewModel()

    override val root: Parent by fxml()

    /**
     * Guards onShown so reload runs once per view instance, and later showings keep any unsaved
     * edits.
     */
    private var initialized = false

    override fun onShown() {
        if (initialized) {
            return
        }
        viewModel.reload()
        initialized = true
    }

    /**
     * Rows appear in valuesBox in the order of these helper calls, so reordering the calls
     * reorders the screen. The helpers use valuesBox, so the FXML fields must be injected before
     * this runs.
     */
    override fun initialize() {
        val addressField = uiSetting(ServerSetting.DataAddress.description)
        addressField.textProperty().bindBidirectional(viewModel.dataAddress)

        val uiAddressField = uiSetting(ServerSetting.SslAddress.description)
        uiAddressField.textProperty().bindBidirectional(viewModel.uiAddress)

        val sslServerPathField = uiSetting(ServerSetting.SslCertificate.description)
        sslServerPathField.textProperty().bindBidirectional(viewModel.sslServer)

        val sslServerKeyPathField = uiSetting(ServerSetting.SslCertificateKey.description)
        sslServerKeyPathField.textProperty().bindBidirectional(viewModel.sslServerKey)

        val archivalPolicy = uiSettingCombo(ServerSetting.ArchivePolicy.description)
        archivalPolicy.valueProperty().bindBidirectional(viewModel.archPolicy)

        val archivalTime = uiSchedule(ServerSetting.ArchiveSched.description)
        archivalTime.valueProperty().bindBidirectional(viewModel.archSchedule)

        val archivalTimeRetentionField = uiSetting(ServerSetting.ArchiveRetentionTime.description)
        archivalTimeRetentionField.textProperty().bindBidirectional(viewModel.archRetentionTime)

        val archivalSizeRetentionField = uiSetting(ServerSetting.ArchiveRetentionSize.description)
        archivalSizeRetentionField.textProperty().bindBidirectional(viewModel.archRetentionSize)


        // The listener below reacts only to later changes, so the starting disabled state is set
        // here to match the none that uiSettingCombo preselects.
        archivalTime.setDisable(true)
        archivalTimeRetentionField.setDisable(true)
        archivalSizeRetentionField.setDisable(true)

        // Choosing any policy other than none enables all three archive controls, and switching
        // back to none disables them again. Their values stay in the view model either way.
        archivalPolicy.valueProperty().addListener { _, _, newValue ->
            archivalTime.setDisable(newValue == ArchivePolicy.none)
            archivalTimeRetentionField.setDisable(newValue == ArchivePolicy.none)
            archivalSizeRetentionField.setDisable(newValue == ArchivePolicy.none)
        }

        // Old error marks are cleared first, so a field fixed since the last attempt loses its
        // mark. Every check below runs even after one fails, so all invalid fields are marked in
        // one pass.
        saveButton.setOnAction {
            addressField.styleClass.remove("entry-text-error")
            uiAddressField.styleClass.remove("entry-text-error")
            archivalTimeRetentionField.styleClass.remove("entry-text-error")
            archivalSizeRetentionField.styleClass.remove("entry-text-error")
            sslServerPathField.styleClass.remove("entry-text-error")
            sslServerKeyPathField.styleClass.remove("entry-text-error")

            var error = false
            if (viewModel.isDataAddressInvalid()) {
                addressField.styleClass.add("entry-text-error")
                error = true
            }
            if (viewModel.isUiAddressInvalid()) {
                uiAddressField.styleClass.add("entry-text-error")
                error = true
            }
            if (viewModel.isSslServerInvalid()) {
                sslServerPathField.styleClass.add("entry-text-error")
                error = true
            }
            if (viewModel.isSslServerKeyInvalid()) {
                sslServerKeyPathField.styleClass.add("entry-text-error")
                error = true
            }
            // With policy none the retention fields are not validated, so leftover invalid text in
            // them cannot block saving.
            if (viewModel.archPolicy.get() == ArchivePolicy.none)
            {
                // if none is selected do not check for archive setting validity
            } else {
                if (viewModel.isArchRetentionSizeInvalid()) {
                    archivalSizeRetentionField.styleClass.add("entry-text-error")
                    error = true
                }
                if (viewModel.isArchRetentionTimeInvalid()) {
                    archivalTimeRetentionField.styleClass.add("entry-text-error")
                    error = true
                }
            }


            // Any failed check returns here, before the alert is built, so nothing reaches
            // viewModel.save.
            if (error) {
                return@setOnAction
            }

            val alert = UiAlert(
                rootPane,
                "Save Settings",
                "This operation will only store the settings to the server. All changes will be applied the next time you start the server. \n\nDo you want to proceed?",
                UiAlert.Type.Confirmation,
                "No",
            )

            // The lambda closes the alert. Pressing the button starts viewModel.save, and its
            // callback marks the button as succeeded or failed depending on the boolean it
            // receives.
            val confirmButton = FeedbackButton("Yes") { alert.close() }
            alert.addActionWithFeedback(confirmButton)
            confirmButton.setOnPressed {
                viewModel.save { success ->
                    if (success) {
                        confirmButton.setSuccess()

                    } else {
                        confirmButton.setFailure("")
                    }
                }
            }
            confirmButton.setPrefWidth(140.0)
            alert.show()
        }
    }

    /**
     * Adds a time-picker row for the archive schedule and returns the picker so the caller can
     * bind it.
     */
    private fun uiSchedule(description: String): JFXTimePicker {
        val picker = JFXTimePicker().apply {
            style =
                "-fx-font-size: 18px; -fx-border-radius: 4; -fx-border-width: 1; -fx-border-color: -gardedor-frame; -fx-padding: 3px;"
            editor.alignment = Pos.CENTER_RIGHT
            minWidth = 300.0
            // Midnight is only a starting value. Per JavaFX bindBidirectional, binding in
            // initialize replaces it with the view model's value.
            value = LocalTime.of(0, 0)

        }
        val entry = addSettingsEntry(picker, description)
        valuesBox.children.add(entry)
        return picker
    }

    /**
     * Adds a combo row that offers every ArchivePolicy value and preselects none. The same
     * overwrite on binding applies here as for the picker.
     */
    private fun uiSettingCombo(description: String): ComboBox<ArchivePolicy> {
        val value = JFXComboBox<ArchivePolicy>().apply {
            minWidth = 300.0
            maxHeight = 20.0
            items.addAll(ArchivePolicy.values())
            selectionModel.select(ArchivePolicy.none)

            stylesheets.add("/css/combobox2.css")
        }


        val entry = addSettingsEntry(value, description)
        valuesBox.children.add(entry)
        return value
    }


    /**
     * Wraps the control in a box fixed at 300 pixels, so every control lines up in one column
     * whatever the length of its description. The wrapped description label follows after 12
     * pixels of spacing.
     */
    private fun addSettingsEntry(component: Node, description: String): HBox {
        val desc = Label(description).apply {
            isWrapText = true
            styleClass.add("description-text")
            style = "-fx-font-size: 14px"
        }

        val hbox = HBox().apply {
            minWidth = 300.0
            maxWidth = 300.0
            HBox.setHgrow(component, Priority.ALWAYS)
            children.add(component)
        }
        return HBox().apply {
            spacing = 12.0
            alignment = Pos.TOP_LEFT
            children.addAll(hbox, desc)
        }
    }

    /**
     * Adds a right-aligned text row. It carries the base entry-text class, and the save handler
     * adds or removes entry-text-error on top of it.
     */
    private fun uiSetting(description: String): TextField {
        val value = TextField().apply {
            minWidth = 300.0
            alignment = Pos.CENTER_RIGHT
            styleClass.add("entry-text")
        }
        val entry = addSettingsEntry(value, description)
        valuesBox.children.add(entry)
        return value
    }
}
