/*
 * Runs the preferences screen and its update check. checkLatestVersion fetches a version list on a
 * daemon thread and passes a newer fix release's name, or null, to a callback on that worker
 * thread, so checkForUpdates moves back onto the JavaFX thread before updating its controls.
 * UiPreferences gets its controls from FXML, and initialize ties four tab labels to the
 * selectedTab property, whose listener calls switchTab to show one pane of a stack. It also binds
 * the update-check setting to a checkbox, loads logger, connection and permission data from
 * AppConfiguration and Session, and lets a connection be renamed only to a name no other
 * connection uses.
 */
package com.gardedor.ws.ui.preferences

import com.gardedor.common.Version
import com.gardedor.ws.AppConfiguration
import com.gardedor.ws.Defaults
import com.gardedor.ws.ManagerConnection
import com.gardedor.ws.Session
import com.gardedor.ws.model.User
import com.gardedor.ws.openWebBrowser
import com.gardedor.ws.service.info
import com.gardedor.ws.service.severe
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.UiAlert
import com.gardedor.ws.ui.common.pickupDirectory
import com.gardedor.ws.ui.common.showError
import com.jfoenix.controls.JFXSpinner
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.logging.Level
import javafx.animation.FadeTransition
import javafx.application.Platform
import javafx.beans.property.SimpleObjectProperty
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.control.TextField
import javafx.scene.control.cell.PropertyValueFactory
import javafx.scene.control.cell.TextFieldTableCell
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.util.Duration
import javafx.util.StringConverter
import kotlin.concurrent.thread

/**
 * Base address of the update files; checkLatestVersion appends the version list's file name to it.
 */
private const val BIN_URL = "http://bin.updates.example"

/** Time span shown and kept by the online monitoring board: the last 10 minutes. */
const val ONLINE_TIME_WINDOW_SECS = 600L
/**
 * The same window in milliseconds: 600 × 1000 = 600000.
 */
const val ONLINE_TIME_WINDOW_MILLIS = ONLINE_TIME_WINDOW_SECS * 1000L

// The application defaults under the older generation's name
typealias DefaultAppSettings = Defaults

// Time of the online charts' axis
val formatShortTime = SimpleDateFormat("HH:mm")

// Date and time to the millisecond, as exported execution stacks carry them
val preciseFormatDateTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")

/**
 * Asks the update server whether a newer fix release exists for the current netVersion and reports
 * it through onResponse, which receives the release name or null. The request runs on its own
 * thread, and the callback is invoked once from that thread, after the try block, whether the
 * check succeeded, found nothing or failed.
 */
fun checkLatestVersion(onResponse: (String?) -> Unit) {
    val urlPath = "${BIN_URL}/version.txt"

    // It is a daemon thread, so an unanswered request does not keep the JVM running at exit.
    thread(isDaemon = true, start = true) {
        var responseText: String? = null

        try {
            val url = URL(urlPath)
            val con = url.openConnection() as HttpURLConnection
            con.setRequestProperty("User-Agent", "Nimbus")
            con.requestMethod = "GET"

            // Reading responseCode sends the request, and any status other than 200 skips parsing
            // and leaves the result null.
            val responseCode: Int = con.responseCode

            if (HttpURLConnection.HTTP_OK == responseCode) {
                val inRead = BufferedReader(InputStreamReader(con.inputStream))
                val response = StringBuilder()
                var responseLine: String? = null
                var latestVersion: Version? = null

                // Reads line by line and stops at the end of the stream or at the first empty
                // line, whichever comes first.
                while (inRead.readLine().also { responseLine = it } != null) {
                    if (responseLine.isNullOrEmpty()) break

                    response.append(responseLine)
                    // A line that Version cannot parse becomes Version.INVALID instead of throwing
                    // out of the loop.
                    val respVersion = runCatching { Version(responseLine!!) }.getOrDefault(Version.INVALID)

                    // Only the first line whose netVersion matches the running one is taken, and
                    // lines after it are not read.
                    if (respVersion.netVersion.equals(Version.CURRENT.netVersion)) {
                        latestVersion = respVersion
                        break
                    }
                }

                inRead.close()
                latestVersion?.let {
                    // Reports only a strictly higher fix. With a running fixNumber of 2, a
                    // matching line with fixNumber 3 gives its name, while 2 or lower leaves null.
                    // No matching line also leaves null.
                    if (it.fixNumber > Version.CURRENT.fixNumber) {
                        responseText = it.name
                    }
                }
            }
        } catch (t: Throwable) {
            // Any failure, from the connection to the stream, is logged, and the callback still
            // runs with null.
            severe(t = t)
        }
        // Runs on the worker thread, so code that touches JavaFX controls must hop to the UI
        // thread, as checkForUpdates does.
        onResponse.invoke(responseText)
    }
}

