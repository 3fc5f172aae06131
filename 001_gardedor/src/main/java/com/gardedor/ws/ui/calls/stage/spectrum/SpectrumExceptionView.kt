/*
 * Shows a dialog with the exceptions recorded for one method, titled with the method text it is
 * given. initialize fills the title and the trace area and ties the dialog size to the host pane.
 * show then opens the dialog on that same pane.
 */
package com.gardedor.ws.ui.calls.stage.spectrum

import com.gardedor.ws.ui.View
import com.jfoenix.controls.JFXDialog
import com.jfoenix.controls.JFXDialogLayout
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextArea
import javafx.scene.layout.StackPane

class SpectrumExceptionView(private val rootStackPane: StackPane,
                            private val t: String,
                            private val exceptions: List<SpectrumCellViewModel.Exception>): View("calls/SpectrumException") {

    @FXML
    private lateinit var dialog: JFXDialog

    @FXML
    private lateinit var layout: JFXDialogLayout

    @FXML
    private lateinit var closeButton: Button

    @FXML
    private lateinit var method: Label

    @FXML
    private lateinit var excTrace: TextArea

    override val root: Parent by fxml()

    override fun initialize(){
        method.text = t
        // toSet drops equal exceptions and keeps them in first-seen order. Three exceptions with
        // two equal produce two blocks joined by one hash rule.
        excTrace.text = exceptions.toSet().joinToString("\n\n################################################\n\n", transform = SpectrumExceptionViewInitializeClosure)
        // The layout stays at 70% of the pane's width and 80% of its height as the window resizes.
        layout.prefWidthProperty().bind(rootStackPane.widthProperty().multiply(0.7))
        layout.prefHeightProperty().bind(rootStackPane.heightProperty().multiply(0.8))
        closeButton.setOnAction {
            dialog.close()
        }
    }

    fun show(){
        // runLater puts the show onto the JavaFX application thread, and onShown runs right after
        // dialog.show in that same task.
        Platform.runLater {
            dialog.show(rootStackPane)
            onShown()
        }
    }
}
