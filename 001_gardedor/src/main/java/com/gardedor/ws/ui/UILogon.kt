/*
 * Drives the logon window, which signs in either to a remote manager or to a local storage
 * directory or archive file, then closes itself on success. initialize wires the form listeners
 * and builds one JavaFX Service whose createTask asks connectLogonTaskSupplier for a task.
 * changeDatabaseLocation swaps that supplier and connectDelegate, so the Connect button and the
 * next restart of the service follow the chosen mode. The remote task authenticates, downloads
 * agents and configurations, links them and fills shared registries. Both tasks bind progress and
 * message to the form, and their succeeded and failed handlers restore the button and unbind the
 * label.
 */
package com.gardedor.ws.ui

import com.gardedor.ws.configurationsRegistry
import com.gardedor.ws.databaseService
import com.gardedor.ws.managerService
import com.gardedor.ws.fdbc.manager.UserPermission
import com.gardedor.ws.service.fine
import com.gardedor.ws.misc.hexString
import com.gardedor.ws.misc.pickupDirectory
import com.gardedor.ws.misc.pickupFile
import com.gardedor.ws.service.severe
import com.gardedor.ws.model.loadAgents
import com.gardedor.ws.model.updateDefaultColors
import com.gardedor.ws.service.bannedAgents
import com.gardedor.ws.ui.preferences.AppConfiguration
import com.gardedor.ws.ManagerConnection
import com.jfoenix.controls.JFXButton
import com.jfoenix.controls.JFXComboBox
import com.jfoenix.controls.JFXSnackbar
import com.jfoenix.controls.JFXSnackbarLayout
import java.io.File
import java.util.HashMap
import java.util.UUID
import javafx.application.Platform
import javafx.beans.binding.Bindings
import javafx.concurrent.Service
import javafx.concurrent.Task
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.canvas.Canvas
import javafx.scene.control.Label
import javafx.scene.control.PasswordField
import javafx.scene.control.ProgressBar
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.stage.Stage
import javafx.util.Duration

/**
 * The FXML controller for the "Logon" view; every lateinit field below is injected from the FXML
 * before initialize runs.
 */
class UILogon : ViewController("Logon") {
    @FXML
    private lateinit var connectBtn: JFXButton

    @FXML
    private lateinit var usernameInput: TextField

    @FXML
    private lateinit var passwordInput: PasswordField

    @FXML
    private lateinit var connectionID: JFXComboBox<String>

    @FXML
    private lateinit var infoLabel: Label

    @FXML
    internal lateinit var connectionIP: TextField

    @FXML
    private lateinit var localStorage: TextField

    @FXML
    private lateinit var mainBox: VBox

    @FXML
    private lateinit var remoteEntries: VBox

    @FXML
    private lateinit var localEntries: VBox

    @FXML
    internal lateinit var progressBox: HBox

    @FXML
    private lateinit var verLabel: Label

    @FXML
    private lateinit var optionInfo: Label

    @FXML
    private lateinit var rootPane: StackPane

    @FXML
    private lateinit var totalProgress: ProgressBar

    @FXML
    private lateinit var progressLabel: Label

    @FXML
    private lateinit var devInfo: Label

    @FXML
    private lateinit var localLabel: Label

    /**
     * True while the remote form is shown; disableConnect and changeDatabaseLocation branch on it.
     */
    private var remoteManager = true

    /**
     * Copied from the combo editor text in connect(); the remote success handler reads it with !!,
     * and connect() only restarts the service once it is non-empty.
     */
    internal var connID: String? = null
    /**
     * Each restart() cancels any running task and calls createTask again, so every attempt gets a
     * fresh Task from the current supplier.
     */
    private var logonService: Service<Boolean>? = null
    private var archiveFileChosen = false
    /**
     * Reassigned by changeDatabaseLocation; the swap only takes effect at the next restart of
     * logonService.
     */
    private var connectLogonTaskSupplier: () -> Task<Boolean> = { createLogonTask() }
    /**
     * Set by the file and directory pickers; both delegates ignore their argument and read this
     * field or the form instead.
     */
    internal var selectedLocalEntity: File? = null
    private val localDelegate: (File?) -> Unit = { openStorage() }
    private val remoteDelegate: (File?) -> Unit = { connect() }
    private var connectDelegate: (File?) -> Unit = remoteDelegate
    /**
     * Absolute path of a chosen directory, and null when an archive file or the remote mode is
     * used.
     */
    internal var localStoragePath: String? = null

    override val root: Parent by fxml()

    private var isDevelVersion = false

