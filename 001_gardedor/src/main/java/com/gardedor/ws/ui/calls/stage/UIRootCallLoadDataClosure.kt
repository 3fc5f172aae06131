/*
 * Receives the result of loading root call data. On the JavaFX application thread it shows either
 * the tree or an error dialog on rootPane, and then lays out the columns.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.ui.common.showError

import javafx.application.Platform

internal class UIRootCallLoadDataClosure(private val rootCall: UIRootCall) : (Boolean) -> Unit {
    override fun invoke(loaded: Boolean) {
        Platform.runLater {
            if (loaded) {
                rootCall.displayTree()
            } else {
                showError(
                    rootCall.rootPane,
                    "Root Call details",
                    "Some error occurred. See logs for details."
                )
            }

            // Queued as a second runLater, so column layout runs only after the display or error
            // step has finished.
            Platform.runLater {
                rootCall.setupColumnsLayout()
            }
        }
    }
}
