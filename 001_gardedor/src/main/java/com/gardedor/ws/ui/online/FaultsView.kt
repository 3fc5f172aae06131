/*
 * Runs the online monitoring perspective, where applications in a list can be dragged onto a board
 * of tiles and each dropped application gets an ApplicationTileView. A drag carries only the
 * application name, and the board children, the tiles list and Session.onlineApps are all matched
 * by that name. tilesCount follows the board's child count so the empty placeholder appears only
 * on an empty board. Applications enter the list through addApplicationIfAbsent, while tile
 * refreshes and alarm stops are posted to the JavaFX thread, and switching off online monitoring
 * clears the board.
 */
package com.gardedor.ws.ui.online

import com.gardedor.ws.AppConfiguration
import com.gardedor.ws.Session
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.User
import com.gardedor.ws.service
import com.gardedor.ws.ui.Perspective
import com.gardedor.ws.ui.common.EmptyPane
import com.gardedor.ws.ui.common.showInfo
import com.gardedor.ws.ui.components.PopupMenu
import javafx.application.Platform
import javafx.beans.property.SimpleIntegerProperty
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.ListView
import javafx.scene.control.SelectionMode
import javafx.scene.image.Image
import javafx.scene.input.ClipboardContent
import javafx.scene.input.MouseEvent
import javafx.scene.input.TransferMode
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.TilePane
import javafx.scene.layout.VBox

/**
 * The drop handler refuses new tiles once the board's child count equals this value.
 */
private const val maxTilesCount = 6

class FaultsView : Perspective("Online", "online/Online") {

    private val emptyTiles = EmptyPane("NO APPLICATION TILES", "Drag & drop a tile from the applications list.")
    /**
     * Must be set after every board change, because the placeholder's visibility is bound to it
     * being zero.
     */
    private val tilesCount = SimpleIntegerProperty(0)
    /**
     * Kept in step with uiTiles children, so refresh and alarm calls can find a tile view by
     * application name.
     */
    private val tiles = mutableListOf<ApplicationTileView>()
    override val root: Parent by fxml()
    @FXML lateinit var uiTilesPane: StackPane
    @FXML private lateinit var uiTiles: TilePane
    @FXML private lateinit var uiMonitoringBox: HBox
    @FXML override lateinit var uiBreadcrumbs: HBox
    @FXML private lateinit var uiViewBox: VBox
    @FXML private lateinit var uiOnlineApps: ListView<OnlineApp>
    @FXML lateinit var rootPane: StackPane
    /**
     * Makes the subscription notice appear at most once for this view instance.
     */
    private var infoShowed = false

    private val settingsPopup by lazy {
        val view = this
        PopupMenu().apply {
            addMenuItem("Exceptions Mapping...", "streamline-icon-paragraph-normal@32x32.png") { FaultsViewSettingsPopupClosure2x1x1(view).invoke() }
            addMenuItem("Settings...", "streamline-icon-cog@32x32.png") { FaultsViewSettingsPopupClosure2x1x2(view).invoke() }
        }
    }
    internal val settings by lazy(FaultsViewSettingsClosure2(this))

    override fun showMainView() {
        uiViewBox.children.clear()
        uiViewBox.children += uiMonitoringBox
    }

    /**
     * Replaces the monitoring box with the given view and lets it grow vertically; showMainView
     * puts the monitoring box back.
     */
    override fun setView(view: Parent) {
        uiViewBox.children.clear()
        VBox.setVgrow(view, Priority.ALWAYS)
        uiViewBox.children += view
    }

    /**
     * Fault settings and exception aliases are fetched only while the Session caches are empty, so
     * showing the view again does not refetch them once they are filled.
     */
    override fun onShown() {
        if(Session.alerts.isEmpty()) {
            service.getAllFaultSettings(FaultsViewOnShownClosure)
        }
        if(Session.exceptionsNotes.isEmpty()) {
            service.getAllExceptionAliases(FaultsViewOnShownClosure2)
        }

        if(!infoShowed && Session.hasPermission(User.Permission.ViewOnline)) {
            if(!AppConfiguration.onlineMonitoringEnabled.get()) {
                infoShowed = true
                showInfo(rootPane,
                        "No Subscription",
                        "You must first subscribe to the online data service. Open the Monitoring settings and subscribe.")
            }
        }
    }