    override fun initialize() {
        // First access to canvas creates it lazily; it is pushed behind the form and resized with
        // the root pane.
        rootPane.children.add(canvas)
        rootPane.style = "-fx-background-color: white"
        canvas.toBack()
        canvas.widthProperty().bind(rootPane.widthProperty())
        canvas.heightProperty().bind(rootPane.heightProperty())
        remoteEntries.isVisible = true
        localEntries.isVisible = false
        connectLogonTaskSupplier = { createLogonTask() }
        verLabel.text = "3.0.6"
        devInfo.isVisible = isDevelVersion
        devInfo.text = "(3.0.6)"
        progressBox.isVisible = false
        progressLabel.toFront()
        totalProgress.toBack()
        optionInfo.setOnMouseClicked {
            changeDatabaseLocation()
        }
        // The connections must be loaded before the combo is filled. connKeys keeps the last
        // connection for each name, while the sorted list shows every name.
        AppConfiguration.loadConnections()
        AppConfiguration.loadLoggerPreferences()
        AppConfiguration.loadLastLocations()
        val connKeys = HashMap<String?, ManagerConnection?>()
        AppConfiguration.connections.forEach {
            connKeys[it.name] = it
        }
        val keys = AppConfiguration.connections.map { i -> i.name }.sorted()
        connectionID.items.addAll(keys)
        infoLabel.text = ""
        totalProgress.progress = 0.0
        // This listener receives the controller and the name-to-connection map; the connect-button
        // listener below is registered separately on the same property.
        connectionID.valueProperty().addListener(UILogonInitializeClosure3<String>(this, connKeys))
        logonService = object : Service<Boolean>() {
            override fun createTask(): Task<Boolean> {
                return connectLogonTaskSupplier()
            }
        }
        // Any edit re-runs disableConnect, so the button is enabled only while the current mode's
        // required fields are non-blank.
        usernameInput.textProperty().addListener { _, _, _ -> connectBtn.isDisable = disableConnect() }
        passwordInput.textProperty().addListener { _, _, _ -> connectBtn.isDisable = disableConnect() }
        connectionIP.textProperty().addListener { _, _, _ -> connectBtn.isDisable = disableConnect() }
        connectionID.valueProperty().addListener { _, _, _ -> connectBtn.isDisable = disableConnect() }
        localStorage.textProperty().addListener { _, _, _ -> connectBtn.isDisable = disableConnect() }
        // Enter in the password field starts connect() only when the button is enabled.
        passwordInput.setOnAction {
            if (!connectBtn.isDisable) {
                connect()
            }
        }
        // Deferred so focus is requested after the window has been laid out.
        Platform.runLater {
            connectBtn.requestFocus()
        }
    }

    private fun createLogonTask(): Task<Boolean> {
        val task = object : Task<Boolean>() {
            // call() runs on a background thread, so the box is shown through runLater.
            // updateProgress and updateMessage reach totalProgress and infoLabel through the
            // bindings made below.
            override fun call(): Boolean {
                Platform.runLater { progressBox.isVisible = true }
                updateProgress(0.0, 1.0)
                updateMessage("Connecting ...")
                val addr = connectionIP.text.trim().split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val fmi = managerService
                val result = fmi.authenticate(addr[0], Integer.valueOf(addr[1]), usernameInput.text.trim(),
                    passwordInput.text.trim())
                if (!result) {
                    updateMessage("Authentication failed.")
                    return false
                }
                updateMessage("Downloading agents ...")
                updateProgress(0.3, 1.0)
                val allowedAgents = fmi.downloadAgents(bannedAgents)
                updateMessage("Downloading configurations ...")
                val confs = fmi.downloadConfigurations()
                updateProgress(0.8, 1.0)
                updateMessage("Initializing ...")
                // Comparing both halves of the UUID is the same as UUID equality. Agents with no
                // committed UUID, or with no matching configuration, stay unlinked.
                allowedAgents.filter { a -> a.commitedConfigurationUUID != null }.forEach { a ->
                    val configuration = confs.firstOrNull { c ->
                        a.commitedConfigurationUUID!!.leastSignificantBits == c.uuid.leastSignificantBits &&
                                a.commitedConfigurationUUID!!.mostSignificantBits == c.uuid.mostSignificantBits
                    }
                    if (configuration != null) {
                        a.configuration = configuration
                        configuration.attachedAgents.add(a)
                    }
                }
                // Agents are loaded after linking, so each one already carries its configuration.
                loadAgents(allowedAgents)
                for (mc in confs) {
                    configurationsRegistry[mc.uuid] = mc
                    // Every downloaded configuration is registered under its UUID, even one with
                    // no attached agents.
                    mc.attachedAgents.sort()
                    fine("Downloaded profile: " + mc.uuid + " => " + mc.uuid.leastSignificantBits.hexString() +
                            ' ' + mc.uuid.mostSignificantBits.hexString())
                }
                updateProgress(1.0, 1.0)
                return true
            }
        }
        // Runs on the FX thread. On false, unbinding leaves the last message ("Authentication
        // failed.") on the label and re-enables the button.
        task.setOnSucceeded {
            val result = it.source.value as Boolean
            if (result) {
                AppConfiguration.setConfigurationRoot(connID!!, connectionIP.text.trim())
                AppConfiguration.currentConnection.set(
                    "$connID v${managerService.managerVersion} [${connectionIP.text.trim()}]")
                AppConfiguration.currentUser.set(usernameInput.text.trim())
                updateDefaultColors()
                // Monitoring is subscribed only when the user holds VIEW_ONLINE and the online
                // monitoring preference is on.
                if (managerService.hasPermission(UserPermission.VIEW_ONLINE) &&
                    AppConfiguration.onlineMonitoringEnabled.get()
                ) {
                    databaseService.switchMonitoringSubscription(true, UILogonCreateLogonTaskClosure1x4)
                }
                val stage = connectBtn.scene.window as Stage
                stage.close()
            } else {
                if (infoLabel.textProperty().isBound) {
                    infoLabel.textProperty().unbind()
                }
                connectBtn.isDisable = false
            }
        }
        // The exception message is shown if there is one, otherwise a fixed text; the exception is
        // then logged through severe.
        task.setOnFailed {
            if (infoLabel.textProperty().isBound) {
                infoLabel.textProperty().unbind()
            }
            val exc = it.source.exception
            val errorMessage = if (exc != null) exc.message else "Authentication failed."
            showError(errorMessage)
            connectBtn.isDisable = false
            severe(null, it.source.exception)
        }
        // Binding a property that is already bound replaces the old binding, so each new task
        // takes over the bar and the label.
        totalProgress.progressProperty().bind(task.progressProperty())
        infoLabel.textProperty().bind(task.messageProperty())
        return task
    }

