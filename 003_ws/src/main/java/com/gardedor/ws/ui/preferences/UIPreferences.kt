/*
 * Drives the preferences dialog and a background check for a newer fix release. initialize wires
 * the injected controls and binds several AppConfiguration properties to checkboxes and toggles,
 * so those edits take effect at once. The logger level and directory change only when saveLogger
 * runs. Longer actions hand this controller to separate closure objects, and the internal fields
 * are the ones visible to them.
 */
package com.gardedor.ws.ui.preferences

import com.gardedor.common.Version
import com.gardedor.ws.service.severe
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Matcher
import kotlin.concurrent.thread
import com.gardedor.ws.ManagerConnection
import com.gardedor.ws.ui.ViewController
import com.gardedor.ws.ui.common.UiAlert
import com.gardedor.ws.ui.common.UIBusy
import com.gardedor.ws.ui.common.showError
import com.gardedor.ws.ui.online.onlineWindows
import com.gardedor.ws.ui.online.openOnlineWindow
import com.gardedor.ws.fdbc.manager.UserPermission
import com.gardedor.ws.misc.addOverButton
import com.gardedor.ws.service.info
import com.gardedor.ws.misc.pickupDirectory
import com.gardedor.ws.misc.pickupFile
import com.gardedor.ws.misc.playSound
import com.gardedor.ws.model.Galaxy
import com.gardedor.ws.service.isLocalDatabaseAccessed
import com.gardedor.ws.galaxiesRegistry
import com.gardedor.ws.databaseService
import com.gardedor.ws.managerService
import com.gardedor.ws.css
import com.jfoenix.controls.JFXSpinner
import com.jfoenix.controls.JFXToggleButton
import java.io.File
import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.fxml.FXML
import javafx.geometry.Pos
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.SelectionMode
import javafx.scene.control.Tab
import javafx.scene.control.TabPane
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.control.TextField
import javafx.scene.control.cell.PropertyValueFactory
import javafx.scene.control.cell.TextFieldTableCell
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.stage.FileChooser
import javafx.stage.Modality
import javafx.stage.Stage
import javafx.stage.Window
import javafx.util.StringConverter

private val BIN_URL = "http://downloads.sampleapp.example"

/**
 * Packs three captured digit groups as major*1000 + minor*100 + patch; for example, groups 2, 3
 * and 15 give 2315. Each group must hold digits, or toInt throws.
 */
private fun numericVersion(m: Matcher): Int {
    val mjr = m.group(1).toInt()
    val mnr = m.group(2).toInt()
    val p = m.group(3).toInt()
    return mjr.times(1000).plus(mnr.times(100)).plus(p)
}

/**
 * Reads the remote version list on a daemon thread and calls onResponse on that thread, not the
 * JavaFX thread. The callback gets a newer fix release's name, or null.
 */
private fun checkLatestSampleappVersion(onResponse: (String?) -> Unit) {
    // Priority 0 keeps the default thread priority, because the helper applies only values above
    // zero.
    thread(true, true, null, null, 0) {
        var responseText: String? = null
        try {
            with(URL("$BIN_URL/version.txt").openConnection() as HttpURLConnection) {
                setRequestProperty("User-Agent", "Sampleapp")
                requestMethod = "GET"
                if (HttpURLConnection.HTTP_OK == responseCode) {
                    var latestVersion: Version? = null
                    val inRead = BufferedReader(InputStreamReader(inputStream))
                    val response = StringBuilder()
                    while (true) {
                        val line = inRead.readLine()
                        // Reading stops at end of stream or at the first empty line, so lines
                        // after a blank one are ignored.
                        if (line != null && line.isNotEmpty()) {
                            response.append(line)
                            // Unparsable lines become Version.INVALID instead of aborting the
                            // scan.
                            val respVers = runCatching { Version(line) }.getOrDefault(
                              Version.INVALID)
                            // Only the first line whose netVersion matches the running build
                            // counts; lines for other net versions are passed over.
                            if (respVers.netVersion == Version.CURRENT.netVersion) {
                                latestVersion = respVers
                                break
                            }
                        } else {
                            break
                        }
                    }
                    inRead.close()
                    latestVersion?.let {
                        // The fixNumber must be strictly higher; an equal one reports nothing.
                        if (it.fixNumber > Version.CURRENT.fixNumber) {
                            responseText = it.name
                        }
                    }
                }
            }
        } catch (catched: Throwable) {
            // Network and parsing failures are logged, and the callback still runs, with null.
            severe(exception = catched)
        }
        onResponse(responseText)
    }
}