/**
 * The About pane comes from a separate View and shares the uiTabs stack with the three panes
 * loaded from this layout.
 */
class UiPreferences : View("preferences/Preferences") {

    @FXML internal lateinit var rootStackPane: StackPane

    @FXML internal lateinit var connectionsTable: TableView<ManagerConnection>

    @FXML private lateinit var connIDCol: TableColumn<ManagerConnection, String>
    @FXML private lateinit var addressCol: TableColumn<ManagerConnection, String>
    @FXML private lateinit var llevel: ComboBox<Level>
    @FXML internal lateinit var loggerDirectory: TextField
    @FXML private lateinit var permissionsList: ListView<Permission>
    @FXML private lateinit var autoCheck: CheckBox

    @FXML private lateinit var updateProgress: JFXSpinner
    @FXML private lateinit var updateInfo: Label
    @FXML private lateinit var updateHBox: HBox
    @FXML private lateinit var supportLink: Hyperlink
    @FXML private lateinit var permsInfo: Label

    @FXML private lateinit var uiGeneralTab: VBox
    @FXML private lateinit var uiConnectionsTab: VBox
    @FXML private lateinit var uiPermissionsTab: VBox
    @FXML private lateinit var uiTabs: StackPane
    @FXML private lateinit var uiTabLabels: HBox
    @FXML private lateinit var uiPermissionsLabel: Label
    @FXML private lateinit var uiGeneralLabel: Label
    @FXML private lateinit var uiAboutLabel: Label
    @FXML private lateinit var uiConnectionsLabel: Label

    /**
     * Current tab; changing it fires the listener set in initialize, which calls switchTab.
     */
    private val selectedTab =  SimpleObjectProperty(Tab.GENERAL)

    /**
     * Built when this view is constructed; initialize adds its root to uiTabs so switchTab can
     * show it like the other panes.
     */
    private val uiAboutTab: Parent = UiAbout().root

    override val root: Parent by fxml()

