/*
 * Runs a JavaFX login screen that gathers a username, password and saved connection, then signs in
 * to a manager and downloads data before closing its window. initialize loads the saved
 * connections into the combo box, builds a Service whose tasks come from createLoginTask, and
 * re-checks the Connect button whenever an input changes. connect validates the inputs, stores the
 * parsed address in currentManagerAddress and restarts the service. The background task then
 * authenticates, waits for authResult and downloads data. Its success and failure handlers run
 * back on the UI thread, where they either close the stage or show an error and re-enable the
 * button. A canvas behind the form draws an oval whose color follows the admin-mode checkbox.
 */
package com.gardedor.ws.ui

import com.gardedor.common.GardedorInfo
import com.gardedor.ws.AppConfiguration
import com.gardedor.ws.ManagerConnection
import com.gardedor.ws.Session
import com.gardedor.ws.comm.AuthenticationResult
import com.gardedor.ws.comm.authResult
import com.gardedor.ws.extensions.hexString
import com.gardedor.ws.model.APPLICATIONS
import com.gardedor.ws.model.User
import com.gardedor.ws.profilesRegistry
import com.gardedor.ws.service
import com.gardedor.ws.service.DataService
import com.gardedor.ws.service.fine
import com.gardedor.ws.service.parseAddress
import com.gardedor.ws.service.severe
import com.jfoenix.controls.JFXComboBox
import com.jfoenix.controls.JFXSnackbar
import com.jfoenix.controls.JFXSnackbarLayout
import java.net.InetSocketAddress
import java.util.HashMap
import javafx.application.Platform
import javafx.concurrent.Service
import javafx.concurrent.Task
import javafx.concurrent.WorkerStateEvent
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.geometry.Pos
import javafx.scene.Parent
import javafx.scene.canvas.Canvas
import javafx.scene.canvas.GraphicsContext
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.control.PasswordField
import javafx.scene.control.ProgressBar
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.stage.Stage
import javafx.util.Duration
import kotlin.math.sqrt

class LoginView : View("Login") {
    @FXML
    private lateinit var connectBtn: Button

    @FXML
    private lateinit var usernameInput: TextField

    @FXML
    private lateinit var passwordInput: PasswordField

    @FXML
    private lateinit var connectionID: JFXComboBox<String>

    @FXML
    private lateinit var infoLabel: Label

    @FXML
    private lateinit var connectionIP: TextField

    @FXML
    private lateinit var remoteEntries: VBox

    @FXML
    private lateinit var progressBox: HBox

    @FXML
    private lateinit var verLabel: Label

    @FXML
    lateinit var rootPane: StackPane

    @FXML
    private lateinit var totalProgress: ProgressBar

    @FXML
    private lateinit var progressLabel: Label

    @FXML
    private lateinit var adminMode: CheckBox

    /**
     * Taken from the combo box editor text in connect, so it can hold typed text that matches no
     * saved entry; the success handler reads it with !! after connect has rejected empty values.
     */
    private var connID: String? = null

    private var logonService: Service<Boolean>? = null
    /**
     * Called by logonService.createTask, so each restart builds a fresh Task with new progress and
     * message bindings.
     */
    private var connectLogonTaskSupplier: () -> Task<Boolean> = { createLoginTask() }
    private val productStatus = GardedorInfo.productPhase
    private val snackBar: JFXSnackbar by lazy(LoginViewSnackBarClosure2(this))
    private var currentManagerAddress: InetSocketAddress? = null

    private  var bg: Canvas = canvas()

    override val root: Parent by fxml()

    private fun canvas(): Canvas {
        val canvas = Canvas()
        canvas.widthProperty().addListener { _, _, _ -> redraw(canvas) }
        canvas.heightProperty().addListener { _, _, _ -> redraw(canvas) }
        return canvas
    }

    /**
     * Paints white over the whole canvas, then draws a 607 by 890 oval at x 309, centred
     * vertically. For a canvas 800 high the oval's top is 400 - 445 = -45, so it runs past both
     * the top and bottom edges.
     */
    private fun redraw(canvas: Canvas) {
        val w = 607.0
        val h = 890.0
        val g: GraphicsContext = canvas.graphicsContext2D
        g.fill = Color.WHITE
        g.fillRect(0.0, 0.0, canvas.width, canvas.height)
        g.fill = if (adminMode.isSelected) Color.BLACK else Color.web("#2546CF")
        g.fillOval(309.0, canvas.height / 2 - h / 2, w, h)
    }

    /**
     * Needs rootPane to be injected. The size bindings fire the width and height listeners set up
     * in canvas(), so binding them is what triggers the first redraw.
     */
    private fun updateCanvas() {
        bg = canvas()
        rootPane.children.add(bg)
        bg.toBack()
        bg.widthProperty().bind(rootPane.widthProperty())
        bg.heightProperty().bind(rootPane.heightProperty())
    }

