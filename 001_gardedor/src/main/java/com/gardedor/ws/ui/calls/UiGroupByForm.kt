/*
 * Lets the user edit the regular expression that groups entry points under a fixed key, starting
 * from the current value. Accept rejects empty or non-compiling text with an error on the entry
 * field; otherwise it closes the dialog and passes the compiled Regex to onAction. Cancel just
 * closes the dialog.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.components.TextEntry
import com.jfoenix.controls.JFXDialog
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

class UiGroupByForm(private val rootPane: StackPane, private val pKey: String, private val pValue: String, private val onAction: (Regex) -> Unit) : View("calls/GroupByForm") {

    @FXML private lateinit var dialog: JFXDialog
    @FXML private lateinit var acceptButton: Button
    @FXML private lateinit var cancelButton: Button
    @FXML private lateinit var key: Label
    @FXML private lateinit var uiValueBox: VBox

    private val uiPattern = TextEntry(
        label = "VALUE PATTERN",
        help = "Specify a regular expression pattern, the entry points should be grouped by. Use \\ (backslash) to escape characters."
    )

    override val root: Parent by fxml()

    override fun initialize() {
        uiValueBox.children.add(uiPattern.ui)
        uiPattern.setEntry(pValue)
        key.text = pKey

        cancelButton.setOnAction { dialog.close() }

        acceptButton.setOnAction {
            // Clearing first stops an error from an earlier attempt from lingering while the new
            // text is checked.
            uiPattern.clearError()
            val pattern = uiPattern.getEntry()

            if(pattern.isEmpty()) uiPattern.displayError("Value is required")
            else {
                // an invalid pattern is reported on the entry and keeps the dialog open
                val regex: Regex = try {
                    Regex(pattern)
                } catch(error: Throwable) {
                    uiPattern.displayError(error.localizedMessage)
                    return@setOnAction
                }

                // The dialog is dismissed before onAction runs.
                dialog.close()
                onAction(regex)
            }
        }
    }

    /**
     * The dialog is shown over rootPane.
     */
    fun show() = dialog.show(rootPane)

}