/**
 * window is the owner the dialog stage is made modal to.
 */
class UIPreferences(private val window: Window) : ViewController("preferences/Preferences") {
	@FXML internal lateinit var rootStackPane: StackPane
	@FXML private lateinit var galaxiesPane: StackPane
	@FXML internal lateinit var monitoringPane: StackPane
	@FXML internal lateinit var connectionsTable: TableView<ManagerConnection>
	@FXML private lateinit var connIDCol: TableColumn<ManagerConnection, String>
	@FXML private lateinit var addressCol: TableColumn<ManagerConnection, String>
	@FXML internal lateinit var galaxiesList: ListView<Galaxy>
	@FXML private lateinit var llevel: ComboBox<java.util.logging.Level>
	@FXML private lateinit var tabPane: TabPane
	@FXML private lateinit var monitoringTab: Tab
	@FXML internal lateinit var loggerDirectory: TextField
	@FXML internal lateinit var permissionsList: ListView<Permission>
	@FXML private lateinit var autoCheck: CheckBox
	@FXML internal lateinit var updateProgress: JFXSpinner
	@FXML internal lateinit var updateInfo: Label
	@FXML private lateinit var updateHBox: HBox
	@FXML internal lateinit var monitoringVBox: VBox
	@FXML internal lateinit var supportLink: Hyperlink
	@FXML private lateinit var enabledSound: CheckBox
	@FXML private lateinit var soundFileEntry: TextField
	@FXML private lateinit var soundTestButton: Button
	@FXML private lateinit var defSoundButton: Button
	@FXML private lateinit var browseSoundButton: Button
	@FXML private lateinit var toggleMonitoring: JFXToggleButton

	private val NEW_ONLINE_LABEL_DEFAULT = "new online view"

	/**
	 * Built on first use, after root is loaded. WINDOW_MODAL blocks input only to the owner
	 * window.
	 */
	private val stage: Stage by lazy {
		Stage().apply {
			title = "Preferences"
			centerOnScreen()
			initOwner(window)
			initModality(Modality.WINDOW_MODAL)
			toFront()
			onCloseRequest = UIPreferencesStageClosure2x1x1
			isResizable = false
			Scene(root).let {
				it.stylesheets.add(css("/css/material.css"))
				scene = it
			}
		}
	}

	override val root: Parent by fxml()