    // Rotated version ribbon in the top-right corner, shown for non-release builds
    private fun badge() {
        val label = Label("4.0.2")
        label.style = "-fx-font-size: 14; -fx-text-fill: white; -fx-font-family: 'Asap SemiBold';"

        val pane = StackPane()
        pane.style = "-fx-background-color: red;"
        pane.alignment = Pos.CENTER
        pane.children.add(label)

        pane.rotate = 45.0
        pane.prefWidth = 200.0
        pane.prefHeight = 40.0
        pane.maxWidth = pane.prefWidth
        pane.maxHeight = pane.prefHeight

        // With a 40 high pane, translateY is about 28.3. translateX tracks the root width minus
        // about 141.4 (200 divided by the square root of 2), which keeps the rotated band in the
        // corner when the window is resized.
        pane.translateY = pane.prefHeight / sqrt(2.0)
        pane.translateXProperty().bind(rootPane.widthProperty().subtract(pane.prefWidth / sqrt(2.0)))

        rootPane.children.add(pane)
        pane.toFront()
    }

    override fun initialize() {
        rootPane.style = "-fx-background-color: white"
        rootPane.children.add(bg)
        updateCanvas()

        if (productStatus != GardedorInfo.ProductPhase.RELEASE) badge()

        // redraw only runs when the canvas size changes, so toggling admin mode replaces the
        // canvas to repaint it in the other color.
        adminMode.selectedProperty().addListener { _, _, _ ->
            rootPane.children.remove(bg)
            updateCanvas()
        }

        AppConfiguration.adminModeSelected.bind(adminMode.selectedProperty())
        remoteEntries.isVisible = true

        connectLogonTaskSupplier = { createLoginTask() }
        verLabel.text = "4.0.2"
        progressBox.isVisible = false
        progressLabel.toFront()
        totalProgress.toBack()

        AppConfiguration.loadConnections()
        AppConfiguration.loadLoggerPreferences()
        AppConfiguration.loadLastLocations()

        // Maps each connection name to its entry, and a later duplicate name replaces an earlier
        // one. keys is built from the list itself, so a duplicate name still appears twice in the
        // combo box.
        val connKeys = HashMap<String, ManagerConnection>()
        AppConfiguration.connections.forEach { connKeys[it.name] = it }
        val keys = AppConfiguration.connections.map { it.name }.sorted()
        connectionID.items.addAll(keys)

        infoLabel.text = ""
        totalProgress.progress = 0.0

        connectionID.valueProperty().addListener { _, _, newValue ->
            connKeys[newValue]?.also { connection ->
                Platform.runLater { connectionIP.text = connection.address }
            }
        }

        logonService = object : Service<Boolean>() {
            override fun createTask(): Task<Boolean> = connectLogonTaskSupplier()
        }

        // The four listeners all recompute the same rule, so any edit to any input re-evaluates
        // the whole form.
        usernameInput.textProperty().addListener { _, _, _ -> connectBtn.isDisable = disableConnect() }
        passwordInput.textProperty().addListener { _, _, _ -> connectBtn.isDisable = disableConnect() }
        connectionIP.textProperty().addListener { _, _, _ -> connectBtn.isDisable = disableConnect() }
        connectionID.valueProperty().addListener { _, _, _ -> connectBtn.isDisable = disableConnect() }
        // Pressing Enter in the password field only connects when the button is enabled, which
        // applies the same checks as clicking.
        passwordInput.setOnAction { if (!connectBtn.isDisable) connect() }

        Platform.runLater { connectBtn.requestFocus() }
    }

