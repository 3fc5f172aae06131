package com.gardedor.ws.model

import com.gardedor.ws.extensions.putString
import com.gardedor.ws.extensions.readString
import com.gardedor.ws.extensions.toLocalDateTime
import java.nio.ByteBuffer
import java.time.LocalDateTime
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty

/**
 * A Manager user, the permissions granted to it and the applications it may not see.
 */
class User(
    name: String,
    permissions: Long = 0L,
    val lastLogin: Long = 0L,
    private val createTime: Long = System.currentTimeMillis()
) {

    /**
     * Permission bits of [User.permissions], as the Manager stores them.
     */
    enum class Permission(val value: Long, val shortDescription: String, val description: String) {
        ADMIN(1L shl 0, "Administrator",
            "Manages users, server settings and licenses; holds every other permission."),
        ManageProfiles(1L shl 1, "Manage profiles",
            "Creates, edits, activates and deletes instrumentation profiles."),
        ViewParameters(1L shl 2, "View parameters",
            "Sees the parameters recorded with calls."),
        ViewOnline(1L shl 3, "View online data",
            "Sees the online monitoring board and its alerts."),
        QueryAgents(1L shl 4, "Query agents",
            "Asks agents for packages, class loaders, JVM properties, thread dumps and logs."),
        EditOnlineAlerts(1L shl 5, "Edit online alerts",
            "Changes the alert settings of applications on the online monitoring board."),
        DeleteAlertEvents(1L shl 6, "Delete alert events",
            "Deletes recorded alert events."),
        ManageExceptionsMapping(1L shl 7, "Manage exceptions mapping",
            "Adds, edits and removes aliases of exception classes.")
    }

    val username: String = name

    var permissions: Long = permissions
        private set

    val createDate: LocalDateTime = createTime.toLocalDateTime()

    val bannedApplications: MutableSet<Application.Id> = LinkedHashSet()

    val isAdmin: BooleanProperty = SimpleBooleanProperty(hasPermission(Permission.ADMIN))

    val allPermissions: List<Permission>
        get() = Permission.values().filter { hasPermission(it) }

    fun hasPermission(p: Permission): Boolean = (permissions and p.value) != 0L

    fun grantPermission(p: Permission) {
        permissions = permissions or p.value
        isAdmin.set(hasPermission(Permission.ADMIN))
    }

    fun clearAllPermissions() {
        permissions = 0L
        isAdmin.set(false)
    }

    /**
     * Layout: str username, i64 permissions, i64 createDate (epoch ms), i64 lastLogin (epoch ms).
     * Banned applications are not part of it; [ByteBuffer.readUser] reads it back.
     */
    fun encode(): ByteBuffer {
        return ByteBuffer.allocate(2 + username.toByteArray().size + 8 + 8 + 8).apply {
            putString(username)
            putLong(permissions)
            putLong(createTime)
            putLong(lastLogin)
            rewind()
        }
    }

    override fun toString(): String = username
}

fun combinedPermissions(permissions: Collection<User.Permission>): Long =
    permissions.fold(0L) { bits, p -> bits or p.value }

fun ByteBuffer.readUser(): User {
    val name = requireNotNull(readString())
    val permissions = long
    val createTime = long
    val lastLogin = long
    return User(name, permissions, lastLogin, createTime)
}
