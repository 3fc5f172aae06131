/*
 * Builds the main window shell and wires every section into it. initialize creates each section
 * view once, stores its root node in mainViewsRegistry under the VIEW constant and its controller
 * in controllersRegistry under the constant's baseName, and registers itself as the main
 * controller. changeView later swaps a stored root into mainVBox, then calls the controller's
 * onShown and an after-shown callback on the FX thread; the profile and configuration helpers
 * build on it. startScheduler runs a five-second daemon timer that samples memory and hands label
 * and elapsed-time updates to the FX thread, and snackbar and alert output are also posted there
 * so any thread may call them.
 */
package com.gardedor.ws.ui

import com.gardedor.common.Version
import com.gardedor.ws.AppConfiguration
import com.gardedor.ws.Session
import com.gardedor.ws.controllersRegistry
import com.gardedor.ws.extensions.toSize
import com.gardedor.ws.mainViewsRegistry
import com.gardedor.ws.model.SuperConfiguration
import com.gardedor.ws.model.SuperProfile
import com.gardedor.ws.model.connectedAgents
import com.gardedor.ws.primaryStage
import com.gardedor.ws.service.errorsCounter
import com.gardedor.ws.service.severe
import com.gardedor.ws.ui.admin.SettingsView
import com.gardedor.ws.ui.admin.UiHome
import com.gardedor.ws.ui.admin.UiUsers
import com.gardedor.ws.ui.agents.AgentsView
import com.gardedor.ws.ui.common.UiAlert
import com.gardedor.ws.ui.configurations.UIConfigurationDetails
import com.gardedor.ws.ui.configurations.UIConfigurations
import com.gardedor.ws.ui.configurations.UIConfigurationsShowConfigurationDetailsClosure
import com.gardedor.ws.ui.components.FeedbackButton
import com.gardedor.ws.ui.inspector.InspectorView
import com.gardedor.ws.ui.metrics.MetricsView
import com.gardedor.ws.ui.online.FaultsView
import com.gardedor.ws.ui.preferences.UiPreferences
import com.gardedor.ws.ui.preferences.checkLatestVersion
import com.gardedor.ws.ui.profiles.ProfilesView
import com.jfoenix.controls.JFXSnackbar
import com.jfoenix.controls.JFXSnackbarLayout
import java.text.NumberFormat
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.control.Tooltip
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.util.Duration

/**
 * Key under which the main controller is registered; initialize writes the same string as a
 * literal, so the two must stay equal.
 */
const val MAIN_CONTROLLER = "MAIN_CONTROLLER"

@Suppress("USELESS_CAST")
class UiMain : View("Main") {

    @FXML
    private lateinit var mainVBox: VBox
    @FXML
    private lateinit var connection: Label

    @FXML
    lateinit var entireVBox: VBox

    @FXML
    private lateinit var rootMain: BorderPane

    @FXML
    private lateinit var memoryUsageLabel: Label

    @FXML
    private lateinit var errorsCount: Label

    @FXML
    private lateinit var loggedAs: Label

    @FXML
    lateinit var rootStack: StackPane

    /**
     * Built on first use by the given closure; displayMessageOnSnackBar reads it only inside
     * Platform.runLater, so creation happens on the FX thread.
     */
    private val snackBar: JFXSnackbar by lazy(UiMainSnackBarClosure2(this))

