/*
 * Builds the HELLO login request for the manager and decodes its reply. The reply is read field by
 * field in a fixed order into the shared Session properties, and the outcome goes to authResult
 * only after those writes.
 */
package com.gardedor.ws.comm

import com.gardedor.common.Component
import com.gardedor.common.Version
import com.gardedor.common.protocol.MessageType
import com.gardedor.common.protocol.net.Payload
import com.gardedor.ws.AppConfiguration
import com.gardedor.ws.Session
import com.gardedor.ws.extensions.readString
import com.gardedor.ws.extensions.toLocalDateTime
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.License
import com.gardedor.ws.model.User
import com.gardedor.ws.model.generateKey
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicReference

/**
 * Holds the latest login outcome and stays null until a response is handled.
 */
val authResult = AtomicReference<AuthenticationResult>()

/**
 * Only codes 0 to 3 map to a value; any other byte, Timeout's 4 included, throws
 * IllegalStateException.
 */
private fun from(b: Byte) =
        when {
            AuthenticationResult.Ok.v.toByte() == b -> AuthenticationResult.Ok
            AuthenticationResult.NoSuchUser.v.toByte() == b -> AuthenticationResult.NoSuchUser
            AuthenticationResult.InvalidPassword.v.toByte() == b -> AuthenticationResult.InvalidPassword
            AuthenticationResult.GenericError.v.toByte() == b -> AuthenticationResult.GenericError
            else -> error("Invalid authentication result: $b.")
        }

fun handleAuthenticationResponse(response: ByteBuffer?) {
    // A missing reply counts as GenericError and leaves Session untouched.
    if (response == null) {
        authResult.set(AuthenticationResult.GenericError)
        return
    }

    val targetCid = response.long
    // A reply addressed to a component other than the manager is treated as Timeout.
    if (Component.MANAGER.id != targetCid) {
        authResult.set(AuthenticationResult.Timeout)
        return
    }
    // The remaining fields are read and stored in Session whatever the decoded result is.
    val result = from(response.get())

    val userPermissions = response.long

    Session.user.set(User(name = Session.userName.get(), permissions = userPermissions))

    val version = Version(response.short)
    Session.managerVersion.set(version)
    Session.managerVersionBuild.set(response.readString())

    val startTime = response.long

    // The key string is present only for admin users; for other users the license follows the
    // start time directly.
    if (Session.user.get().hasPermission(User.Permission.ADMIN)) {
        val encentryptionKeyB64 = response.readString()
        Session.licenseSecretKey.set(generateKey(requireNotNull(encentryptionKeyB64)))
    }

    val license = License(response)
    Session.license.set(license)
    val numBanned = response.short.toInt()

    // A count of 0 yields the empty range 0..-1, so no ids are read; a count of 2 reads two longs.
    val banned = (0..numBanned - 1).map { Application.Id(response.long) }
    Session.user.get().bannedApplications.addAll(banned)
    Session.serverStartDate = startTime.toLocalDateTime()

    authResult.set(result)
}

/**
 * Encode authentication request with user's username & password.
 *
 * @param username
 * @param password
 *
 * @return [ByteBuffer]
 */
fun encodeAuthenticationRequest(username: String, password: String): ByteBuffer {
    check(!username.isBlank())
    check(!password.isBlank())

    val busername = username.toByteArray()
    val bpassword = password.toByteArray()
    require(busername.count() < Short.MAX_VALUE)
    require(bpassword.count() < Short.MAX_VALUE)

    // With a 3-byte username and a 7-byte password this is 1+4+8+2+1+2+3+2+7 = 30 bytes.
    val reqSz = (1 +        // [00] msg type
                4 +         // [01] data length
                8 +         // [05] component id
                2 +         // [13] target id
                1 +         // [15] admin mode flag
                2 +         // [16] user len
                busername.count() +
                2 + bpassword.count())

    return ByteBuffer.allocate(reqSz).apply {
        put(MessageType.HELLO.rawValue)
        // The length excludes the type byte and the length field itself, so it is 30 - 5 = 25 in
        // that example.
        putInt(reqSz - 1 - 4)   // payload size
        putLong(Component.UI.id)
        putShort(Payload.GARDEDOR_TARGET_ID_MGR)
        put((if (AppConfiguration.adminModeSelected.get()) 1 else 0).toByte())

        putShort(busername.count().toShort())
        put(busername)
        putShort(bpassword.count().toShort())
        put(bpassword)
        // Resets the position to 0 so the caller can send the whole message.
        rewind()
    }
}
