/*
 * Handles the server's reply to saving a license mapping and updates the JavaFX UI. A null license
 * means the save failed. A license whose id matches the session's current one means the save took
 * effect. Any other license means a different license was registered meanwhile, so the view is
 * refreshed and the save is reported as failed.
 */
package com.gardedor.ws.ui

import com.gardedor.ws.Session
import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.extensions.string
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.License
import com.gardedor.ws.ui.components.FeedbackButton
import java.text.NumberFormat
import javafx.application.Platform

// Handles the server's answer to saving the license mapping
internal class UiLicenseSaveLicenseClosure2x1(private val confirmButton: FeedbackButton,
                                              private val newMapping: Map<Application, Int>,
                                              private val view: UiLicense) : (ResponseResult, License?) -> Unit {
    override fun invoke(rslt: ResponseResult, license: License?) {
        // JavaFX controls may only be changed on the application thread, so all UI work is queued
        // there.
        Platform.runLater {
            if (license == null)
                confirmButton.setFailure("Some error occurred")
            else if (license.id == Session.license.get()!!.id) {
                // Clearing before putAll keeps applications left out of the new mapping from
                // lingering.
                managerStoredMapping.clear()
                managerStoredMapping.putAll(newMapping)
                confirmButton.setSuccess()
            }
            else {
                // Adopting the newer license first keeps later id checks in step with what the
                // view now shows.
                Session.license.set(license)
                view.validDate.text = license.validTo?.string() ?: "never"
                // A count of zero or less shows as unlimited; 1500 shows as 1,500 in a US locale.
                view.availableSlots.text = if (license.numberOfAgents > 0) NumberFormat.getIntegerInstance().format(license.numberOfAgents) else "unlimited"
                confirmButton.setFailure("Unable to save the license mapping. In the meantime, another license has been registered.")
            }
        }
    }

}
