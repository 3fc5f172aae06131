/*
 * Client link to a manager node that logs in with a username and password. On success the
 * manager's reply supplies permissions, a version, a list of banned agents and the available
 * databases. Each database is registered through addRemoteDatabase, and the banned list goes to
 * the onBannedAgents callback. Once connected, agent and database data are forwarded to
 * package-level handlers.
 */
package com.gardedor.ws.fdbc.comm

import com.gardedor.common.Version
import com.gardedor.core.protocol.Protocol
import com.gardedor.core.protocol.net.MessageType
import com.gardedor.ws.fdbc.manager.handleAgentData
import com.gardedor.ws.fdbc.manager.handleDatabaseData
import com.gardedor.ws.service.fine
import com.gardedor.ws.service.info
import com.gardedor.ws.service.severe
import com.gardedor.ws.misc.string
import com.gardedor.ws.service.addRemoteDatabase
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicReference

internal class ManagerLink(
    username: String,
    password: String,
    host: String,
    port: Int,
    onConnectionClosed: () -> Unit,
    private val onBannedAgents: (banned: List<Long>) -> Unit
) : Link(username, password, host, port, "Manager conn: [$host:$port]", onConnectionClosed) {

    private val AUTH_RESP_OK: Byte = 0
    private val AUTH_RESP_EPASSWD: Byte = 1
    private val AUTH_RESP_ENOENT: Byte = 2
    private val AUTH_RESP_ERROR: Byte = 3

    private val MODE_MANAGER: Byte = 1
    private val MODE_DATABASE: Byte = 2
    private val MODE_STANDALONE: Byte = 3

    /**
     * Starts with every bit but the sign bit set, and is overwritten by the value the manager
     * returns.
     */
    var permissions: Long = 0x7FFFFFFFFFFFFFFF
        private set

    var version: Version = Version.INVALID
        private set

    override fun onMessageReceived(messageType: MessageType, message: ByteBuffer) {
        when (messageType) {
            MessageType.QUERY_RESPONSE -> this.handleQueryResponse(message)
            MessageType.AGENT_DATA -> handleAgentData(message)
            MessageType.DATABASE_DATA -> handleDatabaseData(message)
            else -> severe("Unsupported message type on manager: ${messageType}")
        }
    }

    override fun authenticate(reason: AtomicReference<String?>) {

        // Blank credentials throw IllegalStateException before any request bytes are built.
        check(!username.isBlank())
        check(!password.isBlank())

        val busername = username.toByteArray(Charsets.UTF_8)
        val bpassword = password.toByteArray(Charsets.UTF_8)

        val zero = 0.toByte()

        // Each length must fit the signed 16-bit length prefix written below.
        require(busername.size < 32767)
        require(bpassword.size < 32767)

        // Two length-prefixed, zero-terminated fields follow the header. For example, "bob" and
        // "pw" give 8+2+2+3+1+2+2+1 = 21 bytes.
        val request = ByteBuffer.allocate(8 + 2 + 2 + busername.size + 1 + 2 + bpassword.size + 1).apply {

            order(ByteOrder.BIG_ENDIAN)

            putLong(0x5549434C49454E54L)//UICLIENT
            putShort(0x4552)//ER
            putShort(busername.size.toShort())
            put(busername)
            put(zero)
            putShort(bpassword.size.toShort())
            put(bpassword)
            put(zero)

            rewind()
        }


        //UICLIENT,ER,busername,bpassword
        this.serviceAuthentication(request) { response ->

            if (response === null) {
                reason.set("Connection timed out.")

                return@serviceAuthentication
            }

            if (response.remaining() >= 20) {

                if (0x004D414E41474552L == response.getLong()) {//\0MANAGER

                    // Fields are read in a fixed order: permissions, version, banned count, mode,
                    // database count, then status. Permissions and version are assigned even when
                    // the status is an error.
                    permissions = response.getLong()
                    version = Version(response.getShort())

                    // The count is a signed short, and a negative value leaves the loop below
                    // unrun.
                    var bannedCnt = response.short.toInt()

                    val mode = response.get()
                    // This is a signed byte, so counts above 127 read as negative and no databases
                    // are read.
                    var databasesCount = response.get()
                    val authStatus = response.get()

                    val error: String? =
                        when (authStatus) {
                            AUTH_RESP_OK -> null
                            AUTH_RESP_ENOENT -> "No such user."
                            AUTH_RESP_EPASSWD -> "Invalid password."
                            AUTH_RESP_ERROR -> "Internal error."
                            else -> "Unknown error."
                        }

                    val banned = mutableListOf<Long>()

                    while (bannedCnt > 0) {

                        --bannedCnt

                        banned += response.getLong()
                    }

                    // Called with a possibly empty list before the status is reported, even on
                    // failure.
                    onBannedAgents(banned)

                    fine("Manager mode: $mode")

                    // In standalone mode the link's own saddress is registered as the only
                    // database, and the listed count is ignored. The !! throws if saddress is
                    // null.
                    if (mode == MODE_STANDALONE) {

                        val dbAddress = saddress!!

                        addRemoteDatabase(dbAddress)

                        info("Available database ${string(dbAddress)}")

                        reason.set(error)

                        return@serviceAuthentication

                    } else {
                        while (databasesCount > 0) {

                            --databasesCount

                            // Each call to nUrl consumes one encoded address from the buffer.
                            val dbAddress = Protocol.nUrl(response)

                            addRemoteDatabase(dbAddress)

                            info("Available database ${string(dbAddress)}")
                        }
                    }

                    reason.set(error)

                    return@serviceAuthentication
                }
            }

            // Reached when the reply is too short or its header does not match.
            reason.set("Invalid authentication response.")
        }
    }
}
