/*
 * Shows a dialog, loaded from the "grid/CellDetails" layout, that reports on one grid cell. The
 * dialog shows a busy indicator over its body until setBody adds the content. show opens the
 * dialog over rootPane. getCalls pushes an entry-points view onto the perspective, filtered by
 * this cell's agents, time range and duration range. Content should be set only after initialize
 * has run, because the FXML-injected fields are lateinit.
 */
package com.gardedor.ws.ui.inspector.grid

import com.gardedor.ws.model.Application
import com.gardedor.ws.model.ApplicationInstance
import com.gardedor.ws.model.EntryPoint
import com.gardedor.ws.service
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
        private val durationRange: DurationRange):
        View(location = "grid/CellDetails")
{
    @FXML private lateinit var dialog: JFXDialog
    @FXML private lateinit var layout: JFXDialogLayout
    @FXML private lateinit var uiTitle: Label
    @FXML private lateinit var uiBodyPane: StackPane
    @FXML private lateinit var uiBody: VBox
    @FXML private lateinit var acceptButton: Button

    private val busy: BusyView = BusyView()

    override val root: Parent by fxml()

    override fun initialize() {
        // The dialog width follows the root pane at 70%, so a 1000 px pane gives a 700 px dialog.
        layout.prefWidthProperty().bind(rootPane.widthProperty().multiply(.7))
        busy.startBusy(uiBodyPane, uiBody)
        acceptButton.setOnAction { dialog.close() }
    }

    fun setTitle(title: String) {
        uiTitle.text = title
    }

    fun setBody(body: Parent) {
        // Turns off the busy indicator before the body is added.
        busy.disable(uiBodyPane)
        VBox.setVgrow(body, Priority.ALWAYS)
        uiBody.children.add(body)
    }

    fun show() {
        // Shows the dialog later on the JavaFX application thread, so this can be called from
        // another thread.
        Platform.runLater {
            dialog.show(rootPane)
        }
    }

    @FXML fun getCalls() {
        // UiEntryPoints passes in the time range it wants and a callback; agents and durationRange
        // stay fixed from this cell.
        val uiRC1 = UiEntryPoints(application, rootView, this.timeRange) { trange, onResults: (List<EntryPoint>) -> Unit ->
            service.pullEntryPoints(application, agents, trange, durationRange) { _, list: List<EntryPoint> ->
                onResults(list)
            }
        }

        rootView.pushView(uiRC1, "Entry Points")
        // Starts the first fetch after the view is on screen.
        uiRC1.moreResults()
    }
}
