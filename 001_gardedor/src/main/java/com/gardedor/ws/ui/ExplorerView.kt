/*
 * Runs the Explorer search form: the user picks an application, a time range and, optionally, a
 * key/value parameter condition with a match category and a deep-search flag. The search button
 * checks the advanced fields, builds the condition and pushes a UiEntryPoints results view, then
 * asks it for results. The form and the pushed views take turns inside uiViewBox through setView
 * and showMainView. fillForm lets other code fill in the form from outside and return to it.
 */
package com.gardedor.ws.ui

import com.gardedor.ws.model.Application
import com.gardedor.ws.model.availableApplications
import com.gardedor.ws.types.ParameterCondition
import com.gardedor.ws.types.TextPattern
import com.gardedor.ws.types.TextPattern.Category
import com.gardedor.ws.ui.calls.UiEntryPoints
import com.gardedor.ws.ui.components.TextEntry
import com.gardedor.ws.ui.components.TimeRangeField
import com.jfoenix.controls.JFXComboBox
import java.time.Instant
import javafx.application.Platform
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.RadioButton
import javafx.scene.control.ToggleGroup
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

class ExplorerView : Perspective(title = "Explorer") {
    @FXML
    private lateinit var uiSearchForm: VBox

    @FXML
    private lateinit var keyEntryBox: VBox

    @FXML
    private lateinit var valueEntryBox: VBox

    @FXML
    private lateinit var advancedBox: VBox

    @FXML
    private lateinit var uiViewBox: VBox

    @FXML
    private lateinit var deepSearch: CheckBox

    @FXML
    private lateinit var timeHolder: HBox

    @FXML
    private lateinit var agentsPattern: JFXComboBox<Application>

    @FXML
    private lateinit var searchButton: Button

    @FXML
    private lateinit var ptypeBox: HBox

    @FXML
    override lateinit var uiBreadcrumbs: HBox

    @FXML
    private lateinit var advancedSearch: CheckBox

    /**
     * Holds the match category used for the value pattern; it starts as CONTAINS to match the
     * radio that initialize selects first.
     */
    private var currentPType: ObjectProperty<Category> = SimpleObjectProperty(Category.CONTAINS)

    /**
     * Built on first access, which is in initialize when its root goes into timeHolder.
     */
    private val timeRangeField: TimeRangeField by lazy(ExplorerViewTimeRangeFieldClosure2)

    private val keyEntry = TextEntry("KEY")
    private val valueEntry = TextEntry("VALUE")

    override val root: Parent by fxml()

    override fun initialize() {
        // The form opens without advanced options; the advancedSearch listener puts advancedBox
        // back at index 2 when the box is ticked.
        uiSearchForm.children.remove(advancedBox)

        showMainView()
        keyEntry.addEntryStyle("-fx-padding: 8;")
        valueEntry.addEntryStyle("-fx-padding: 8;")
        keyEntryBox.children.add(keyEntry.ui)
        valueEntryBox.children.add(0, valueEntry.ui)
        advancedSearch.selectedProperty().addListener {_, _, newValue ->
            if (newValue && !uiSearchForm.children.contains(advancedBox)) {
                keyEntry.clearError()
                valueEntry.clearError()
                // Insert the advanced options right after the first two form rows
                uiSearchForm.children.add(2, advancedBox)
            } else {
                uiSearchForm.children.remove(advancedBox)
            }
        }
        val tg = ToggleGroup()

        // One radio per Category, in enum order; the shared ToggleGroup makes them exclusive, and
        // each action stores its category in currentPType.
        val radios = Category.values().map { p ->
            RadioButton(p.display).apply {
                isSelected = p == Category.CONTAINS

                toggleGroup = tg
                setOnAction {
                    currentPType.set(p)
                }
            }
        }
        ptypeBox.children.addAll(radios)
        timeHolder.children.add(timeRangeField.root)
        HBox.setHgrow(timeRangeField.root, Priority.ALWAYS)

        // The button stays disabled while no application is selected, so a search always has an
        // application.
        searchButton.disableProperty().bind(agentsPattern.selectionModel.selectedItemProperty().isNull)

        searchButton.setOnAction {
            keyEntry.clearError()
            valueEntry.clearError()
            var validationError = false
            // Both fields are checked before returning, so a blank key and a blank value show
            // their errors together.
            if (advancedSearch.isSelected) {
                if (keyEntry.entry.isBlank()) {
                    keyEntry.displayError("Key is required.")
                    validationError = true
                }
                if (valueEntry.entry.isBlank()) {
                    valueEntry.displayError("Value is required.")
                    validationError = true
                }
                if (validationError) return@setOnAction
            }

            val timeRange = this.timeRangeField.timeRange
            val paramKey = keyEntry.entry
            val paramVal = valueEntry.entry
            val app = agentsPattern.selectionModel.selectedItem

            // A condition is built only in advanced mode with both fields non-empty; e.g. key
            // "host" typed with advanced unchecked gives params null, and the key is ignored.
            val params = if (advancedSearch.isSelected && paramKey.isNotEmpty() && paramVal.isNotEmpty()) {
                val pattern = TextPattern(currentPType.get(), paramVal)
                ParameterCondition(paramKey, pattern)
            } else {
                null
            }

            // Deep search needs a condition: ticked with params null, ds is false.
            val ds = !deepSearch.isDisabled && deepSearch.isSelected && params != null
            val uiRC1 = UiEntryPoints(app, this@ExplorerView, timeRange, ExplorerViewInitializeUiRCClosure2x1(app, params, ds))
            pushView(uiRC1, "Entry Points")
            uiRC1.moreResults()
        }
    }

    /**
     * t is an epoch-millisecond base time. Passing pk or pv ticks advancedSearch, which fires the
     * listener that shows advancedBox.
     */
    fun fillForm(application: Application, pk: String? = null, pv: String? = null, t: Long) {
        keyEntry.entry = pk
        valueEntry.entry = pv
        advancedSearch.isSelected = pk != null || pv != null
        // Deferred so the selection happens after the calls below, including showRootView, have
        // run.
        Platform.runLater {
            agentsPattern.selectionModel.select(application)
        }
        timeRangeField.baseTime = TimeRangeField.BaseTime(Instant.ofEpochMilli(t))
        showRootView()
    }

    /**
     * Only one view is shown at a time, and it is set to grow to fill the box vertically.
     */
    override fun setView(view: Parent) {
        uiViewBox.children.clear()
        VBox.setVgrow(view, Priority.ALWAYS)
        uiViewBox.children.add(view)
    }

    /**
     * Refreshes only while the search form is displayed, so the selection is not reset under a
     * pushed results view.
     */
    override fun onShown() {
        if (uiViewBox.children.contains(uiSearchForm)) refreshApplications()
    }

    override fun showMainView() {
        refreshApplications()

        uiViewBox.children.clear()
        uiViewBox.children.add(uiSearchForm)
    }

    /**
     * Any previous selection is lost; with no applications nothing is selected, and the search
     * button stays disabled.
     */
    private fun refreshApplications() {
        agentsPattern.items.clear()

        agentsPattern.items.addAll(availableApplications)
        agentsPattern.selectionModel.selectFirst()
    }
}
