/*
 * Admin home screen that fills its labels from Session values each time it is shown and asks the
 * service for database usage, posting that result back to the JavaFX thread. License labels are
 * set by one method, used both on show and after a license is registered from the settings popup.
 * A registered license is also stored in Session, so later shows read it.
 */
package com.gardedor.ws.ui.admin

import com.gardedor.ws.Session
import com.gardedor.ws.extensions.string
import com.gardedor.ws.extensions.toSize
import com.gardedor.ws.extensions.toTimeDateString
import com.gardedor.ws.model.License
import com.gardedor.ws.service
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.components.PopupMenu
import java.text.NumberFormat
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.input.MouseEvent
import javafx.scene.layout.StackPane

class UiHome : View("admin/Home") {
    override val root: Parent by fxml()

    @FXML lateinit var rootPane: StackPane
    @FXML private lateinit var serverVersion: Label
    @FXML private lateinit var serverStarted: Label
    @FXML private lateinit var build: Label
    @FXML private lateinit var volumeUsage: Label
    @FXML private lateinit var dataSize: Label
    @FXML private lateinit var licenseHolder: Label
    @FXML private lateinit var licenseValidity: Label
    @FXML private lateinit var licenseMaxAgents: Label
    @FXML private lateinit var licenseId: Label

    /**
     * Built lazily on the first click, after FXML injection has set rootPane. A null license from
     * the form is ignored.
     */
    private val settingsPopup: PopupMenu by lazy {
        PopupMenu(fixedWidth = 180.0).apply {
            addMenuItem("Register New License...", "streamline-icon-certified-ribbon-small@32x32.png") {
                UiRegisterLicenseForm(rootPane, onLicenseRegistered = {
                    it?.also {license ->
                        Session.license.set(license)
                        updateLicenseInfo(license)
                    }
                }).show()
            }
        }
    }

    override fun initialize() {
    }

    override fun onShown() {
        serverVersion.text = Session.managerVersion.get().name
        serverStarted.text = Session.serverStartDate.toTimeDateString()
        build.text = Session.managerVersionBuild.get()

        val license = Session.license.get()
        updateLicenseInfo(license)

        // Labels are updated through runLater so they change on the JavaFX application thread
        // whatever thread runs the callback; size.first is a percentage shown with two decimals,
        // e.g. 12.345 becomes "12.35 %", and size.second is shortened by toSize with "B" appended.
        service.pullDatabaseSize { _, size ->
            Platform.runLater {
                volumeUsage.text = "%.2f %%".format(size.first)
                dataSize.text = "${size.second.toSize()}B"
            }
        }
    }

    fun updateLicenseInfo(license: License) {
        // Zero or a negative count means "unlimited"; a positive count gets locale grouping, e.g.
        // 1500 shows as "1,500" in an English locale.
        licenseMaxAgents.text = if (license.numberOfAgents > 0) NumberFormat.getIntegerInstance().format(license.numberOfAgents) else "unlimited"
        // A license with no end date shows "never".
        licenseValidity.text = license.validTo?.string() ?: "never"
        licenseHolder.text = license.registeredTo
        licenseId.text = license.id
    }

    @FXML
    fun showOptions(ev: MouseEvent) {
        // The handler must be attached to a StackPane in the FXML, or this cast throws.
        val source = ev.source as StackPane
        Platform.runLater {
            // Hiding first lets a repeated click reopen the popup anchored to the clicked pane.
            settingsPopup.hide()
            settingsPopup.show(source, PopupMenu.HPosition.LEFT)
        }
    }
}