    private fun createLocalLogonTask(): Task<Boolean> {
        // The steps of this task are defined in its own class, which receives this controller.
        val task = UILogonCreateLocalLogonTaskTaskClosure(this)
        task.setOnSucceeded {
            val result = it.source.value as Boolean
            if (result) {
                val connectionLocalIP = "localhost"
                // A name-based UUID of the path bytes, so the same storage path always yields the
                // same connection ID.
                val connLocalID = UUID.nameUUIDFromBytes(localStoragePath?.toByteArray())
                AppConfiguration.setConfigurationRoot(connLocalID.toString(), connectionLocalIP)
                AppConfiguration.currentConnection.set("$connLocalID [$connectionLocalIP]")
                val stage = connectBtn.scene.window as Stage
                stage.close()
            } else {
                if (infoLabel.textProperty().isBound) {
                    infoLabel.textProperty().unbind()
                }
                connectBtn.isDisable = false
            }
        }
        task.setOnFailed {
            if (infoLabel.textProperty().isBound) {
                infoLabel.textProperty().unbind()
            }
            connectBtn.isDisable = false
            progressBox.isVisible = false
            showError(it.source.exception.message)
            severe(null, it.source.exception)
        }
        // The progress label text is recomputed from the task each time its progress changes.
        progressLabel.textProperty().bind(Bindings.createStringBinding(UILogonCreateLocalLogonTaskClosure3(task),
            task.progressProperty()))
        infoLabel.textProperty().bind(task.messageProperty())
        totalProgress.progressProperty().bind(task.progressProperty())
        return task
    }

    /**
     * Returns true when the button must be disabled. Text made only of spaces counts as empty,
     * because each field is trimmed first.
     */
    private fun disableConnect(): Boolean {
        if (remoteManager) {
            if (usernameInput.text.trim().isEmpty()) {
                return true
            }
            if (passwordInput.text.trim().isEmpty()) {
                return true
            }
            if (connectionIP.text.trim().isEmpty()) {
                return true
            }
            if (connectionID.selectionModel.selectedItem == null || connectionID.value == null ||
                connectionID.value.trim().isEmpty()
            ) {
                return true
            }
        } else {
            if (localStorage.text == null || localStorage.text.trim().isEmpty()) {
                return true
            }
        }
        return false
    }