    override fun initialize() {
        // The update status row stays hidden until checkForUpdates shows it.
        updateHBox.isVisible = false
        supportLink.isVisited = false
        uiTabs.children.add(uiAboutTab)

        selectedTab.addListener { _, _, newValue ->
            switchTab(newValue)
        }

        // The property already holds GENERAL, and its listener fires only on a change, so the
        // first pane has to be shown directly. For the same reason, clicking the label of the tab
        // already selected does nothing.
        switchTab(Tab.GENERAL)

        uiGeneralLabel.setOnMouseClicked { selectedTab.value = Tab.GENERAL }
        uiPermissionsLabel.setOnMouseClicked { selectedTab.value = Tab.PERMISSIONS }
        uiAboutLabel.setOnMouseClicked { selectedTab.value = Tab.ABOUT }
        uiConnectionsLabel.setOnMouseClicked { selectedTab.value = Tab.CONNECTIONS }

        // Any existing binding is dropped first. The checkbox then takes the stored value before
        // the setting is bound to it, so the binding does not replace the stored value with the
        // checkbox's default state.
        if (AppConfiguration.autoCheckForUpdates.isBound) {
            AppConfiguration.autoCheckForUpdates.unbind()
        }

        autoCheck.isSelected = AppConfiguration.autoCheckForUpdates.get()
        AppConfiguration.autoCheckForUpdates.bind(autoCheck.selectedProperty())

        supportLink.setOnAction { openWebBrowser("http://downloads.example") }

        // ALL is preselected here and replaced by the stored level near the end of initialize.
        llevel.items.addAll(Level.ALL, Level.FINEST, Level.FINER, Level.FINE, Level.INFO, Level.WARNING, Level.SEVERE)
        llevel.selectionModel.select(Level.ALL)

        // The columns read the name and address properties of each ManagerConnection.
        connIDCol.cellValueFactory = PropertyValueFactory("name")
        addressCol.cellValueFactory = PropertyValueFactory("address")

        // Clears every selection right after it happens, which keeps the list display-only. The
        // clear is deferred with runLater rather than done inside the selection change itself.
        permissionsList.selectionModel.selectedItemProperty().addListener { _, _, _ ->
            Platform.runLater { permissionsList.selectionModel.clearSelection() }
        }
        loggerDirectory.setOnMouseClicked {
            pickupDirectory(owner = rootStackPane.scene.window,
                    windowTitle = "Choose logging directory",
                    onDirectorySelected = UiPreferencesInitializeClosure8x1(this))
        }
        // Name cells are edited as text, and the converter's fromString decides which name is
        // kept.
        connIDCol.setCellFactory(TextFieldTableCell.forTableColumn(object : StringConverter<String>() {
            override fun toString(obj: String): String {
                return obj
            }

            override fun fromString(connId: String): String {
                // The connection in the row being edited.
                val c = connectionsTable.items[connectionsTable.editingCell.row]
                // rename only if no other connection already uses this name
                if (AppConfiguration.connections.stream().noneMatch { it !== c && it.name == connId }) {
                    c.name = connId
                    // Persists the connection under the new name with its unchanged address.
                    AppConfiguration.storeConnection(connId, c.address)
                }
                // Returning c.name makes a rejected name snap back: renaming B to A while another
                // connection is named A leaves B in the cell and in storage. Keeping the same name
                // passes the check, because c itself is excluded by identity.
                return c.name
            }
        }))

        // Copies the configured connections into the table's own list.
        connectionsTable.items.addAll(AppConfiguration.connections)

        permissionsList.setCellFactory {
            object : ListCell<Permission>() {
                override fun updateItem(item: Permission?, empty: Boolean) {
                    super.updateItem(item, empty)
                    // Cleared first so a reused cell on an empty row shows no stale text.
                    text = null
                    item?.also { text = it.description }
                }
            }
        }

        // Loads the stored logger settings, overriding the preselected ALL.
        loggerDirectory.text = AppConfiguration.loggerDirectory.get()
        llevel.selectionModel.select(AppConfiguration.loggerLevel.get())

        evaluatePermissions()
    }

    /**
     * Shows one pane of the uiTabs stack and marks its label. Every pane is hidden and every label
     * loses the selected style; then the chosen pair is brought to the front, made visible, styled
     * and faded in from full transparency over 600 ms.
     */
    private fun switchTab(selectedTab: Tab) {

        uiTabs.children.forEach {
            it.isVisible = false
        }

        uiTabLabels.children.forEach { it.styleClass.remove("link-tab-selected-css") }

        val tab = when (selectedTab) {
            Tab.GENERAL -> Pair(uiGeneralTab, uiGeneralLabel)
            Tab.CONNECTIONS -> Pair(uiConnectionsTab, uiConnectionsLabel)
            Tab.PERMISSIONS -> Pair(uiPermissionsTab, uiPermissionsLabel)
            Tab.ABOUT -> Pair(uiAboutTab, uiAboutLabel)
        }

        tab.first.toFront()
        tab.first.isVisible = true
        tab.second.styleClass.add("link-tab-selected-css")

        FadeTransition(Duration.millis(600.0), tab.first).apply {

            cycleCount = 1
            fromValue = 0.0
            toValue = 1.0
            playFromStart()
        }
    }

