/*
 * Shows a dialog of the distinct stack traces for one exception symbol in a time range, fetched
 * page by page from the service. show() starts the first download and opens the dialog. Each
 * callback posts to the FX thread, adds traces to a set, rewrites the text area and updates the
 * count in the title. moreResults() requests the next page, which starts just after thruTime.
 */
package com.gardedor.ws.ui.inspector.exceptions

import com.gardedor.ws.model.Application
import com.gardedor.ws.model.Symbol
import com.gardedor.ws.service
import com.gardedor.ws.types.TimeRange
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.BusyView
import com.jfoenix.controls.JFXDialog
import com.jfoenix.controls.JFXDialogLayout
import javafx.application.Platform
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleIntegerProperty
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextArea
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

class ExceptionStackTraceView(
    private val rootStackPane: StackPane,
    private val app: Application,
    private val timeRange: TimeRange,
    private val exception: Symbol

    ) : View("inspector/ExceptionStackTrace") {

    @FXML private lateinit var rootPane: StackPane
    @FXML private lateinit var rootVBoxPane: VBox
    @FXML private lateinit var dialog: JFXDialog
    @FXML private lateinit var layout: JFXDialogLayout
    @FXML private lateinit var closeButton: Button
    @FXML private lateinit var uiExceptionClass: Label
    @FXML private lateinit var uiTitle: Label
    @FXML private lateinit var uiMore: Label

    @FXML private lateinit var excTrace: TextArea

    private val busy = BusyView()

    private val stackTracesCount = SimpleIntegerProperty(0)

    /**
     * Kept as a set, so a trace returned in more than one page is shown and counted once.
     */
    private val traces = mutableSetOf<String>()

    // Timestamp up to which stack traces have been fetched; the next page starts right after it
    private var thruTime: Long = 0

    override val root: Parent by fxml()

    override fun initialize() {
        uiExceptionClass.text = exception.name

        // The busy overlay stays until the download callback disables it.
        busy.startBusy(rootPane, rootVBoxPane)

        // The dialog tracks 80% of the host pane's size.
        layout.prefWidthProperty().bind(rootStackPane.widthProperty().multiply(0.8))
        layout.prefHeightProperty().bind(rootStackPane.heightProperty().multiply(0.8))

        uiTitle.textProperty().bind(Bindings.createStringBinding({"UNIQUE EXCEPTIONS' STACK TRACES (${stackTracesCount.get()})"}, stackTracesCount))

        closeButton.setOnAction {
            dialog.close()
        }
    }

    private fun downloadStackTraces(timeRange: TimeRange) {
        service.getExceptionStackTraces(app, exception.id, timeRange) { responseResult, response ->
            Platform.runLater {
                thruTime = response.first
                // More is disabled when thruTime is 0 or has reached the range end; with a range
                // ending at 1000, a thruTime of 1000 disables it.
                uiMore.isDisable = thruTime == 0L || timeRange.to <= thruTime

                traces.addAll(response.second)
                excTrace.text = traces.joinToString("\n\n################################################\n\n")
                stackTracesCount.set(traces.size)

                busy.disable(rootPane)
            }
        }
    }

    fun show() {
        Platform.runLater {
            downloadStackTraces(timeRange)
            dialog.show(rootStackPane)
            onShown()
        }
    }

    @FXML fun moreResults() {
        busy.startBusy(rootPane, rootVBoxPane)
        // Starting at thruTime + 1 keeps the last fetched timestamp from being requested again,
        // and the end stays the original range end.
        downloadStackTraces(TimeRange(thruTime + 1, timeRange.to))
    }

}