    // Toggles between the remote manager logon and the local storage logon
    private fun changeDatabaseLocation() {
        if (remoteManager) {
            optionInfo.text = "SWITCH TO REMOTE"
            // From here on, the next restart builds a local task and Connect calls openStorage.
            connectLogonTaskSupplier = { createLocalLogonTask() }
            connectDelegate = localDelegate
        } else {
            optionInfo.text = "SWITCH TO LOCAL"
            connectLogonTaskSupplier = { createLogonTask() }
            connectDelegate = remoteDelegate
        }
        // The mode is flipped only after the branch above has read its old value.
        remoteManager = !remoteManager
        remoteEntries.isVisible = remoteManager
        localEntries.isVisible = !remoteManager
        connectBtn.isDisable = disableConnect()
    }

    /**
     * Used in local mode. With no selection it shows an error that names the entry expected by the
     * current storage or archive choice.
     */
    private fun openStorage() {
        if (selectedLocalEntity != null) {
            localStoragePath = selectedLocalEntity!!.absolutePath
            // For an archive file the path is cleared, so only a directory keeps localStoragePath
            // set.
            if (selectedLocalEntity!!.isFile) {
                localStoragePath = null
            }
            // Stays disabled until a task handler re-enables it.
            connectBtn.isDisable = true
            logonService?.restart()
        } else {
            var entry = "storage directory"
            if (archiveFileChosen) {
                entry = "archive file"
            }
            showError("No " + entry + " specified.")
        }
    }

    private fun connect() {
        // A remote logon never keeps a local path from an earlier attempt.
        localStoragePath = null
        val username = usernameInput.text.trim()
        val password = passwordInput.text.trim()
        val fdmAddress = connectionIP.text.trim()
        // Unbinding frees the label from the previous task's message before new errors are shown.
        if (infoLabel.textProperty().isBound) {
            infoLabel.textProperty().unbind()
        }
        // The editor text is used, so a typed name that is not in the list is accepted.
        connID = connectionID.editor.text
        if (connID == null || connID!!.isEmpty()) {
            showError("No connection ID specified.")
        } else if (fdmAddress.isEmpty()) {
            showError("No address selected.")
        } else if (username.isEmpty()) {
            showError("No username specified.")
        } else if (password.isEmpty()) {
            showError("No password specified.")
        } else {
            // "host:" becomes ["host"] because trailing empty parts are dropped, which fails the
            // two-part check below.
            val addr = fdmAddress.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (addr.size != 2) {
                showError("Invalid Manager Address.")
                connectBtn.isDisable = false
            } else {
                connectBtn.isDisable = true
                logonService?.restart()
            }
        }
    }

    /**
     * A null error hides the label. Otherwise a snackbar is shown for three seconds through
     * runLater, so it can be called from any handler.
     */
    private fun showError(error: String?) {
        if (error == null) {
            infoLabel.text = null
            infoLabel.isVisible = false
        } else {
            Platform.runLater {
                snackBar.fireEvent(JFXSnackbar.SnackbarEvent(JFXSnackbarLayout(error), Duration.seconds(3.0), null))
            }
        }
    }

    /**
     * Created on the first error and attached to rootPane.
     */
    private val snackBar: JFXSnackbar by lazy {
        JFXSnackbar(rootPane)
    }

    /**
     * Built once by the closure on first access, which happens in initialize.
     */
    private val canvas: Canvas by lazy(UILogonCanvasClosure2)

    /**
     * Switches to directory mode and clears the path text; selectedLocalEntity keeps any earlier
     * pick.
     */
    @FXML
    fun storage(event: ActionEvent) {
        localStorage.text = null
        localLabel.text = "Database local storage"
        archiveFileChosen = false
    }

    /**
     * Switches to archive mode; localStorageOpen then opens a file picker instead of a directory
     * picker.
     */
    @FXML
    fun archive(event: ActionEvent) {
        localStorage.text = null
        localLabel.text = "Database archive file"
        archiveFileChosen = true
    }

    @FXML
    fun localStorageOpen(event: ActionEvent) {
        if (archiveFileChosen) {
            val scene = mainBox.scene
            // Setting the text fires its listener, which re-evaluates the button.
            pickupFile(scene.window, "Archive File") { entity ->
                selectedLocalEntity = entity
                localStorage.text = entity.absolutePath
            }
        } else {
            val scene = mainBox.scene
            pickupDirectory(scene.window, "Local Storage", AppConfiguration.lastLocalStorageLocation) { entity ->
                selectedLocalEntity = entity
                // The parent directory is remembered as the starting point for the next directory
                // picker.
                AppConfiguration.lastLocalStorageLocation = entity.parentFile
                localStorage.text = entity.absolutePath
            }
        }
    }

    /**
     * Goes to connect() or openStorage(), depending on the mode set by changeDatabaseLocation.
     */
    @FXML
    fun connectAction(event: ActionEvent) {
        connectDelegate(selectedLocalEntity)
    }

}
