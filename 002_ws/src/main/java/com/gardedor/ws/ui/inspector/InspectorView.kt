/*
 * Inspector perspective that swaps between a search form and pushed analysis views inside
 * uiViewBox. The form picks an application and a time range, and searching builds a UiOverview
 * that is pushed and then investigated. The shared inspectorKVMetrics set is fed from the metrics
 * tree and shown in a dialog. A listener keeps the "KV METRICS" label count in step with that set.
 */
package com.gardedor.ws.ui.inspector

import com.gardedor.ws.model.Application
import com.gardedor.ws.model.availableApplications
import com.gardedor.ws.service.databaseRangeTime
import com.gardedor.ws.ui.Perspective
import com.gardedor.ws.ui.common.UiMetricsTree
import com.gardedor.ws.ui.components.TimeRangeField
import com.gardedor.ws.ui.inspector.UiKVMetrics.KVMetric
import com.jfoenix.controls.JFXComboBox
import javafx.application.Platform
import javafx.collections.SetChangeListener
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

class InspectorView : Perspective(location = "inspector/Inspector") {

    @FXML lateinit var rootPane: StackPane
    @FXML private lateinit var timeHolder: HBox
    @FXML private lateinit var agentsPattern: JFXComboBox<Application>
    @FXML private lateinit var searchButton: Button
    @FXML private lateinit var uiViewBox: VBox
    @FXML private lateinit var uiSearchForm: VBox
    @FXML private lateinit var kvmetrics: Label
    @FXML override lateinit var uiBreadcrumbs: HBox

    /**
     * Created on first access in initialize; choices are limited to the range reported by
     * databaseRangeTime.
     */
    private val timeRangeField : TimeRangeField by lazy {
        TimeRangeField().apply {
            limitTimeRange(databaseRangeTime)
        }
    }

    /**
     * Each metric picked in the tree is added to the shared set, which fires the label listener
     * registered in initialize.
     */
    private val availableMetrics: UiMetricsTree by lazy {
        UiMetricsTree(rootPane) {
            inspectorKVMetrics += KVMetric(it)
            false
        }
    }

    override val root: Parent by fxml()

    override fun initialize() {
        timeHolder.children += timeRangeField.root
        HBox.setHgrow(timeRangeField.root, Priority.ALWAYS)
        // Search stays disabled while no application is selected; an empty application list leaves
        // it disabled.
        searchButton.disableProperty().bind(agentsPattern.selectionModel.selectedItemProperty().isNull)
        showMainView()
        searchButton.setOnAction {
            val app = agentsPattern.selectionModel.selectedItem
            val trange = timeRangeField.timeRange
            val result = UiOverview(app, trange, this)
            // Deferred so the view push and the investigation run after the current click handler
            // returns.
            Platform.runLater {
                pushView(result, "Analysis")
                result.investigate()
            }
        }
        setKVText()
        // Registered after the first setKVText so later adds and removes keep the count current.
        inspectorKVMetrics.addListener(SetChangeListener { setKVText() })
    }

    override fun onShown() {
        // Applications are only reloaded while the search form is shown, leaving a pushed analysis
        // view untouched.
        if (uiViewBox.children.contains(uiSearchForm)) refreshApplications()
    }

    /**
     * Replaces whatever is shown, so uiViewBox holds exactly one view, stretched to fill the
     * height.
     */
    override fun setView(view: Parent) {
        uiViewBox.children.clear()
        VBox.setVgrow(view, Priority.ALWAYS)
        uiViewBox.children += view
    }

    override fun showMainView() {
        refreshApplications()
        uiViewBox.children.clear()
        uiViewBox.children += uiSearchForm
    }

    private fun refreshApplications() {
        with(agentsPattern) {
            items.clear()
            items.addAll(availableApplications)
            // Selecting the first entry enables the search button whenever at least one
            // application exists.
            selectionModel.selectFirst()
        }
    }

    private fun setKVText() {
        kvmetrics.text = "${inspectorKVMetrics.size} KV METRICS"
    }

    @FXML fun displayKVMetrics(ev: MouseEvent) {
        val kvm = UiKVMetrics(rootPane)
        kvm.show(inspectorKVMetrics)
    }

    @FXML fun displayAvailableKVMetrics(ev: MouseEvent) {
        availableMetrics.show()
    }
}
