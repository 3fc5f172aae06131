package com.gardedor.ws.service

import com.gardedor.common.Version
import com.gardedor.ws.databasesRegistry
import com.gardedor.ws.fdbc.AgentLoad
import com.gardedor.ws.fdbc.PendingRootCall
import com.gardedor.ws.fdbc.createConnection
import com.gardedor.ws.fdbc.database.Database
import com.gardedor.ws.misc.string
import com.gardedor.ws.snapshotData

import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty

// Agents the user may not see; the Manager names them at logon
val bannedAgents: MutableSet<Long> = ConcurrentHashMap.newKeySet()

// Versions of the databases (and local storages) this Workstation reads
val supportedDatabaseVersions: List<Version> = listOf(Version.CURRENT)

private val localDatabaseAccessed = SimpleBooleanProperty(false)

// Set when the session reads a local storage instead of the Manager's databases
fun isLocalDatabaseAccessed(): BooleanProperty = localDatabaseAccessed

/**
 * Connects to a database the Manager announced and registers it; its pushed online data
 * goes to the agents' snapshots.
 */
fun addRemoteDatabase(address: InetSocketAddress) {
    val id = address.string()
    if (databasesRegistry.containsKey(id)) return
    createConnection(address.hostString, address.port, {
        databasesRegistry.remove(id)
        info("Database $id disconnected")
    }, ::handleOnlineData)?.let { db ->
        databasesRegistry.putIfAbsent(db.databaseId(), db)?.let { db.close() }
    }
}

fun addLocalDatabase(database: Database) {
    databasesRegistry[database.databaseId()] = database
}

fun removeRemoteDatabase(address: InetSocketAddress) {
    databasesRegistry.remove(address.string())?.close()
}

/**
 * Online data a database pushes, repeated records (big-endian):
 *
 * agent id           | 8 bytes |
 * timestamp          | 8 bytes | millis
 * load, error load   | 2 x 8 bytes | calls and calls with an exception since the agent started
 * threads            | 8 bytes |
 * calls count        | 4 bytes | pending root calls that follow
 * pending root call  | 20 bytes each | start time (8), count (4), errors count (4), elapsed time (4)
 */
internal fun handleOnlineData(data: ByteBuffer) {
    val now = System.currentTimeMillis()
    while (data.hasRemaining()) {
        val agentId = data.long
        val load = AgentLoad(agentId, data.long, data.long, data.long, data.long)
        val calls = ArrayList<PendingRootCall>()
        repeat(data.int) {
            calls.add(PendingRootCall(agentId, data.long, data.int, data.int, data.int))
        }
        snapshotData.computeIfAbsent(agentId) { SnapshotObservable() }.addData(calls, load, now)
    }
}
