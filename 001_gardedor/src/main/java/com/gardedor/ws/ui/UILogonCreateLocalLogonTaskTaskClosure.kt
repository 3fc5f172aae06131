/*
 * Background task that opens the local database selected on the logon screen, and returns false
 * when nothing is selected. A selected file is treated as an archive: it is extracted with
 * progress reported, and its extracted path replaces the local storage path. The storage is then
 * opened, registered and version-checked before agents are downloaded and loaded. The progress box
 * is shown through Platform.runLater because call runs off the FX thread.
 */
package com.gardedor.ws.ui

import com.gardedor.api.fdbc.ConnectionFactory
import com.gardedor.core.Version
import com.gardedor.ws.managerService
import com.gardedor.ws.model.loadAgents
import com.gardedor.ws.service.addLocalDatabase
import com.gardedor.ws.service.databaseRangeTime
import com.gardedor.ws.service.isLocalDatabaseAccessed
import com.gardedor.ws.service.supportedDatabaseVersions
import javafx.application.Platform
import javafx.concurrent.Task

class UILogonCreateLocalLogonTaskTaskClosure(private val logon: UILogon) : Task<Boolean>() {
    override fun call(): Boolean {
        return logon.selectedLocalEntity?.let {
            Platform.runLater { logon.progressBox.isVisible = true }

            if (it.isFile) {
                updateMessage("Extracting database archive ...")
                val file = ConnectionFactory.extractDatabaseArchive(it.absolutePath, object : ConnectionFactory.ExtractProgress {
                    override fun progressUpdate(progress: Double) {
                        updateProgress(progress, 1.0)
                    }
                })
                logon.localStoragePath = file.absolutePath
            }

            updateMessage("Opening local storage ...")
            val fdbc = managerService
            // When no archive was extracted, localStoragePath must already be set, or the !!
            // throws.
            val db = fdbc.connectLocalStorage(logon.localStoragePath!!)
            addLocalDatabase(db)
            val version = db.version
            isLocalDatabaseAccessed.set(true)
            // Only netVersion is compared. On a mismatch the message is set and the exception
            // fails the task, after the database has already been added and marked as accessed.
            if (supportedDatabaseVersions.none { supported -> supported.netVersion == version.netVersion }) {
                if (version == Version.INVALID) {
                    updateMessage("Invalid database version!")
                } else {
                    updateMessage("Database version $version is not supported!")
                }
                throw IllegalStateException("Incompatible database version!")
            }
            updateMessage("Reading agents ...")
            val agnts = fdbc.downloadAgents()

            databaseRangeTime = db.storedDataTimeRange
            updateMessage("Initializing ...")
            loadAgents(agnts)
            true
        } ?: false
    }
}
