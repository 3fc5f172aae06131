/*
 * Displays a dialog for one grid cell's time and duration ranges. initialize starts a busy
 * indicator, and setBody clears it when it adds content; callers then call show. getCalls opens an
 * entry-point view in the perspective and loads calls for the same application, agents and ranges.
 */
package com.gardedor.ws.ui.inspector.grid

import com.gardedor.ws.service
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.ApplicationInstance
import com.gardedor.ws.types.DurationRange
import com.gardedor.ws.types.TimeRange
import com.gardedor.ws.ui.Perspective
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.calls.UiEntryPoints
import com.gardedor.ws.ui.common.BusyView
import com.jfoenix.controls.JFXDialog
import com.jfoenix.controls.JFXDialogLayout
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

class CellDetailsView(

        private val rootPane: StackPane,
        private val rootView: Perspective,

        private val application: Application,

        private val agents: Set<ApplicationInstance.Id>?,

        private val timeRange: TimeRange,
        private val durationRange: DurationRange

) : View("grid/CellDetails") {

    override val root: Parent by fxml()

    @FXML
    private lateinit var dialog: JFXDialog

    @FXML
    private lateinit var layout: JFXDialogLayout

    @FXML
    private lateinit var uiTitle: Label

    @FXML
    private lateinit var uiBodyPane: StackPane
    @FXML
    private lateinit var uiBody: VBox

    @FXML
    private lateinit var acceptButton: Button

    private val busy = BusyView()

    override fun initialize() {
        // The dialog width follows 70% of the root pane, so a 1000 px pane gives 700 px.
        layout.prefWidthProperty().bind(rootPane.widthProperty().multiply(0.7))
        // The busy indicator covers the body until setBody supplies content.
        busy.startBusy(uiBodyPane, uiBody)

        acceptButton.setOnAction { dialog.close() }
    }

    fun setTitle(title: String) {
        uiTitle.text = title
    }

    fun setBody(body: Parent) {
        // This clears the busy indicator started in initialize; each call appends another child to
        // uiBody.
        busy.disable(uiBodyPane)
        VBox.setVgrow(body, Priority.ALWAYS)
        uiBody.children.add(body)
    }

    fun show() {
        // This runs on the JavaFX application thread, so show can be called from other threads.
        Platform.runLater {
            dialog.show(rootPane)
        }
    }

    @FXML
    fun getCalls() {
        // The loader receives each requested time range from UiEntryPoints and fetches entry
        // points filtered by this cell's agents and duration range.
        val uiRC = UiEntryPoints(application, rootView, timeRange) { trange, onResults ->
            service.pullEntryPoints(application, agents, trange, durationRange, null, false, CellDetailsViewGetCallsUiRCClosure1x1(onResults))
        }

        rootView.pushView(uiRC, "Entry Points")

        // This triggers the first load after the view is pushed.
        uiRC.moreResults()
    }

}
