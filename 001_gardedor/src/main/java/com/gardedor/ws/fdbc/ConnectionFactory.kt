package com.gardedor.ws.fdbc

import com.gardedor.ws.fdbc.database.Database
import com.gardedor.ws.fdbc.database.local.LocalDatabase
import com.gardedor.ws.fdbc.database.remote.RemoteDatabase
import com.gardedor.ws.fdbc.manager.LocalManager
import com.gardedor.ws.fdbc.manager.Manager
import com.gardedor.ws.fdbc.manager.RemoteManager
import com.gardedor.ws.service.severe
import java.nio.ByteBuffer

/**
 * Creates a local database connection. The database can be used
 * as a manager connection.
 * @param storagePath connection path
 * @return A local database connection
 * @throws IllegalStateException if {@code storagePath} is blank.
 */
@Throws(Throwable::class)
fun createConnection(storagePath: String): Database {
    // Trimming drops leading and trailing spaces and control characters; an all-blank path fails
    // this check with IllegalStateException.
    check(storagePath.trim { it <= ' ' }.isNotEmpty())
    return LocalDatabase(storagePath.trim { it <= ' ' })
}

fun createConnection(connection: Database): Manager {
    // Only a LocalDatabase is accepted here; any other Database fails the cast with
    // ClassCastException.
    return LocalManager(connection as LocalDatabase)
}


/**
 * Open gardedor database management connection.
 *
 * @param host      The host address of manager.
 * @param port      The port of manager.
 * @param username  The user name
 * @param password  The password
 * @return A database connection.
 */
@Throws(Exception::class)
fun openManager(host: String, port: Int, username: String, password: String,
        onConnectionClosed: (() -> Unit) = {},
        onBannedAgents: ((List<Long>) -> Unit)) : Manager {

    // Blank arguments throw IllegalArgumentException before any connection is made.
    require(host.isNotBlank())
    require(username.isNotBlank())
    require(password.isNotBlank())

    // The credentials are trimmed before use; the host is passed untrimmed.
    return RemoteManager(username.trim { it <= ' ' }, password.trim { it <= ' ' }, host, port,onConnectionClosed,onBannedAgents).apply {
        // open() runs before the manager is returned, so callers get an opened connection or an
        // exception.
        open()
    }
}

fun createConnection(host: String, port: Int,
                     onConnectionClosed: ()->Unit,
                     onPushData: ((ByteBuffer)->Unit)? = null) : Database? {
    require(host.isNotBlank())
    try {
        return RemoteDatabase(host, port, onPushData, onConnectionClosed).apply {
            open()
        }
    } catch (fdbce : FDBCConnectionException ) {
        severe(throwable = fdbce)
    }

    return null
}