    override fun initialize() {
        uiTilesPane.children += emptyTiles.root
        // Sent to the back so that tiles stacked in the same pane draw above the placeholder.
        emptyTiles.root.toBack()
        emptyTiles.root.visibleProperty().bind(tilesCount.isEqualTo(0))
        uiMonitoringBox.disableProperty().bind(!AppConfiguration.onlineMonitoringEnabled)
        // When monitoring is switched off, clearTiles is posted to run later on the JavaFX thread
        // rather than inside the listener.
        AppConfiguration.onlineMonitoringEnabled.addListener { _, _, state ->
            if (!state) Platform.runLater { clearTiles() }
        }

        uiOnlineApps.placeholder = EmptyPane("NO APPLICATIONS").root
        uiOnlineApps.selectionModel.selectionMode = SelectionMode.SINGLE
        uiOnlineApps.setCellFactory { FaultsViewInitializeClosure2x1(this) }
        uiOnlineApps.setOnDragDetected {
            val item = uiOnlineApps.selectionModel.selectedItem ?: return@setOnDragDetected
            val db = uiOnlineApps.startDragAndDrop(TransferMode.MOVE)
            // The payload is just the name, and addTile resolves it back to an OnlineApp.
            db.setContent(ClipboardContent().also { it.putString(item.application.name) })
            db.dragView = Image("/img/streamline-icon-app-window-add@144x144.png")
        }

        uiTiles.setOnDragOver { it.acceptTransferModes(TransferMode.MOVE) }
        uiTiles.setOnDragDropped {
            // The board holds at most six tiles
            if (uiTiles.children.size == maxTilesCount) {
                // On a full board the drop is still reported complete, but no tile is added.
                it.isDropCompleted = true
                return@setOnDragDropped
            }
            val db = it.dragboard
            if (db.hasString()) {
                val appName = db.string
                // A duplicate name returns before isDropCompleted is set, so that drop is reported
                // as not completed.
                if (uiTiles.children.any { tile -> tile.userData as? String == appName }) return@setOnDragDropped
                addTile(appName)
            }
            it.isDropCompleted = true
        }
    }

    private fun addTile(appName: String) {
        // An unknown name adds nothing. userData holds the name so that the drop handler and
        // removeTile can match board children.
        Session.onlineApps.find { it.application.name == appName }?.let { onlineApp ->
            val perspective = this
            ApplicationTileView(perspective, uiTilesPane, onlineApp, FaultsViewAddTileTileClosure2x1(this, appName)).apply {
                root.userData = appName
                uiTiles.children += root
                tilesCount.set(uiTiles.children.size)
                onlineApp.isOnBoard.set(true)
                tiles += this
            }
        }
    }

    private fun clearTiles() {
        tiles.clear()
        uiTiles.children.clear()
        tilesCount.set(uiTiles.children.size)
        Session.onlineApps.forEach { it.isOnBoard.set(false) }
    }

    internal fun removeTile(appName: String) {
        // tilesCount and isOnBoard are updated only when a board child with this name exists.
        tiles.removeIf { it.onlineApp.application.name == appName }
        uiTiles.children.find { it.userData as? String == appName }?.let {
            uiTiles.children.remove(it)
            tilesCount.set(uiTiles.children.size)
            Session.onlineApps.find { it.application.name == appName }?.let {
                it.isOnBoard.set(false)
            }
        }
    }

    /**
     * Runs on the JavaFX thread, and a name with no tile is ignored.
     */
    fun refreshAppTile(appName: String, alertReceived: Boolean) = Platform.runLater {
        tiles.find { it.onlineApp.application.name == appName }?.refresh(alertReceived)
    }

    fun stopApplicationAlarms(appName: String) = Platform.runLater {
        tiles.find { it.onlineApp.application.name == appName }?.stopAlarms()
    }

    /**
     * Synchronized so that two concurrent calls for the same name create only one OnlineApp. For
     * example, a second call for an application named Billing returns the first call's instance.
     * The alert setting is looked up by id, and the list is re-sorted by name after each insert.
     */
    @Synchronized
    fun addApplicationIfAbsent(app: Application): OnlineApp {
        var oa = Session.onlineApps.find { it.application.name == app.name }
        if (oa != null)  return oa
        oa = OnlineApp(app).apply {
            alertSetting.set(Session.alerts[app.id])
        }
        Session.onlineApps += oa
        Platform.runLater {
            oa.isOnBoard.set(false)
            uiOnlineApps.items += oa
            uiOnlineApps.items.sortBy { it.application.name }
        }
        return oa
    }

    @FXML fun showSettings(ev: MouseEvent) {
        // The popup is hidden before it is shown, so a repeated click reopens it anchored at the
        // clicked control.
        val ownerControl = ev.source as StackPane
        Platform.runLater {
            settingsPopup.hide()
            settingsPopup.show(ownerControl, PopupMenu.HPosition.LEFT)
        }
    }

    /**
     * A mutable visibility flag paired with a check time in seconds; reset restores both defaults.
     */
    data class AlarmVisibility(var isVisible: Boolean = false, var lastCheckTimeInSecs: Long = 0L) {
        fun reset() {
            isVisible = false
            lastCheckTimeInSecs = 0L
        }
    }
}
