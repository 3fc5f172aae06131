/*
 * Dialog that lists the exception classes recorded for one method and shows the stack trace of the
 * selected class. initialize fills the combo in sorted order and wires the selection listener. It
 * then selects the first entry so the trace area starts filled. show opens the dialog over
 * rootStackPane on the FX thread.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.ui.ViewController
import com.jfoenix.controls.JFXDialog
import com.jfoenix.controls.JFXDialogLayout
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.TextArea
import javafx.scene.layout.StackPane

class UISpectrumException(private val rootStackPane: StackPane,
                          private val t: String,
                          private val exceptions: List<UIRootCallSpectrum.ExceptionElement>): ViewController("calls/SpectrumException") {
    @FXML private lateinit var dialog: JFXDialog
    @FXML private lateinit var layout: JFXDialogLayout
    @FXML private lateinit var closeButton: Button
    @FXML private lateinit var method: Label
    @FXML private lateinit var excTrace: TextArea
    @FXML private lateinit var exceptionsCombo: ComboBox<String>

    override val root: Parent by fxml()

    override fun initialize() {
        method.text = t

        exceptionsCombo.items.addAll(exceptions.map { it.exceptionClass }.sorted())
        exceptionsCombo.selectionModel.selectedItemProperty().addListener { _, _, newValue ->
            val element = exceptions.firstOrNull { it.exceptionClass == newValue }
            excTrace.text = element?.stackTrace ?: ""
        }
        // This must come after addListener, or the initial selection would not reach excTrace.
        exceptionsCombo.selectionModel.selectFirst()

        dialog.transitionType = JFXDialog.DialogTransition.TOP
        // The dialog tracks the host pane at 70% width and 80% height, so a 1000x600 pane gives
        // 700x480.
        layout.prefWidthProperty().bind(rootStackPane.widthProperty().multiply(0.7))
        layout.prefHeightProperty().bind(rootStackPane.heightProperty().multiply(0.8))
        closeButton.setOnAction { dialog.close() }
    }

    fun show() = Platform.runLater {
        dialog.show(rootStackPane)
        onShown()
    }
}