    /**
     * Removes the selected connection after confirmation. Nothing happens when no row is selected,
     * and the connection in use (compared by identity with currentManagerConnection) is refused
     * with an error instead of a prompt.
     */
    @FXML
    fun removeConnection() {
        val c = connectionsTable.selectionModel.selectedItem ?: return
        if (c === AppConfiguration.currentManagerConnection) {
            showError(container = rootStackPane,
                    title = "Remove connection",
                    description = "Unable to remove the selected connection. The connection is currently in use.")
            return
        }

        val alert = UiAlert(container = rootStackPane,
                t = "Remove connections",
                d = "Please note, all the settings associated with this connection will be also removed.",
                type = UiAlert.Type.Confirmation)
        // The removal itself runs only when the user picks Remove in the dialog.
        alert.addAction("Remove", action = UiPreferencesRemoveConnectionClosure1x1(c, this))

        alert.show()
    }

    /**
     * Shows the spinner and status row, hides the download link, then starts checkLatestVersion.
     * Its answer arrives on a background thread and is applied through Platform.runLater.
     */
    @FXML fun checkForUpdates() {
        updateInfo.text = "Checking for updates..."
        updateProgress.isVisible = true
        supportLink.isVisible = false
        updateHBox.isVisible = true

        checkLatestVersion {
            Platform.runLater {
                updateProgress.isVisible = false
                updateInfo.text = if (it == null) {
                    "You already have the latest version."
                } else {
                    // The download link appears only when a newer release name came back.
                    supportLink.isVisible = true
                    val v = it
                    "Acme $v is now available! You can download it from"
                }
            }
        }
    }

    /**
     * Stores the chosen level and the directory field's text in AppConfiguration, then logs the
     * new level.
     */
    @FXML fun saveLogger() {
        val l = llevel.selectionModel.selectedItem
        AppConfiguration.loggerLevel.set(l)
        AppConfiguration.loggerDirectory.set(loggerDirectory.text)
        info("Logger level changed to $l")
    }

    /**
     * Only hides the update status row.
     */
    fun save() {
        updateHBox.isVisible = false
    }

    /**
     * Lets the user pick a directory, then runs the export closure on a new thread, so the work
     * happens off the thread that delivered the selection.
     */
    private fun exportPreferences() {
        pickupDirectory(owner = rootStackPane.scene.window,
                windowTitle = "Export Application Preferences",
                onDirectorySelected = { directory ->
                                val t = UiPreferencesExportPreferencesRClosure1x1(directory, this)
                                Thread { t.invoke() }.start()
                            })
    }

    /**
     * Lists each permission the session holds, so every entry is created with true as its first
     * argument.
     */
    private fun evaluatePermissions() {
        User.Permission.values()
                .filter { Session.hasPermission(it) }
                .forEach {
                    permissionsList.items.add(com.gardedor.ws.ui.preferences.Permission(Session.hasPermission(it),
                            it.shortDescription))
                }
        // Fewer entries than permission kinds means some are missing. With 3 of 5 held, 3 < 5 and
        // the limited-permissions note is set; with all held, the label is not changed.
        if (permissionsList.items.size < User.Permission.values().size) {
            permsInfo.text = "Currently, you have a limited set of permissions. " +
                    "If changes are required, contact your Acme administrator."
        }
    }

    /**
     * The panes switchTab can show; its when expression must cover each value.
     */
    private enum class Tab {
        GENERAL, CONNECTIONS, PERMISSIONS, ABOUT
    }
}
