/*
 * Builds a search form for the entry points of a chosen application, optionally narrowed by a
 * key/value parameter condition, and swaps views in and out of one container. initialize wires the
 * form: the advanced fields stay hidden until their checkbox is checked, the radio buttons set the
 * text-matching category, and the search button validates the input and then pushes a
 * UiEntryPoints view that fetches data through service.pullEntryPoints. showMainView and setView
 * each clear uiViewBox before adding one child, so only one view shows at a time. fillForm presets
 * the form from outside.
 */
package com.gardedor.ws.ui

import com.gardedor.ws.model.Application
import com.gardedor.ws.model.availableApplications
import com.gardedor.ws.service
import com.gardedor.ws.service.databaseRangeTime
import com.gardedor.ws.types.DurationRange
import com.gardedor.ws.types.ParameterCondition
import com.gardedor.ws.types.TextPattern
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

class ExplorerView : Perspective(location = "Explorer") {

    @FXML private lateinit var uiSearchForm: VBox
    @FXML private lateinit var ptypeBox: HBox
    @FXML private lateinit var keyEntryBox: VBox
    @FXML private lateinit var valueEntryBox: VBox
    @FXML private lateinit var agentsPattern: JFXComboBox<Application>
    @FXML private lateinit var timeHolder: HBox
    @FXML private lateinit var advancedSearch: CheckBox
    @FXML private lateinit var deepSearch: CheckBox
    @FXML private lateinit var advancedBox: VBox
    @FXML private lateinit var searchButton: Button

    @FXML private lateinit var uiViewBox: VBox
    @FXML override lateinit var uiBreadcrumbs: HBox

    /**
     * Holds the category picked by the radio buttons; it starts as CONTAINS to match the radio
     * that initialize preselects.
     */
    private var currentPType: ObjectProperty<TextPattern.Category> = SimpleObjectProperty(TextPattern.Category.CONTAINS)

    /**
     * Created on first access, which is when the database time limit is applied to the field.
     */
    private val timeRangeField by lazy {
        TimeRangeField(false).apply {
            limitTimeRange(databaseRangeTime)
        }
    }

    private val keyEntry = TextEntry("KEY")
    private val valueEntry = TextEntry("VALUE")
    override val root by fxml<Parent>()

    override fun initialize() {
        // The advanced box starts out detached; the checkbox listener below puts it back or
        // removes it again.
        uiSearchForm.children.remove(advancedBox)
        showMainView()
        keyEntry.addEntryStyle("-fx-padding: 8;")
        valueEntry.addEntryStyle("-fx-padding: 8;")
        keyEntryBox.children.add(keyEntry.ui)
        valueEntryBox.children.add(0, valueEntry.ui)

        advancedSearch.selectedProperty().addListener { _, _, v ->
            if (v && !uiSearchForm.children.contains(advancedBox)) {
                keyEntry.clearError()
                valueEntry.clearError()
                // the advanced box goes back to its place in the search form
                uiSearchForm.children.add(2, advancedBox)
            } else {
                uiSearchForm.children.remove(advancedBox)
            }
        }

        val tg = ToggleGroup()
        val radios = TextPattern.Category.values().map { p ->
            RadioButton(p.display).also {
                it.isSelected = p == TextPattern.Category.CONTAINS
                it.toggleGroup = tg
                it.setOnAction { currentPType.set(p) }
            }
        }
        ptypeBox.children.addAll(radios)
        timeHolder.children.add(timeRangeField.root)
        HBox.setHgrow(timeRangeField.root, Priority.ALWAYS)
        // Search stays disabled while no application is selected, for example when the application
        // list is empty.
        searchButton.disableProperty().bind(agentsPattern.selectionModel.selectedItemProperty().isNull)
        searchButton.setOnAction {
            keyEntry.clearError()
            valueEntry.clearError()
            if (advancedSearch.isSelected) {
                var hasError = false
                // Both fields are checked before returning, so both errors can show at once.
                if (keyEntry.entry.isBlank()) {
                    keyEntry.displayError("Key is required.")
                    hasError = true
                }
                if (valueEntry.entry.isBlank()) {
                    valueEntry.displayError("Value is required.")
                    hasError = true
                }
                if (hasError) return@setOnAction
            }
            val timeRange = timeRangeField.timeRange
            val paramKey = keyEntry.entry
            val paramVal = valueEntry.entry
            val app = agentsPattern.selectionModel.selectedItem
            // With advanced search off, params is null whatever the entries hold; with it on,
            // blank entries were already rejected above.
            val params = if (advancedSearch.isSelected && !paramKey.isEmpty() && !paramVal.isEmpty()) {
                ParameterCondition(paramKey, TextPattern(currentPType.get(), paramVal))
            } else {
                null
            }
            // Deep search runs only with a parameter condition and an enabled, selected checkbox.
            val doDeepSearch = !deepSearch.isDisabled && deepSearch.isSelected && params != null
            // UiEntryPoints gets this fetch lambda, which captures app and params; each call
            // passes its own time range, and the service's first callback argument is dropped.
            UiEntryPoints(app, this, timeRange) { trange, onResults ->
                service.pullEntryPoints(app, null, trange, DurationRange.UNBOUNDED, params, doDeepSearch) { _, r -> onResults(r) }
            }.let {
                pushView(it, "Entry Points")
                // Asks for results right after the view is pushed, so the first batch loads at
                // once.
                it.moreResults()
            }
        }
    }

    override fun showMainView() {
        refreshApplications()
        uiViewBox.children.clear()
        uiViewBox.children.add(uiSearchForm)
    }

    override fun setView(view: Parent) {
        uiViewBox.children.clear()
        // Lets the shown view take all the vertical space of the container.
        VBox.setVgrow(view, Priority.ALWAYS)
        uiViewBox.children.add(view)
    }

    override fun onShown() {
        // Reloads only while the search form is showing, because a reload resets the selection to
        // the first application.
        if (uiViewBox.children.contains(uiSearchForm)) {
            refreshApplications()
        }
    }

    private fun refreshApplications() {
        agentsPattern.items.clear()
        agentsPattern.items.addAll(availableApplications)
        // On an empty list nothing is selected, so the search button stays disabled.
        agentsPattern.selectionModel.selectFirst()
    }

    fun fillForm(application: Application, pk: String? = null, pv: String? = null, t: Long) {
        keyEntry.setEntry(pk)
        valueEntry.setEntry(pv)
        // Checking the box triggers the listener, which shows the advanced fields holding pk and
        // pv.
        advancedSearch.isSelected = pk != null || pv != null
        // Runs on a later pulse, after the calls below, showRootView included, have finished.
        Platform.runLater {
            agentsPattern.selectionModel.select(application)
        }
        // t is read as epoch milliseconds and becomes the base time of the range field.
        timeRangeField.setBaseTime(TimeRangeField.BaseTime(Instant.ofEpochMilli(t)))
        showRootView()
    }
}