    /**
     * One daemon thread, so scheduled ticks never overlap and the timer never keeps the JVM alive
     * once other threads end.
     */
    private val cycledExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r).apply {
            name = "[FLP] Scheduler"
            isDaemon = true
        }
    }

    /**
     * Each constant keys mainViewsRegistry, and its baseName keys controllersRegistry; changeView
     * needs both entries to display a section.
     */
    enum class VIEW constructor(val baseName: String) {
        Metrics("METRICS"),
        Agents("AGENTS"),
        Profiles("PROFILES"),
        Inspector("INSPECT"),
        Browser("EXPLORER"),
        Users("USERS"),
        AdminHome("SERVER"),
        Settings("SETTINGS"),
        Preferences("PREFERENCES"),
        License("LICENSE"),
        Online("SDD"),
        Help("HELP")
    }

    override val root: Parent by fxml()

    /**
     * Every section view is constructed once here and kept in the registries, so changeView must
     * not be called before this runs; mainVBox is cleared so no section shows until the first
     * changeView.
     */
    override fun initialize() {
        controllersRegistry["MAIN_CONTROLLER"] = this
        mainVBox.toFront()
        val view = SideMenuView()
        rootMain.left = view.root
        memoryUsageLabel.tooltip = Tooltip("Memory used")
        loggedAs.text = "logged as: ${Session.user.get()}"
        mainVBox.children.clear()
        // The binding keeps the connection label in step with the current connection without
        // further code.
        connection.textProperty().bind(AppConfiguration.currentConnection)

        val profilesController = ProfilesView()
        mainViewsRegistry[VIEW.Profiles] = profilesController.root
        controllersRegistry[VIEW.Profiles.baseName] = profilesController

        val agentsController = AgentsView()
        mainViewsRegistry[VIEW.Agents] = agentsController.root
        controllersRegistry[VIEW.Agents.baseName] = agentsController

        val kvController = MetricsView()
        mainViewsRegistry[VIEW.Metrics] = kvController.root
        controllersRegistry[VIEW.Metrics.baseName] = kvController

        val inspector = InspectorView()
        mainViewsRegistry[VIEW.Inspector] = inspector.root
        controllersRegistry[VIEW.Inspector.baseName] = inspector

        val explorer = ExplorerView()
        mainViewsRegistry[VIEW.Browser] = explorer.root
        controllersRegistry[VIEW.Browser.baseName] = explorer

        val uiUsers = UiUsers()
        mainViewsRegistry[VIEW.Users] = uiUsers.root
        controllersRegistry[VIEW.Users.baseName] = uiUsers

        val uiAdminHome = UiHome()
        mainViewsRegistry[VIEW.AdminHome] = uiAdminHome.root
        controllersRegistry[VIEW.AdminHome.baseName] = uiAdminHome

        val settings = SettingsView()
        mainViewsRegistry[VIEW.Settings] = settings.root
        controllersRegistry[VIEW.Settings.baseName] = settings

        val uiHelp = HelpView()
        mainViewsRegistry[VIEW.Help] = uiHelp.root
        controllersRegistry[VIEW.Help.baseName] = uiHelp

        val uiLicense = UiLicense()
        mainViewsRegistry[VIEW.License] = uiLicense.root
        controllersRegistry[VIEW.License.baseName] = uiLicense

        val uiPreferences = UiPreferences()
        mainViewsRegistry[VIEW.Preferences] = uiPreferences.root
        controllersRegistry[VIEW.Preferences.baseName] = uiPreferences

        val uiOnline = FaultsView()
        mainViewsRegistry[VIEW.Online] = uiOnline.root
        controllersRegistry[VIEW.Online.baseName] = uiOnline
    }

    /**
     * Posted with Platform.runLater so callers on worker threads, such as the version-check
     * callback, can use it; the message closes after four seconds or when CLOSE is pressed.
     */
    private fun displayMessageOnSnackBar(message: String) {
        Platform.runLater {
            snackBar.fireEvent(
                    JFXSnackbar.SnackbarEvent(JFXSnackbarLayout(message, "CLOSE", {
                        snackBar.close()
                    }), Duration.seconds(4.0), null))
        }
    }

    /**
     * With no registered controller the call logs a severe message and returns, leaving the
     * current content in place.
     */
    fun changeView(selectedView: VIEW, afterShown: () -> Unit = UiMainChangeViewClosure) {
        val view = controllersRegistry[selectedView.baseName]
        if (view == null) {
            severe("Unknown base view: ${selectedView.baseName}")
            return
        }
        val c = view
        val root = mainViewsRegistry[selectedView]
        mainVBox.children.clear()
        // Vgrow ALWAYS lets the new root fill the remaining height of mainVBox.
        VBox.setVgrow(root, Priority.ALWAYS)
        mainVBox.children.add(root)
        // onShown and afterShown are deferred until after the current event handling finishes, so
        // they run once the new root is attached; afterShown always runs after onShown.
        Platform.runLater {
            c.onShown()
            afterShown()
        }
    }

    /**
     * Raises the stage, switches to Profiles, and passes a closure built from the profile,
     * isActive and callback to run after the view is shown.
     */
    fun showProfilesViewWithDetails(profile: SuperProfile, isActive: Boolean = false,
                                    onProfileShown: (initialTab: View) -> Unit = UiMainShowProfilesViewWithDetailsClosure) {
        val uiProfiles = controllersRegistry[VIEW.Profiles.baseName] as ProfilesView
        primaryStage.toFront()
        changeView(VIEW.Profiles, UiMainShowProfilesViewWithDetailsClosure2(uiProfiles, profile, isActive, onProfileShown))
    }

    /**
     * The details request is posted again with Platform.runLater inside the after-shown callback,
     * so it runs after changeView's onShown pass has completed.
     */
    fun showConfigurationsViewRemote(configuration: SuperConfiguration,
                                     onConfigurationShown: (UIConfigurationDetails) -> Unit = UIConfigurationsShowConfigurationDetailsClosure) {
        val uiConfigurations = controllersRegistry[VIEW.Profiles.baseName] as UIConfigurations
        primaryStage.toFront()
        changeView(VIEW.Profiles) {
            Platform.runLater { uiConfigurations.showConfigurationDetails(configuration, true, onConfigurationShown) }
        }
    }

    /**
     * The version check runs only when autoCheckForUpdates is set; when the callback receives a
     * null version, no message is shown.
     */
    fun onWindowShown() {
        if (AppConfiguration.autoCheckForUpdates.get()) {
            checkLatestVersion { version ->
                if (version == null) {
                    return@checkLatestVersion
                }
                displayMessageOnSnackBar("New version $version is now available!")
            }
        }

        val guiVersion = Version(AppConfiguration.version)
        if (guiVersion.netVersion != Version.CURRENT.netVersion) {
        }
    }

    /**
     * Stores each age in milliseconds, e.g. now 10000 and last update 7500 gives 2500;
     * startScheduler calls it inside Platform.runLater, so the properties are set on the FX
     * thread.
     */
    private fun updateLastStatusReceivedTimes() {
        val now = System.currentTimeMillis()
        connectedAgents().forEach { agent ->
            agent.lastStatusUpdateReceivedAgo.set(now - agent.lastStatusUpdateReceived.get())
        }
        Session.onlineApps.forEach { app ->
            app.updatedAgo.set(now - app.lastUpdate)
        }
    }

    /**
     * Initial delay 0 fills the labels at once, then every 5 seconds; catching Throwable matters
     * because a task that throws is not run again by scheduleAtFixedRate. Each call adds another
     * periodic task.
     */
    fun startScheduler() {
        val SCHEDULER_FREQUENCY = 5L
        cycledExecutor.scheduleAtFixedRate({
            try {

                // Memory is sampled on the scheduler thread, and only the label writes are posted
                // to the FX thread.
                val memoryStatus = updateMemoryStats()
                Platform.runLater({
                    memoryUsageLabel.text = memoryStatus[0] as String
                    errorsCount.text = NumberFormat.getIntegerInstance().format(errorsCounter.get())
                    updateLastStatusReceivedTimes()
                })
            } catch (t: Throwable) {
                severe(null, t)
            }
        }, 0, SCHEDULER_FREQUENCY, TimeUnit.SECONDS)
    }

    /**
     * Used memory is total minus free heap, not the reserved total; element 0 is the toSize text
     * plus "B", element 1 the fraction of the max heap, e.g. 256 MiB used of 1024 MiB max gives
     * 0.25. startScheduler reads only element 0.
     */
    private fun updateMemoryStats(): Array<Any> {
        val rt = Runtime.getRuntime()
        val total = rt.totalMemory()
        val usedMemory = total - rt.freeMemory()
        val usage = 1.0 * usedMemory / rt.maxMemory()
        val t = usedMemory.toSize() + "B"
        return arrayOf(t, usage)
    }

    /**
     * Built on the FX thread, so the caller may be on any thread; the close button is hidden,
     * leaving the Ok button, with its press handler, as the only action.
     */
    fun onWorkstationDisconnected() {
        Platform.runLater({
            val alert = UiAlert(rootStack, "Connection lost",
                    "Connection to ${AppConfiguration.currentConnection.get()} has broken. The application will be closed.",
                    UiAlert.Type.Error)
            alert.hideCloseButton()
            val button = FeedbackButton("Ok")
            alert.addActionWithFeedback(button)
            button.setOnPressed(UiMainOnWorkstationDisconnectedClosure1x1x1)
            button.prefWidth = 140.0
            alert.show()
        })
    }
}
