/*
 * Builds a dialog that lists a set of calls, one entry per distinct parameter text. initialize
 * sets the heading label and sizes the layout relative to the host stack pane. It then renders
 * each group through renderParams, in descending order of total duration. show later opens the
 * dialog over that same stack pane on the UI thread.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.extensions.toElapsedTime
import com.gardedor.ws.model.Call
import com.gardedor.ws.ui.View
import com.jfoenix.controls.JFXDialog
import com.jfoenix.controls.JFXDialogLayout
import java.text.NumberFormat
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.geometry.Pos
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextArea
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

class UiParameters(
    private val rootStackPane: StackPane,
    private val t: String,
    private val invocations: List<Call>
) : View("calls/Parameters") {
    @FXML
    private lateinit var dialog: JFXDialog

    @FXML
    private lateinit var layout: JFXDialogLayout

    @FXML
    private lateinit var closeButton: Button

    @FXML
    private lateinit var method: Label

    @FXML
    private lateinit var uiParams: VBox

    override val root: Parent by fxml()

    /**
     * One group of calls with identical parameter text. For example, two calls with parameters
     * {id=5} lasting 30 and 20 give params "id\n5\n\n", totalDuration 50 and count 2.
     */
    private data class Param(val params: String, val totalDuration: Long, val count: Int)

    override fun initialize() {
        method.text = t

        // The bindings keep the layout at 70% of the stack pane's width and 80% of its height as
        // the pane resizes, so a 1000-pixel-wide pane gives 700.
        layout.prefWidthProperty().bind(rootStackPane.widthProperty().multiply(0.7))
        layout.prefHeightProperty().bind(rootStackPane.heightProperty().multiply(0.8))

        // Group invocations by their rendered parameter text, then show the groups by total duration
        invocations.groupBy { inv ->
            inv.parametersMap
                .map { "${it.key}\n${it.value}" }
                .fold(StringBuffer()) { s, ut -> s.append(ut).append("\n\n") }.toString()
        }
            .map { Param(it.key, it.value.sumOf { call -> call.duration }, it.value.size) }
            .sortedByDescending { it.totalDuration }
            .forEach { renderParams(it) }

        closeButton.setOnAction {
            dialog.close()
        }
    }

    /**
     * Appends the group below any earlier ones, so the sorted call order in initialize sets the
     * display order; the read-only text area wraps long values.
     */
    private fun renderParams(param: Param) {
        val params = TextArea()
        params.minHeight = 200.0
        params.styleClass.add("entry-form-textarea")
        params.isEditable = false
        params.isWrapText = true
        params.text = param.params

        val headerBox = HBox().apply {
            spacing = 24.0
            alignment = Pos.CENTER_LEFT

            children.addAll(VBox().apply {
                spacing = 3.0
                children.addAll(Label("DURATION").apply {
                    styleClass.add("description")
                }, Label(param.totalDuration.toElapsedTime()))
            }, VBox().apply {
                spacing = 3.0
                children.addAll(Label("COUNT").apply {
                    styleClass.add("description")
                }, Label(NumberFormat.getIntegerInstance().format(param.count)))
            })
        }

        val box = VBox().apply {
            spacing = 3.0
            minHeight = 200.0
            children.addAll(headerBox, params)
        }

        uiParams.children.add(box)
    }

    fun show() {
        // Posting to the JavaFX application thread lets show be called from any thread, and the
        // dialog is attached before onShown runs.
        Platform.runLater {
            dialog.show(rootStackPane)
            onShown()
        }
    }
}
