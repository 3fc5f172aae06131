/*
 * Lets the user spread a license's agent slots across applications. On first show it fetches the
 * license and the stored per-application counts from the service behind a busy overlay, copies
 * them into Session.license and managerStoredMapping, and then rebuilds the observable mapping
 * list; later shows only rebuild it. The list feeds a filtered list that sits behind a search
 * field and a custom cell factory. Saving checks the slot total against the license, asks for
 * confirmation and uploads only the entries with slots.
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
import javafx.application.Platform
import javafx.beans.property.SimpleIntegerProperty
import javafx.collections.FXCollections
import javafx.collections.transformation.FilteredList
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

class UiLicense : View("License") {
    @FXML
    private lateinit var rootPane: StackPane
    @FXML
    private lateinit var rootVBox: VBox
    @FXML
    private lateinit var mappingList: ListView<LicenseMapping>

    @FXML lateinit var availableSlots: Label
    @FXML lateinit var validDate: Label

    @FXML private lateinit var uiSearchBox: HBox

    /**
     * Ensures the service fetch runs only on the first onShown call for this view instance.
     */
    private var initialized = false
    private val maxAgents = SimpleIntegerProperty(1)

    private val busyPane = BusyView()

    internal val mapping = FXCollections.observableArrayList<LicenseMapping>()

    override val root: Parent by fxml()

    override fun onShown() {
        if(!initialized) {
            initialized = true

            busyPane.startBusy(rootPane, rootVBox)
            // The property update, the reload and the overlay removal are posted with
            // Platform.runLater so they run on the JavaFX thread.
            service.getLicenseMapping { result, mapping ->
                if(mapping != null) {
                    Session.license.set(mapping.first)
                    mapping.second.forEach { managerStoredMapping[it.key] = it.value }
                    Platform.runLater { maxAgents.set(mapping.first.numberOfAgents) }
                }
                // Runs even when no mapping came back, so the view still reloads from whatever
                // Session.license already holds and the overlay is always removed.
                Platform.runLater {
                    reloadMappings()
                    busyPane.disable(rootPane)
                }
            }
        } else
            Platform.runLater { reloadMappings() }
    }

    override fun initialize() {
        mappingList.placeholder = EmptyPane("NO APPLICATIONS").root

        // Starts with a predicate that keeps every item; the search field's closure receives this
        // list to narrow it.
        val searchResult = FilteredList(mapping) {true}
        val searchBar = SearchField("Type to Filter Applications", UiLicenseInitializeSearchBarClosure(searchResult))
        uiSearchBox.children += searchBar.root
        mappingList.items = searchResult
        // Clears any selection right after it happens, so the list never keeps a selected row.
        mappingList.selectionModel.selectedItemProperty().addListener { _, _, _ ->
            Platform.runLater { mappingList.selectionModel.clearSelection() }
        }

        setupMappingList()
    }

    private fun setupMappingList() {
        mappingList.isFocusTraversable = true
        mappingList.setCellFactory { UiLicenseSetupMappingListClosure1x1(this) }
    }

    private fun reloadMappings() {
        mapping.clear()
        val license = Session.license.get()
        validDate.text = license.validTo?.string() ?: "never"
        // A value of zero or less shows "unlimited"; 1500 is shown as "1,500" in an English
        // locale.
        availableSlots.text = if(license.numberOfAgents > 0) NumberFormat.getIntegerInstance().format(license.numberOfAgents) else "unlimited"
        managerStoredMapping.forEach { mapping += LicenseMapping(it.key, it.value) }
        // Applications with no stored entry are added with 0 slots, so every application in
        // APPLICATIONS appears once.
        APPLICATIONS.filterNot { managerStoredMapping.containsKey(it.value) }.forEach { mapping += LicenseMapping(it.value, 0) }
        if(mapping.size > 1) mapping.sortWith(UiLicenseReloadMappingsInlinedSortByClosure())
    }

    @FXML
    fun saveLicense() {
        val max = Session.license.get().numberOfAgents
        // With a license of 10 agents and slots of 6 and 5, the sum 11 exceeds 10, so the error is
        // shown and nothing is uploaded.
        if(mapping.sumBy { it.slots } > max) {
            showError(rootPane, "License Mapping", "Too many assigned agents. You can assign the license up to $max agents only.")
            return
        }

        val confirm = UiAlert(rootPane, "License Mapping",
            "Please note, this operation will update your license mapping and make all the affected agents load/unload their profiles, if applicable.",
            UiAlert.Type.Confirmation, "Cancel")

        val feedback = FeedbackButton("Save", statusCallback = UiLicenseSaveLicenseConfirmButtonClosure(confirm))
        confirm.addActionWithFeedback(feedback)

        feedback.setOnPressed {
            // Zero-slot rows are dropped, so rows A:3 and B:0 upload as the single entry A:3.
            val map = mapping.filter { it.slots > 0 }.associate { it.app to it.slots }
            service.uploadLicenseMapping(map, callback = UiLicenseSaveLicenseClosure2x1(feedback, map, this))
        }

        confirm.show()
    }
    data class LicenseMapping(val app: Application, var slots: Int)
}
