/*
 * Shows a dialog that lists a method's recorded calls, grouped by identical parameter text, with
 * each group's total duration and call count, largest total duration first. FXML injects the
 * dialog controls. `initialize` groups the calls, sorts the groups and passes each one to
 * `renderParams`, which appends a block to `uiParams`. `show` opens the dialog over
 * `rootStackPane` and then calls `onShown`.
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
     * One group of calls: its shared parameter text, the sum of its calls' durations, and how many
     * calls it holds.
     */
    private data class Param(val params: String, val totalDuration: Long, val count: Int)

    override fun initialize() {
        method.text = t
        // The bindings keep the dialog at 70% of the host's width and 80% of its height as it
        // resizes; a 1000px-wide host gives a 700px layout.
        layout.prefWidthProperty().bind(rootStackPane.widthProperty().multiply(0.7))
        layout.prefHeightProperty().bind(rootStackPane.heightProperty().multiply(0.8))

        // Invocations are grouped by the text of their parameters, one block per name/value pair
        val params = invocations.groupBy { inv ->
            inv.parametersMap.map { it.key + "\n" + it.value }.fold(StringBuffer()) { acc, s ->
                acc.append(s).append("\n\n")
            }.toString()
        }.map { (key, value) ->
            Param(key, value.sumOf { it.duration }, value.size)
        }

        // A call with parameters {a=1} keys as "a\n1\n\n"; calls with no parameters all share the
        // empty key. Groups totalling 500 and 120 render in that order.
        params.sortedByDescending { it.totalDuration }.forEach { renderParams(it) }

        closeButton.setOnAction { dialog.close() }
    }

    private fun renderParams(p: Param) {
        // A read-only, wrapping area so long parameter text can be read and copied.
        val params = TextArea().apply {
            minHeight = 200.0
            styleClass += "entry-form-textarea"
            isEditable = false
            isWrapText = true
            text = p.params
        }
        val box = VBox().apply {
            spacing = 3.0
            minHeight = 200.0
            children += HBox().apply {
                spacing = 24.0
                alignment = Pos.CENTER_LEFT
                children += VBox().apply {
                    spacing = 3.0
                    children += Label("DURATION").apply {
                        styleClass += "description"
                    }
                    children += Label(p.totalDuration.toElapsedTime())
                }
                children += VBox().apply {
                    spacing = 3.0
                    children += Label("COUNT").apply {
                        styleClass += "description"
                    }
                    // Formats with the default locale's digit grouping, e.g. 12345 becomes
                    // "12,345" in English.
                    children += Label(NumberFormat.getIntegerInstance().format(p.count))
                }
            }
            children += params
        }
        uiParams.children += box
    }

    fun show() {
        // `runLater` puts the dialog on the JavaFX application thread, so `show` may be called
        // from any thread; `onShown` runs only after the dialog is shown.
        Platform.runLater {
            dialog.show(rootStackPane)
            onShown()
        }
    }
}
