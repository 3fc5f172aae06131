/*
 * Refreshes the main window's status display on a schedule: each run asks UIMain for memory and
 * connected-database status, then posts a single Platform.runLater block that rebuilds the
 * database list from databasesRegistry, sets the memory, database and error-count labels, and
 * calls updateLastStatusReceivedTimes.
 */
package com.gardedor.ws.ui

import com.gardedor.ws.databasesRegistry
import com.gardedor.ws.service.errorsCounter
import com.gardedor.ws.service.severe
import com.gardedor.ws.model.updateLastStatusReceivedTimes
import javafx.application.Platform
import java.text.NumberFormat

class UIMainStartSchedulerClosure(private val uiMain: UIMain): Runnable {
    override fun run() {
        try {
            val memoryStatus = uiMain.updateMemoryStats()
            val dbsStatus = uiMain.updateConnectedDatabasesStatus()
            // Stats are gathered off the UI thread, the labels are refreshed on it
            Platform.runLater {
                // Clearing before addAll makes the list mirror the registry's current values
                // instead of accumulating duplicates across runs.
                uiMain.databasesStatusView.items.clear()
                uiMain.databasesStatusView.items.addAll(databasesRegistry.values)
                uiMain.memoryUsageLabel.text = memoryStatus[0] as String
                uiMain.dbStatus.text = dbsStatus
                uiMain.errorsCount.text = NumberFormat.getIntegerInstance().format(errorsCounter.get())
                updateLastStatusReceivedTimes()
            }
        } catch (t: Throwable) {
            // Only failures while gathering stats land here; anything thrown inside the runLater
            // block runs later on the FX thread, outside this try.
            severe(null, t)
        }

    }
}
