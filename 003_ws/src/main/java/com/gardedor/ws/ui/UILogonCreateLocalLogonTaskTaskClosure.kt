/*
 * Runs a background JavaFX Task that opens local storage selected in the logon screen, checks that
 * its version is supported, then loads its agents. A selected plain file is treated as an archive
 * and extracted first. Progress and status messages are reported through the task, and UI changes
 * are posted to the FX thread. The result is true on success, false when nothing is selected, and
 * an exception for an incompatible version.
 */
package com.gardedor.ws.ui

import com.gardedor.api.fdbc.ConnectionFactory
import com.gardedor.common.Version
import com.gardedor.ws.managerService
import com.gardedor.ws.model.loadAgents
import com.gardedor.ws.service.addLocalDatabase
import com.gardedor.ws.service.databaseRangeTime
import com.gardedor.ws.service.isLocalDatabaseAccessed
import com.gardedor.ws.service.supportedDatabaseVersions
import com.gardedor.ws.types.TimeRange
import javafx.application.Platform
import javafx.concurrent.Task

class UILogonCreateLocalLogonTaskTaskClosure internal constructor(private val logon: UILogon) : Task<Boolean>() {
    override fun call(): Boolean {
        // With no selection the task ends early, before the progress box is shown.
        val file = logon.selectedLocalEntity ?: return false

        with(logon) {
            Platform.runLater { progressBox.isVisible = true }

            // A plain file is extracted and replaces localStoragePath; otherwise the existing path
            // is opened.
            if (file.isFile) {
                updateMessage("Extracting database archive ...")
                val extractedDir = ConnectionFactory.extractDatabaseArchive(file.absolutePath, object : ConnectionFactory.ExtractProgress {
                    override fun progressUpdate(progress: Double) {
                        updateProgress(progress, 1.0)
                    }
                })
                localStoragePath = extractedDir.absolutePath
            }

            updateMessage("Opening local storage ...")
            val fdbc = managerService
            // Throws NullPointerException if localStoragePath is still null at this point.
            val wsdb = fdbc.connectLocalStorage(localStoragePath!!)
            addLocalDatabase(wsdb)
            val dbVersion = wsdb.version
            isLocalDatabaseAccessed().set(true)

            // Compatibility compares only netVersion against each supported version.
            val incompatibleDatabase = supportedDatabaseVersions.none { it.netVersion == dbVersion.netVersion }

            if (incompatibleDatabase) {
                if (dbVersion == Version.INVALID) {
                    updateMessage("Invalid database version!")
                } else {
                    updateMessage("Database version $dbVersion is not supported!")
                }
                // The database has already been added and flagged as accessed before this throw,
                // which fails the task.
                throw IllegalStateException("Incompatible database version!")
            }

            updateMessage("Reading agents ...")
            val agents = fdbc.downloadAgents()
            databaseRangeTime = wsdb.storedDataTimeRange.let { TimeRange(it.from, it.to) }

            updateMessage("Initializing ...")
            loadAgents(agents)

            return true
        }
    }
}