	override fun initialize() {
		updateHBox.isVisible = false
		supportLink.isVisited = false

		galaxiesList.selectionModel.selectionMode = SelectionMode.SINGLE
		// The list shows the shared registry itself, so galaxies added by the overlay button
		// appear without a refresh.
		galaxiesList.items = galaxiesRegistry

		//View active
		if (!managerService.hasPermission(UserPermission.VIEW_ONLINE) || isLocalDatabaseAccessed().get()) {
			// The monitoring tab is dropped when the user lacks VIEW_ONLINE or the local database
			// is in use.
			tabPane.tabs.remove(monitoringTab)
		}
		// Unbinding first lets the last stored value seed this dialog's toggle; the setting is
		// then bound and follows the toggle.
		if (AppConfiguration.onlineMonitoringEnabled.isBound) AppConfiguration.onlineMonitoringEnabled.unbind()
		toggleMonitoring.isSelected = AppConfiguration.onlineMonitoringEnabled.get()
		AppConfiguration.onlineMonitoringEnabled.bind(toggleMonitoring.selectedProperty())
		// The monitoring box is usable only while the toggle is on; this line sets its starting
		// state.
		monitoringVBox.isDisable = !toggleMonitoring.isSelected

		//Sound
		soundTestButton.contentDisplay = ContentDisplay.GRAPHIC_ONLY
		enabledSound.isSelected = AppConfiguration.soundEnabled.get()
		// The four sound controls are greyed out whenever the sound checkbox is cleared.
		soundTestButton.disableProperty().bind(!enabledSound.selectedProperty())
		soundFileEntry.disableProperty().bind(!enabledSound.selectedProperty())
		browseSoundButton.disableProperty().bind(!enabledSound.selectedProperty())
		defSoundButton.disableProperty().bind(!enabledSound.selectedProperty())
		// The field mirrors the stored path one way, so the path is changed through the property,
		// as setDefaultSound does.
		soundFileEntry.textProperty().bind(AppConfiguration.soundFilePath)
		AppConfiguration.soundEnabled.bind(enabledSound.selectedProperty())

		//Updater
		if (AppConfiguration.autoCheckForUpdates.isBound) AppConfiguration.autoCheckForUpdates.unbind()
		autoCheck.isSelected = AppConfiguration.autoCheckForUpdates.get()
		AppConfiguration.autoCheckForUpdates.bind(autoCheck.selectedProperty())

		//Link
		supportLink.onAction = UIPreferencesInitializeClosure

		//Logging
		llevel.items.addAll(
				java.util.logging.Level.ALL,
				java.util.logging.Level.FINEST,
				java.util.logging.Level.FINER,
				java.util.logging.Level.FINE,
				java.util.logging.Level.INFO,
				java.util.logging.Level.WARNING,
				java.util.logging.Level.SEVERE
		)
		// ALL is only a starting choice; the configured level is selected further down.
		llevel.selectionModel.select(java.util.logging.Level.ALL)

		//Preferences
		connIDCol.cellValueFactory = PropertyValueFactory("name")
		addressCol.cellValueFactory = PropertyValueFactory("address")
		permissionsList.selectionModel.selectedItemProperty().addListener(UIPreferencesInitializeClosure2(this))

		// Makes the name column editable. fromString runs when an edit is committed and decides
		// which name is stored.
		connIDCol.cellFactory = TextFieldTableCell.forTableColumn(object : StringConverter<String>() {
			override fun toString(obj: String): String {
				return obj
			}

			override fun fromString(connId: String): String {
				connectionsTable.items.let { cs ->
					connectionsTable.editingCell.let { ec ->
						cs[ec.row].let { conn ->
							// Rename only when no other connection already uses this name
							if (AppConfiguration.connections.stream().noneMatch(UIPreferencesInitializeFromStringClosure3x1(conn, connId))) {
								conn.name = connId
								AppConfiguration.storeConnection(connId, conn.address)
							}
							// A refused rename returns the old name, so the cell reverts; an
							// accepted rename shows the new name.
							return conn.name
						}
					}
				}
			}
		})

		// The table gets its own list holding the same connection objects, so a rename also
		// changes the configured object.
		connectionsTable.items.addAll(AppConfiguration.connections)

		//Application
		permissionsList.cellFactory = UIPreferencesInitializeClosure4
		loggerDirectory.text = AppConfiguration.loggerDirectory.get()
		llevel.selectionModel.select(AppConfiguration.loggerLevel.get())
		evaluatePermissions()

		//Online galaxies
		addOverButton(overlay = galaxiesPane, parent = galaxiesList, p = Pos.BOTTOM_RIGHT) {
			// Each click registers a new galaxy with the default name and opens its window right
			// away.
			Galaxy(NEW_ONLINE_LABEL_DEFAULT).let {
				galaxiesRegistry.add(it)
				openOnlineWindow(it)
			}
		}
		galaxiesList.onMouseClicked = EventHandler {
			// On a double click, an already open window is handed to a later FX-thread task; a new
			// window opens only when none is found.
			if (it.clickCount == 2) {
				galaxiesList.selectionModel.selectedItem?.let {
					onlineWindows[it]?.let {
						Platform.runLater(UIPreferencesInitializeClosure6x1x1(it))
					} ?: openOnlineWindow(it)
				}
			}
		}
	}

