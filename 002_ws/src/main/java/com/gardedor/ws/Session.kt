package com.gardedor.ws

import com.gardedor.common.Version
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.FaultSetting
import com.gardedor.ws.model.License
import com.gardedor.ws.model.User
import com.gardedor.ws.ui.online.OnlineApp
import java.time.LocalDateTime
import java.util.concurrent.ConcurrentHashMap
import javafx.application.Platform
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty
import javafx.beans.property.StringProperty
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javax.crypto.SecretKey

/**
 * Object used to hold global state.
 */
object Session {

    /**
     * License for the current session.
     */
    val license = SimpleObjectProperty<License>()

    /**
     * License secret key for the current session.
     */
    val licenseSecretKey: ObjectProperty<SecretKey> = SimpleObjectProperty()

    /**
     * User name in the current session.
     */
    val userName: StringProperty = SimpleStringProperty("unknown")

    /**
     * Server's accurate start date.
     */
    var serverStartDate: LocalDateTime = LocalDateTime.now()

    /**
     * User for the current session.
     */
    val user = SimpleObjectProperty<User>()

    /**
     * Manager's version.
     *
     * @see [Version]
     */
    val managerVersion = SimpleObjectProperty<Version>()

    /**
     * Manager version's build information.
     */
    val managerVersionBuild = SimpleStringProperty()

    /**
     * Configured alerts.
     */
    val alerts = ConcurrentHashMap<Application.Id, FaultSetting>()

    /**
     * Plain list with no change notifications, unlike the observable lists below, so UI bindings
     * won't see edits to it.
     */
    val onlineApps: MutableList<OnlineApp> = ArrayList()

    /**
     * Updates an exception class note.
     *
     * @param exceptionClass Exception class to add note to. It must be fully
     * qualified class name.
     * @param note Note to add.
     */
    fun updateExceptionNote(exceptionClass: String, note: String) =
        Platform.runLater {
            // The edit runs later on the JavaFX application thread, so callers won't see it on
            // return. Removing first keeps one note per class, and a replaced note moves to the
            // end.
            val p = exceptionClass to note
            exceptionsNotes.removeIf { it.first == p.first }
            exceptionsNotes.add(p)
        }

    /**
     * Removes an exception class note.
     *
     * @param exceptionClass fully qualified name of an exception class.
     */
    fun removeExceptionNote(exceptionClass: String) =
        Platform.runLater { exceptionsNotes.removeIf { it.first == exceptionClass } }

    /**
     * A list of exception notes.
     */
    val exceptionsNotes: ObservableList<Pair<String, String>> = FXCollections.observableArrayList()

    /**
     * A list of node aliases.
     */
    val nodesAliases: ObservableList<Pair<String, String>> = FXCollections.observableArrayList()

    /**
     * Checks whether user is permitted to run an action that requires some permission.
     *
     * @param p Permission to check.
     *
     * @return {@code true} if the user has admin privileges or when user's permission
     * set contains the requested permission.
     */
    fun hasPermission(p: User.Permission) =
        user.get().hasPermission(User.Permission.ADMIN) ||
                user.get().hasPermission(p)

}
