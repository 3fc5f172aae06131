/*
 * Holds process-wide state for the logged-in session, namely license, user, manager version,
 * alerts and online apps, mostly as JavaFX properties that views can bind to. The note list is
 * changed only inside Platform.runLater, so its listeners are notified on the JavaFX thread.
 */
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
import javax.crypto.SecretKey

object Session {

	val license  = SimpleObjectProperty<License>()
	val licenseSecretKey: ObjectProperty<SecretKey> = SimpleObjectProperty()
	val userName: StringProperty = SimpleStringProperty("unknown")
	/**
	 * Holds the time this object was initialised until code assigns the real server start.
	 */
	var serverStartDate: LocalDateTime = LocalDateTime.now()
	val user            = SimpleObjectProperty<User>()
	val managerVersion  = SimpleObjectProperty<Version>()
	val managerVersionBuild = SimpleStringProperty()
	/**
	 * A concurrent map, so alerts can be read and written off the JavaFX thread.
	 */
	val alerts = ConcurrentHashMap<Application.Id, FaultSetting>()
	val onlineApps: MutableList<OnlineApp> = ArrayList()
	val exceptionsNotes = FXCollections.observableArrayList<Pair<String, String>>()
	val nodesAliases = FXCollections.observableArrayList<Pair<String, String>>()


	/**
	 * ADMIN grants every permission. The user must be set before this is called.
	 */
	fun hasPermission(p: User.Permission): Boolean {
		return user.get().hasPermission(User.Permission.ADMIN) || user.get().hasPermission(p)
	}

	fun updateExceptionNote(exceptionClass: String, note: String) {
		Platform.runLater {
			val p = Pair(exceptionClass, note)
			// Removing first keeps one note per exception class. For example, updating
			// "IOException" twice leaves a single pair holding the latest note, moved to the end.
			exceptionsNotes.removeIf { it.first == p.first }
			exceptionsNotes.add(p)
		}
	}


	fun removeExceptionNote(exceptionClass: String) {
		Platform.runLater { exceptionsNotes.removeIf { it.first == exceptionClass } }
	}
}
