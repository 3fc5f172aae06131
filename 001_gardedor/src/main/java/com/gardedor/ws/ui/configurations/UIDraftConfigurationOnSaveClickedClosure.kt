/*
 * Runs the save flow. If rule collisions are found, it shows an error and the conflicts and stops.
 * Otherwise it asks for confirmation, and on Yes marks the view busy while persistConfiguration
 * runs, reporting any returned error.
 */
package com.gardedor.ws.ui.configurations

import com.gardedor.ws.ui.common.UiAlert
import com.gardedor.ws.ui.common.showError

internal class UIDraftConfigurationOnSaveClickedClosure(private val configuration: UIDraftConfiguration) : Runnable {
    override fun run() {
        // A true result means collisions were found, not that the configuration passed.
        if (this.configuration.configuration.validateConfiguration()) {
            showError(this.configuration.rootStackPane, "Save configuration",
                    "Some rules collisions have been detected. Please, make sure you have no contradictions in your rule set.")
            this.configuration.showConflicts()
            return
        }

        val confirm = UiAlert(this.configuration.rootStackPane, "Save Configuration",
                "This operation will store the configuration in the manager. Proceed?", UiAlert.Type.Confirmation, "No")
        confirm.addAction("Yes") {
            this.configuration.busy.startBusy(this.configuration.rootStackPane, this.configuration.rootBox)
            this.configuration.configuration.persistConfiguration { result ->
                this.configuration.busy.endBusy(this.configuration.rootStackPane, this.configuration.rootBox)
                // Only a non-null result is reported as an error.
                result?.let {
                    showError(this.configuration.rootStackPane, "Save configuration",
                            "Unable to save configuration: " + result)
                }
            }
        }
        confirm.show()
    }
}