    private fun createLoginTask(): Task<Boolean> {
        val task = object : Task<Boolean>() {
            override fun call(): Boolean {
                Platform.runLater { progressBox.isVisible = true }
                updateProgress(0.0, 1.0)
                updateMessage("Connecting ...")
                // The trim predicate removes every character at or below the space character,
                // including control characters, from both ends.
                val username = usernameInput.text.trim { it <= ' ' }
                Session.userName.set(username)
                val fdbc = service

                fdbc.authenticate(
                    currentManagerAddress!!.hostString,
                    currentManagerAddress!!.port,
                    username,
                    passwordInput.text.trim { it <= ' ' })

                // Authentication completes asynchronously; poll until a result is set
                while (authResult.get() == null) Thread.sleep(300)
                val authenticationResult = authResult.get()

                if (authenticationResult !== AuthenticationResult.Ok) {
                    updateMessage("Authentication failed.")
                    Platform.runLater { progressBox.isVisible = false }
                    return false
                }

                // Any exception thrown while downloading fails the task, which sends control to
                // setOnFailed and not to the false-result path.
                download(fdbc)

                return true
            }

            private fun download(fdbc: DataService) {
                updateMessage("Downloading applications ...")
                updateProgress(0.3, 1.0)
                for (it in fdbc.downloadApplications())
                    APPLICATIONS[it.id] = it

                // In admin mode only the applications are fetched, so the bar stops at 0.3 before
                // the task succeeds.
                if (AppConfiguration.adminModeSelected.get()) return

                updateMessage("Downloading profiles ...")
                val confs = fdbc.downloadProfiles()

                updateProgress(0.5, 1.0)
                updateMessage("Downloading symbols ...")
                fdbc.pullAllSymbols()

                updateProgress(0.7, 1.0)
                service.getAllExceptionAliases(LoginViewCreateLoginTaskTaskDownloadClosure1x2)
                updateMessage("Initializing ...")
                // Profiles are registered only after symbols and exception aliases have been
                // requested, and each one is keyed by its profile id.
                for (mc in confs) {
                    profilesRegistry[mc.profileInfo.id] = mc
                    fine("Downloaded profile: ${mc.profileInfo.id} => ${mc.profileInfo.id.leastSignificantBits.hexString()} ${mc.profileInfo.id.mostSignificantBits.hexString()}")
                }

                updateProgress(1.0, 1.0)
            }
        }
        // A false result means authentication was refused. Unbinding the label keeps the failure
        // message and lets later code set the label text directly.
        task.setOnSucceeded { event: WorkerStateEvent ->
            val result = event.source.value as Boolean
            if (!result) {
                infoLabel.textProperty().unbind()
                connectBtn.isDisable = false
                return@setOnSucceeded
            }

            // The configuration root and the connection label both use the trimmed address text,
            // while parseAddress was given the untrimmed text.
            AppConfiguration.setConfigurationRoot(connID!!, connectionIP.text.trim { it <= ' ' })

            AppConfiguration.currentConnection.set(
                "$connID[${connectionIP.text.trim { it <= ' ' }}] server: ${Session.managerVersionBuild.get()} "
            )

            // Online data is subscribed to only when the user has the ViewOnline permission and
            // online monitoring is enabled.
            if (Session.hasPermission(User.Permission.ViewOnline) && AppConfiguration.onlineMonitoringEnabled.get())
                service.subscribeToOnlineDataService(true, LoginViewCreateLoginTaskClosure1x3)

            (connectBtn.scene.window as Stage).close()
        }
        task.setOnFailed { event: WorkerStateEvent ->
            infoLabel.textProperty().unbind()

            val exception = event.source.exception
            val errorMessage = exception?.message ?: "Authentication failed."
            showError(errorMessage)

            connectBtn.isDisable = false
            severe(ex = event.source.exception)
        }

        // Each new task takes over the bar and label bindings. The handlers and connect unbind the
        // label so showError can take over afterwards.
        totalProgress.progressProperty().bind(task.progressProperty())
        infoLabel.textProperty().bind(task.messageProperty())
        return task
    }

    /**
     * Returns true when any field, once trimmed, is empty, or when the combo box has no selection
     * or value. This keeps the button disabled until all four inputs are filled in.
     */
    private fun disableConnect(): Boolean {
        return when {
            usernameInput.text.trim { it <= ' ' }.isEmpty() -> true
            passwordInput.text.trim { it <= ' ' }.isEmpty() -> true
            connectionIP.text.trim { it <= ' ' }.isEmpty() -> true
            connectionID.selectionModel.selectedItem == null -> true
            connectionID.value == null -> true
            connectionID.value.trim { it <= ' ' }.isEmpty() -> true
            else -> false
        }
    }

    private fun connect() {
        val username = usernameInput.text.trim { it <= ' ' }
        val password = passwordInput.text.trim { it <= ' ' }
        val managerAddress = connectionIP.text.trim { it <= ' ' }
        infoLabel.textProperty().unbind()

        // The checks below stop at the first empty value, in this order: connection ID, address,
        // username, then password.
        connID = connectionID.editor.text

        when {
            connID.isNullOrEmpty() -> {
                showError("No connection ID specified.")
                return
            }
            managerAddress.isEmpty() -> {
                showError("No address selected.")
                return
            }
            username.isEmpty() -> {
                showError("No username specified.")
                return
            }
            password.isEmpty() -> {
                showError("No password specified.")
                return
            }
        }

        // A null result stops the sign-in and shows an error, and the service is not restarted.
        currentManagerAddress = parseAddress(connectionIP.text, 9443)

        if (currentManagerAddress == null) {
            showError("Invalid Manager address.")
            connectBtn.isDisable = false
            return
        }

        connectBtn.isDisable = true
        // restart cancels any running task and starts a new one from connectLogonTaskSupplier.
        logonService?.restart()
    }

    /**
     * A null message clears and hides the info label. Any other message is shown for three seconds
     * in the snackbar, posted to the UI thread so it is safe to call from any thread.
     */
    private fun showError(error: String?) {
        if (error == null) {
            infoLabel.text = null
            infoLabel.isVisible = false
            return
        }

        Platform.runLater {
            snackBar.fireEvent(JFXSnackbar.SnackbarEvent(JFXSnackbarLayout(error), Duration.seconds(3.0), null))
        }
    }

    /**
     * Handler wired from the FXML for the Connect button. It goes through the same validation as
     * pressing Enter.
     */
    @FXML
    fun connectAction(event: ActionEvent) {
        connect()
    }
}
