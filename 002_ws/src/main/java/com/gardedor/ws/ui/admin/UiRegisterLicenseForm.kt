/*
 * A JavaFX dialog where an admin pastes or drags in a license, sees its decoded details, and
 * registers it with the service. Typing and file drops both lead to decodeLicense, which fills the
 * detail labels, sets isLicenseInvalid and, only when every check passes, stores the
 * Base64-decoded bytes and the License object. The Register button's validator decodes the current
 * text again and fails while the flag is set. Pressing it sends the stored bytes and reports the
 * outcome through onLicenseRegistered or as a failure message.
 */
package com.gardedor.ws.ui.admin

import com.gardedor.ws.Session
import com.gardedor.ws.extensions.string
import com.gardedor.ws.model.License
import com.gardedor.ws.model.decodeLicense
import com.gardedor.ws.service
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.components.FeedbackButton
import com.gardedor.ws.ui.components.TextEntry
import com.jfoenix.controls.JFXDialog
import com.jfoenix.controls.JFXDialogLayout
import java.io.File
import java.text.NumberFormat
import java.time.LocalDate
import java.util.Base64
import javafx.application.Platform
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.input.TransferMode
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javax.crypto.SecretKey

class UiRegisterLicenseForm(
    private val rootPane: StackPane,
    private val onLicenseRegistered: (License?) -> Unit
) : View("admin/RegisterLicenseForm") {
    @FXML private lateinit var dialog: JFXDialog
    @FXML private lateinit var layout: JFXDialogLayout
    @FXML private lateinit var cancelButton: Button

    @FXML private lateinit var licenseHolder: Label
    @FXML private lateinit var licenseValidity: Label
    @FXML private lateinit var licenseVersion: Label
    @FXML private lateinit var licenseMaxAgents: Label
    @FXML private lateinit var licenseId: Label

    @FXML private lateinit var uiLicenseBox: HBox
    @FXML private lateinit var licenseInfo: GridPane

    /**
     * Starts true, so the detail grid stays hidden and Register fails validation until some
     * license decodes and passes all checks.
     */
    private val isLicenseInvalid = SimpleBooleanProperty(true)

    /**
     * Set together with currentLicense, and only when a license passes; this byte array is what
     * gets sent to the service.
     */
    private val currentEncryptedLicenseData = SimpleObjectProperty<ByteArray>()
    private var currentLicense: License? = null

    private val licenseField = TextEntry("LICENSE CONTENT", false, "Either paste the license or drag and drop the license file.", TextEntry.EntryType.TextArea)

    override val root: Parent by fxml()

    override fun initialize() {
        dialog.transitionType = JFXDialog.DialogTransition.CENTER

        val button = FeedbackButton("Register", action = { dialog.close() }).apply {
            setOnValidate {
                licenseField.clearError()
                val licenseValue = licenseField.getEntry()
                if (licenseValue.isBlank()) {
                    licenseField.displayError("Value is required.")
                    return@setOnValidate false
                }

                // Decoding again refreshes isLicenseInvalid from the text now in the field, and
                // the validator's result is the negation of that flag.
                decodeLicense(licenseField.getEntry())
                !isLicenseInvalid.get()
            }
            setOnPressed {
                // The callback's UI work is wrapped in Platform.runLater so control updates happen
                // on the JavaFX application thread.
                service.registerLicense(currentEncryptedLicenseData.get()) { _, response ->
                    Platform.runLater {
                        // An empty response counts as success; any other text is shown as the
                        // failure message.
                        if (response.isEmpty())  {
                            onLicenseRegistered(currentLicense)
                            setSuccess()
                        } else setFailure(response)
                    }
                }
            }
        }
        layout.actions.add(button)
        uiLicenseBox.children.add(licenseField.ui)
        licenseInfo.visibleProperty().bind(isLicenseInvalid.not())
        // Accepting a transfer mode only when the dragboard holds files is what allows the drop
        // handler to fire; other drags are consumed without one.
        licenseField.entryControl.setOnDragOver {
            if (it.dragboard.hasFiles()) {
                it.acceptTransferModes(TransferMode.COPY, TransferMode.MOVE)
            }
            it.consume()
        }
        licenseField.entryControl.setOnDragDropped {
            val files = it.dragboard.files

            // More than one file is rejected, while zero files makes getOrNull return null so
            // nothing is loaded.
            if (files.size > 1) {
                licenseField.displayError("Multiple files are not accepted.")
                it.consume()
                return@setOnDragDropped
            }

            files.getOrNull(0)?.let { loadLicenseFile(it) }
            it.consume()
        }
        // Each text change decodes again; blank text returns early and leaves the previous flag
        // and labels as they were.
        licenseField.entryControl.textProperty().addListener { _, _, newValue ->
            licenseField.clearError()
            if (newValue.isNullOrBlank()) return@addListener
            decodeLicense(newValue)
        }
        cancelButton.setOnAction {
            dialog.close()
        }
    }

    /**
     * Labels are filled before the checks, so a license that decodes but fails still updates them.
     * Version mismatch wins over expiry for the message, and the already-registered error is shown
     * on top. For example, a matching-version license with a new id that expired yesterday sets
     * expired, shows the expiry error and leaves the stored bytes untouched.
     */
    private fun decodeLicense(contents: String) {
        if (contents.isBlank()) return
        runCatching {
            val key: SecretKey = Session.licenseSecretKey.get()
            val newLicense = decodeLicense(key, contents.trim())

            licenseId.text = newLicense.id
            licenseHolder.text = newLicense.registeredTo
            licenseVersion.text = newLicense.version.name
            // Zero or a negative agent count is shown as unlimited.
            licenseMaxAgents.text = if (newLicense.numberOfAgents > 0) NumberFormat.getIntegerInstance().format(newLicense.numberOfAgents) else "unlimited"
            licenseValidity.text = newLicense.validTo?.string() ?: "never"

            val versionIncompatible = newLicense.version.netVersion != Session.managerVersion.get().netVersion
            // A null validTo is treated as never expiring.
            val expired = newLicense.validTo?.isBefore(LocalDate.now()) ?: false
            val currentlyRegistered = newLicense.id == Session.license.get().id

            if (versionIncompatible) {
                licenseField.displayError("This license is not compatible with your current Gardedor environment.")
            } else if (expired) {
                licenseField.displayError("This license has already expired.")
            }

            if (currentlyRegistered) {
                licenseField.displayError("This license is already registered.")
            }

            isLicenseInvalid.set(versionIncompatible || expired || currentlyRegistered)
            if (!isLicenseInvalid.get()) {
                currentEncryptedLicenseData.set(Base64.getDecoder().decode(contents.trim()))
                currentLicense = newLicense
            }
        }.onFailure {
            isLicenseInvalid.set(true)
            licenseField.displayError("This is not a valid Gardedor license.")
        }
    }

    private fun loadLicenseFile(lf: File) {
        licenseField.setEntry(null)
        // Files over 1024 bytes are rejected without being read.
        if (lf.length() > 1024) {
            licenseField.displayError("This is not a valid Gardedor license.")
            isLicenseInvalid.set(true)
            return
        }
        val content = lf.readText()
        licenseField.setEntry(content)
    }

    /**
     * Opens the dialog over the pane given at construction.
     */
    fun show() {
        dialog.show(rootPane)
    }
}
