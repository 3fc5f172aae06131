/*
 * Builds the server settings form. initialize appends one labelled row per setting to valuesBox
 * and binds each input both ways to a SettingsViewModel property, so edits and reloads flow
 * between them. The view model is reloaded only on the first show. Archive inputs stay disabled
 * while the policy is none. Saving first validates through the view model and flags bad fields
 * with an error style class, and only then asks for confirmation.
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
import javafx.beans.value.ChangeListener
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

    /**
     * The FXML loader injects these when root loads, and initialize needs valuesBox and saveButton
     * already set.
     */
    @FXML private lateinit var rootPane: StackPane
    @FXML private lateinit var valuesBox: VBox
    @FXML private lateinit var saveButton: Button

    val viewModel = SettingsViewModel()

    override val root: Parent by fxml()
    /**
     * Makes onShown reload the view model only the first time, so later shows keep unsaved edits
     * in the fields.
     */
    private var initialized = false
    override fun onShown() {
        if (initialized) return
        viewModel.reload()
        initialized = true
    }

    override fun initialize() {


        // Rows appear in valuesBox in the order these helpers are called, so moving a call
        // reorders the form.
        val dataAddressField = uiSetting(ServerSetting.DataAddress.description)
        dataAddressField.textProperty().bindBidirectional(viewModel.dataAddress)

        val sslAddressField = uiSetting(ServerSetting.SslAddress.description)
        sslAddressField.textProperty().bindBidirectional(viewModel.uiAddress)

        val sslCertificateField = uiSetting(ServerSetting.SslCertificate.description)
        sslCertificateField.textProperty().bindBidirectional(viewModel.sslServer)

        val sslCertificateKeyField = uiSetting(ServerSetting.SslCertificateKey.description)
        sslCertificateKeyField.textProperty().bindBidirectional(viewModel.sslServerKey)

        val archPolicyField = uiSettingCombo(ServerSetting.ArchivePolicy.description)
        // bindBidirectional copies the view model's current policy into the combo, replacing the
        // none preselected by uiSettingCombo. The schedule's midnight default below is replaced
        // the same way.
        archPolicyField.valueProperty().bindBidirectional(viewModel.archPolicy)

        val archScheduleField = uiSchedule(ServerSetting.ArchiveSched.description)
        archScheduleField.valueProperty().bindBidirectional(viewModel.archSchedule)

        val archRetTimeField = uiSetting(ServerSetting.ArchiveRetentionTime.description)
        archRetTimeField.textProperty().bindBidirectional(viewModel.archRetentionTime)

        val archRetSizeField = uiSetting(ServerSetting.ArchiveRetentionSize.description)
        archRetSizeField.textProperty().bindBidirectional(viewModel.archRetentionSize)

        // These start disabled because the listener is added after binding and does not react to
        // the value copied in at bind time. It takes over on the next policy change, such as one
        // caused by reload.
        archScheduleField.isDisable = true
        archRetTimeField.isDisable = true
        archRetSizeField.isDisable = true

        // Archive settings are only editable when an archive policy is selected
        archPolicyField.valueProperty().addListener(ChangeListener { _, _, newValue ->
            archScheduleField.isDisable = newValue == ArchivePolicy.none
            archRetTimeField.isDisable = newValue == ArchivePolicy.none
            archRetSizeField.isDisable = newValue == ArchivePolicy.none
        })

        saveButton.setOnAction {

            // Clears markers from a previous attempt so corrected fields lose their error style.
            // Each save adds at most one marker per field.
            dataAddressField.styleClass.remove("entry-text-error")
            sslAddressField.styleClass.remove("entry-text-error")
            archRetTimeField.styleClass.remove("entry-text-error")
            archRetSizeField.styleClass.remove("entry-text-error")
            sslCertificateField.styleClass.remove("entry-text-error")
            sslCertificateKeyField.styleClass.remove("entry-text-error")

            // Every check runs even after a failure, so all bad fields are marked in one pass.
            var hasErrors = false
            if (viewModel.isDataAddressInvalid()) {
                dataAddressField.styleClass.add("entry-text-error")
                hasErrors = true
            }
            if (viewModel.isUiAddressInvalid()) {
                sslAddressField.styleClass.add("entry-text-error")
                hasErrors = true
            }
            if (viewModel.isSslServerInvalid()) {
                sslCertificateField.styleClass.add("entry-text-error")
                hasErrors = true
            }
            if (viewModel.isSslServerKeyInvalid()) {
                sslCertificateKeyField.styleClass.add("entry-text-error")
                hasErrors = true
            }
            // Retention values are checked only when archiving is on, matching their disabled
            // state under none. The schedule is never validated here.
            if (viewModel.archPolicy.get() != ArchivePolicy.none) {
                if (viewModel.isArchRetentionSizeInvalid()) {
                    archRetSizeField.styleClass.add("entry-text-error")
                    hasErrors = true
                }
                if (viewModel.isArchRetentionTimeInvalid()) {
                    archRetTimeField.styleClass.add("entry-text-error")
                    hasErrors = true
                }
            }
            // Any flagged field stops here, before the dialog appears.
            if (hasErrors) return@setOnAction

            // Nothing is stored at this point. The dialog states that stored settings take effect
            // on the next server start.
            val alert = UiAlert(
                rootPane, "Save Settings", "This operation will only store the settings to the server. " +
                        "All changes will be applied the next time you start the server. \n\nDo you want to proceed?",
                UiAlert.Type.Confirmation,"No"
            )
            val button = FeedbackButton(
                "Yes", action = SettingsViewInitializeButtonClosure2x1x1(alert)
            )
            alert.addActionWithFeedback(button)
            button.setOnPressed(SettingsViewInitializeClosure2x1x1(this, button))
            button.prefWidth = 140.0
            alert.show()
        }
    }


    /**
     * The midnight value is replaced as soon as the caller binds valueProperty to the view model.
     */
    private fun uiSchedule(description: String): JFXTimePicker {
        val field = JFXTimePicker().apply {
            style =
                "-fx-font-size: 18px; -fx-border-radius: 4; -fx-border-width: 1; -fx-border-color: -gardedor-frame; -fx-padding: 3px;"
            editor.alignment = Pos.CENTER_RIGHT
            minWidth = 300.0
            value = LocalTime.of(0, 0)
        }
        valuesBox.children.add(addSettingsEntry(field, description))
        return field
    }

    /**
     * Lists every ArchivePolicy constant in declaration order and preselects none, so the archive
     * fields stay disabled until another policy is chosen or bound in.
     */
    private fun uiSettingCombo(description: String): ComboBox<ArchivePolicy> {

        val field = JFXComboBox<ArchivePolicy>().apply {
            minWidth = 300.0
            maxHeight = 20.0
            items.addAll(enumValues<ArchivePolicy>())
            selectionModel.select(ArchivePolicy.none)
            stylesheets.add("/css/combobox2.css")
        }
        valuesBox.children.add(addSettingsEntry(field, description))
        return field
    }

    /**
     * Fixes the input column at 300px with the input stretched to fill it, so inputs line up and
     * the wrapping description sits 12px to their right.
     */
    private fun addSettingsEntry(component: Node, description: String): HBox {
        val desc = Label(description).apply {
            isWrapText = true
            styleClass.add("description-text")
            this.style = "-fx-font-size: 14px"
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
     * Callers bind textProperty, and the save handler flags errors by adding entry-text-error
     * beside entry-text.
     */
    private fun uiSetting(description: String): TextField {
        val value = TextField().apply {
            minWidth = 300.0
            alignment = Pos.CENTER_RIGHT
            styleClass.add("entry-text")
        }
        valuesBox.children.add(addSettingsEntry(value, description))
        return value
    }
}
