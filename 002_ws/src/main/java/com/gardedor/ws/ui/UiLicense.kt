/*
 * Shows how license agent slots are split across applications and lets the user edit and save that
 * split. On the first show it fetches the license and stored mapping from the service under a busy
 * overlay, copies the mapping into the shared managerStoredMapping and rebuilds the rows on the FX
 * thread. Later shows only rebuild the rows. Rows live in mapping, are shown through a
 * search-filtered list, and are edited in place by the cells. saveLicense checks the slot total
 * against the license, then asks for confirmation before uploading.
 */
package com.gardedor.ws.ui

import com.gardedor.ws.Session
import com.gardedor.ws.extensions.string
import com.gardedor.ws.model.APPLICATIONS
import com.gardedor.ws.model.Application
import com.gardedor.ws.service
import com.gardedor.ws.ui.common.BusyView
import com.gardedor.ws.ui.common.EmptyPane
import com.gardedor.ws.ui.common.UiAlert
import com.gardedor.ws.ui.common.showError
import com.gardedor.ws.ui.components.FeedbackButton
import com.gardedor.ws.ui.components.SearchField
import java.text.NumberFormat
import java.util.concurrent.ConcurrentHashMap
import javafx.application.Platform
import javafx.beans.property.SimpleIntegerProperty
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.collections.transformation.FilteredList
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

/**
 * Application-to-slots map from the last service fetch, kept at top level so it outlives any one
 * view; it is written inside the service callback, which posts its UI work through
 * Platform.runLater.
 */
internal val managerStoredMapping = ConcurrentHashMap<Application, Int>()

class UiLicense : View("License") {

    data class LicenseMapping(val app: Application, var slots: Int)

    @FXML
    private lateinit var rootPane: StackPane
    @FXML
    private lateinit var rootVBox: VBox

    @FXML
    private lateinit var mappingList: ListView<LicenseMapping>

    @FXML
    lateinit var availableSlots: Label

    @FXML
    lateinit var validDate: Label

    @FXML
    private lateinit var uiSearchBox: HBox

    private var initialized = false

    private val maxAgents = SimpleIntegerProperty(1)

    private val busyPane = BusyView()

    val mapping: ObservableList<LicenseMapping> = FXCollections.observableArrayList()

    override val root: Parent by fxml()

    override fun initialize() {
        mappingList.placeholder = EmptyPane("NO APPLICATIONS").root

        // The predicate that always returns true shows every row until the user types a search.
        val filteredList = FilteredList<LicenseMapping>(mapping) { true }
        val searchBar = SearchField("Type to Filter Applications", { text ->
            filteredList.setPredicate {
                // Matching ignores case, and empty or null text brings back all rows.
                text.isNullOrEmpty() || it.app.name.contains(text, true)
            }
        })
        uiSearchBox.children.add(searchBar.root)

        mappingList.items = filteredList
        // The list keeps no selection
        mappingList.selectionModel.selectedItemProperty().addListener { o, p, n -> Platform.runLater { mappingList.selectionModel.clearSelection() } }
        setupMappingList()
    }

    private fun setupMappingList() {
        mappingList.isFocusTraversable = true
        mappingList.setCellFactory {
            UiLicenseSetupMappingListClosure1x1(this)
        }
    }

    override fun onShown() {
        // Only the first show fetches from the service; later shows rebuild rows from the data
        // already held.
        if (!initialized) {
            initialized = true
            busyPane.startBusy(rootPane, rootVBox)
            service.getLicenseMapping { _, ll ->
                if (ll != null) {
                    val ml = ll.second
                    // The license is stored in Session before reloadMappings runs, because
                    // reloadMappings reads it with !!.
                    Session.license.set(ll.first)
                    for ((k, v) in ml)
                        managerStoredMapping[k] = v
                    Platform.runLater {
                        maxAgents.set(ll.first.numberOfAgents)
                    }
                }
                Platform.runLater {
                    reloadMappings()
                    busyPane.disable(rootPane)
                }
            }
        } else
            Platform.runLater { reloadMappings() }
    }

    // Rebuilds all rows: one per stored assignment, plus a zero-slot row for every application
    // without one, sorted by name. For example, stored {Alpha:3} with applications Alpha and Beta
    // gives Alpha=3 and Beta=0.
    private fun reloadMappings() {
        mapping.clear()
        val license = Session.license.get()!!
        validDate.text = license.validTo?.string() ?: "never"
        // A count of zero or less is shown as "unlimited".
        availableSlots.text = if (license.numberOfAgents > 0) NumberFormat.getIntegerInstance().format(license.numberOfAgents) else "unlimited"
        for ((k, v) in managerStoredMapping)
            mapping.add(LicenseMapping(k, v))
        val destination = APPLICATIONS.filterNot { managerStoredMapping.containsKey(it.value) }
        for ((_, app) in destination)
            mapping.add(LicenseMapping(app, 0))
        mapping.sortBy { it.app.name }
    }

    @FXML
    fun saveLicense() {
        val mn = Session.license.get()!!.numberOfAgents
        val sum = mapping.sumBy { it.slots }
        if (sum > mn) {
            showError(rootPane, "License Mapping", "Too many assigned agents. You can assign the license up to $mn agents only.")
            return
        }
        val confirm = UiAlert(rootPane, "License Mapping", "Please note, this operation will update your license mapping and make all the affected agents load/unload their profiles, if applicable.", UiAlert.Type.Confirmation, "Cancel")
        val confirmAction = UiLicenseSaveLicenseConfirmButtonClosure(confirm)
        val confirmButton = FeedbackButton("Save") { confirmAction() }
        confirm.addActionWithFeedback(confirmButton)
        confirmButton.setOnPressed(UiLicenseSaveLicenseClosure2(this, confirmButton))
        confirm.show()
    }

}