	@FXML fun removeConnection() {
		connectionsTable.selectionModel.selectedItem?.let {
			if (it === AppConfiguration.currentManagerConnection)
				showError(rootStackPane, "Remove connection", "Unable to remove the selected connection. The connection is in use.")
			else {
				// Removal happens only through the Remove action, which passes this controller and
				// the selected connection to the removal lambda.
				UiAlert(rootStackPane, "Remove connections", "Please note, all the settings associated with this connection will be also removed.", UiAlert.Type.Confirmation)
					.apply {
						addAction("Remove") { UIPreferencesRemoveConnectionInlinedApplyLambda1(this@UIPreferences, it).invoke() }
					}
					.show()
			}
		}
	}

	/**
	 * Shows the spinner and message and hides the support link before the check starts. The
	 * closure gets this controller so it can report the result.
	 */
	@FXML fun checkForUpdates() {
		updateInfo.text = "Checking for updates..."
		updateProgress.isVisible = true
		supportLink.isVisible = false
		updateHBox.isVisible = true
		checkLatestVersion(UIPreferencesCheckForUpdatesClosure(this))
	}

	@FXML fun saveLogger() {
		// The level and directory are written only here, so picking them alone does not change the
		// logger.
		llevel.selectionModel.selectedItem.let {
			AppConfiguration.loggerLevel.set(it)
			loggerDirectory.let {
				AppConfiguration.loggerDirectory.set(it.text)
			}
			info("Logger level changed to $it")
		}
	}

	@FXML fun openLoggerLocation() {
		// The picked directory only fills the text field; saveLogger stores it.
		pickupDirectory(stage, "Choose logging directory") {
			it.absolutePath.let {
				loggerDirectory.text = it
			}
		}
	}

	@FXML fun setDefaultSound() {
		// Clears the stored path; the bound field shows the change at once.
		AppConfiguration.soundFilePath.set("")
	}

	/**
	 * While the subscription switch runs, the toggle and monitoring box stay disabled under a busy
	 * overlay. The closure receives this controller, the overlay and the toggle.
	 */
	@FXML fun switchOnline(ev: ActionEvent) {
		(ev.source as JFXToggleButton).let { c ->
			c.isDisable = true
			//Loading
			UIBusy().let { b ->
				b.startBusy(monitoringPane, monitoringVBox)
				monitoringVBox.isDisable = true
				databaseService.switchMonitoringSubscription(c.isSelected, UIPreferencesSwitchOnlineClosure(this, b, c))
			}
		}
	}

	@FXML fun openSoundFileSearch() {
		(if (AppConfiguration.soundFilePath.get().isNotEmpty()) File(AppConfiguration.soundFilePath.get()).parentFile else null).let {
			pickupFile(stage, "Choose sound file", it, FileChooser.ExtensionFilter("Sound files", "*.mp3", "*.wav"), UIPreferencesOpenSoundFileSearchClosure)
		}
	}

	@FXML fun testSound() {
		playSound()
	}

	/**
	 * Bound settings are already written, so this only hides the update row and closes the dialog.
	 */
	fun save() {
		updateHBox.isVisible = false
		stage.close()
	}

	private fun exportPreferences() {
		pickupDirectory(stage, "Export Application Preferences") {
			UIPreferencesExportPreferencesClosure(this).invoke(it)
		}
	}

	private fun evaluatePermissions() {
		// Appends without clearing: one row per permission except INVALID, with the granted state
		// taken from the manager service.
		for (up in UserPermission.values().filter { it !== UserPermission.INVALID })
			permissionsList.items.add(Permission(managerService.hasPermission(up), up.description))
	}

	fun open() {
		stage.show()
	}
}
