/*
 * Builds and runs a JavaFX window that draws one Galaxy's live data on a left pane, with a
 * settings pane, a per-agent details table and a context menu stacked over it. initialize wires
 * controls to the galaxy's properties, puts the lazily created DataLayer behind the left pane's
 * other children and starts the animation. Settings controls write straight into the Galaxy, and
 * colour changes go through handleScreenResize to redraw. handleScreenResize and handleDataRefresh
 * both queue DataLayer work on the FX thread with the shared timeZero. destroy clears
 * animateRunnable, and setupCtxMenu must run before the context menu has any entries.
 */
package com.gardedor.ws.ui.online

import com.gardedor.ws.managerService
import com.gardedor.ws.fdbc.manager.UserPermission
import com.gardedor.ws.misc.toImageView
import com.gardedor.ws.misc.saveScreenItem
import com.gardedor.ws.model.Galaxy
import com.gardedor.ws.model.WSAgent
import com.gardedor.ws.model.agentsSet
import com.gardedor.ws.ui.ViewController
import com.gardedor.ws.ui.common.UiAlert
import com.gardedor.ws.ui.preferences.AppConfiguration

import java.util.concurrent.TimeUnit

import javafx.application.Platform
import javafx.beans.binding.Bindings
import javafx.beans.property.DoubleProperty
import javafx.beans.property.SimpleLongProperty
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.fxml.FXML
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Cursor
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.ColorPicker
import javafx.scene.control.ContextMenu
import javafx.scene.control.Label
import javafx.scene.control.MenuItem
import javafx.scene.control.OverrunStyle
import javafx.scene.control.SelectionMode
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.control.Slider
import javafx.scene.control.Spinner
import javafx.scene.control.SpinnerValueFactory
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.control.TextField
import javafx.scene.control.Tooltip
import javafx.scene.control.cell.PropertyValueFactory
import javafx.scene.image.Image
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.stage.Stage

class UIOnlineStage(val stage: Stage, internal val galaxy: Galaxy, internal val stageMinWidth: DoubleProperty) : ViewController("online/Online")
{
    @FXML
    internal lateinit var rootPane: StackPane
    @FXML
    internal lateinit var leftRoot: Pane
    @FXML
    internal lateinit var settingsPane: HBox
    @FXML
    private lateinit var agentsBox: VBox
    @FXML
    private lateinit var bgCPicker: ColorPicker
    @FXML
    private lateinit var gridCPicker: ColorPicker
    @FXML
    private lateinit var minDurSpinner: Spinner<Int>
    @FXML
    private lateinit var maxDurSpinner: Spinner<Int>
    @FXML
    private lateinit var galaxyLabel: TextField
    @FXML
    private lateinit var deleteButton: Button
    @FXML
    internal lateinit var alarmThreshold: Slider
    @FXML
    private lateinit var excShare: Slider
    @FXML
    private lateinit var alarmThresholdDuration: Spinner<Int>
    @FXML
    private lateinit var alertRule: Label
    @FXML
    private lateinit var alertRule2: Label



    /**
     * True while the settings pane is in front; a mouse press on the left pane sends it back and
     * clears this flag.
     */
    internal var settingsVisible: Boolean = false
    /**
     * Holds the overlay opened by openDetails; while it is non-null, the next press on the left
     * pane removes it instead of showing the context menu.
     */
    private var detailsBox: VBox? = null

    private val baseStyle = "-fx-background-color: null; -fx-color-label-visible:false;"

    /**
     * Cached size of the left pane, refreshed by handleScreenResize and at the end of initialize.
     */
    internal var leftRootWidth = 0.0
    internal var leftRootHeight = 0.0

    /**
     * Spinner bounds are 3 to MAX_DURATION_SECS for level 0 and 4 to MAX_DURATION_SECS for level
     * 1, so level 0 can always sit one below level 1. Both start from the galaxy's stored values.
     */
    private val level0Value: SpinnerValueFactory<Int> = SpinnerValueFactory.IntegerSpinnerValueFactory(3, AppConfiguration.MAX_DURATION_SECS, galaxy.level0.get(), 1)
    private val level1Value: SpinnerValueFactory<Int> = SpinnerValueFactory.IntegerSpinnerValueFactory(4, AppConfiguration.MAX_DURATION_SECS, galaxy.level1.get(), 1)
    /**
     * Duration steps by 5 seconds from a minimum of 5, starting from the galaxy's stored value.
     */
    private val alarmThresholdDurationValue: SpinnerValueFactory<Int> = SpinnerValueFactory.IntegerSpinnerValueFactory(5, Integer.MAX_VALUE, galaxy.alarmThresholdDuration.get(), 5)

    @Volatile
    internal var lastRedrawTime: Long = 0

    @Volatile
    internal var animateRunnable: Boolean = true

    /**
     * Time origin handed to DataLayer on resize; handleDataRefresh replaces it so later redraws
     * use the latest data origin.
     */
    private val timeZero: SimpleLongProperty = SimpleLongProperty(System.currentTimeMillis())
    /**
     * Created on first access, which is in initialize when it is added to the left pane.
     */
    internal val dataLayer: DataLayer by lazy { DataLayer(galaxy) }

    /**
     * Stays empty until setupCtxMenu adds its items, and initialize does not call that. Auto-fix
     * keeps the popup on screen, and Escape or an outside click hides it.
     */
    private val ctxMenu = ContextMenu().apply {
        isAutoHide = true
        isAutoFix = true
        isHideOnEscape = true
    }

    override val root: Parent by fxml()

    override fun initialize()
    {
        bgCPicker.style = baseStyle
        gridCPicker.style = baseStyle

        this.bgCPicker.value = galaxy.leftBackground
        this.gridCPicker.value = galaxy.leftForeground
        this.alarmThresholdDuration.valueFactory = this.alarmThresholdDurationValue
        this.alarmThresholdDuration.isEditable = false

        // Both alarm texts are recomputed whenever any listed dependency changes. For example,
        // threshold 30 and duration 10 read "at least 30% ... at least 10 seconds."
        this.alertRule
           .textProperty()
           .bind(Bindings.createStringBinding({ "The alarm will fire if at least ${galaxy.alarmThreshold.get()}% of method calls fall into " +
                                                "the red section (2nd level) and this situation persists for at least ${galaxy.alarmThresholdDuration.get()} seconds." }, galaxy.alarmThreshold,
                                               galaxy.alarmThresholdDuration))

        this.alertRule2
           .textProperty()
           .bind(Bindings.createStringBinding({ "The alarm will fire if at least ${galaxy.alarmExcShare.get()}% of method calls contain exceptions " +
                                                "for at least ${galaxy.alarmThresholdDuration.get()} seconds." }, galaxy.alarmExcShare,
                                               galaxy.alarmThresholdDuration))

        // Bidirectional, so the sliders and the galaxy properties always mirror each other; the
        // duration spinner below only pushes spinner changes into the galaxy.
        this.excShare.valueProperty().bindBidirectional(galaxy.alarmExcShare)
        this.alarmThreshold.valueProperty().bindBidirectional(galaxy.alarmThreshold)

        this.alarmThresholdDurationValue
           .valueProperty()
           .addListener { _, _, newValue -> galaxy.alarmThresholdDuration.set(newValue) }

        // A press checks in order: open settings, then an open details box, then the menu. Only
        // when neither panel is open does a popup trigger or secondary button show the menu, and
        // any other press hides it.
        this.leftRoot.setOnMousePressed { even ->
            if (this.settingsVisible)
            {
                this.settingsPane.toBack()
                this.settingsVisible = false
            }
            else if (this.detailsBox != null)
            {
                this.leftRoot.children.remove(this.detailsBox)
                this.detailsBox = null
            }
            else
                if (even.isPopupTrigger || even.isSecondaryButtonDown)
                    ctxMenu.show(leftRoot, even.screenX, even.screenY)
                else ctxMenu.hide()
        }
        // Colour changes are stored on the galaxy, then handleScreenResize triggers a DataLayer
        // redraw with the new colours.
        this.bgCPicker
           .valueProperty()
           .addListener { _, _, value ->
               galaxy.leftBackground = value
               this.handleScreenResize()
           }

        this.gridCPicker
           .valueProperty()
           .addListener { _, _, value ->
               galaxy.leftForeground = value
               this.handleScreenResize()
           }

        // Keeps level 1 above level 0. With level0=5 and level1=6, raising the minimum to 6 pushes
        // level 1 to 7 and updates the max spinner's factory. That fires the max listener once,
        // which finds the order already valid and stops.
        this.minDurSpinner
           .valueProperty()
           .addListener { _, _, value ->
               galaxy.level0.set(value)
               if (galaxy.level1.get() <= galaxy.level0.get())
               {
                   galaxy.level1.set(galaxy.level0.get() + 1)
                   level1Value.value = galaxy.level1.get()
               }
           }

        // Mirror rule: with level0=4 and level1=5, lowering the maximum to 4 drops level 0 to 3
        // and updates the min spinner's factory.
        this.maxDurSpinner
           .valueProperty()
           .addListener { _, _, value ->
               galaxy.level1.set(value)
               if (galaxy.level1.get() <= galaxy.level0.get())
               {
                   galaxy.level0.set(galaxy.level1.get() - 1)
                   level0Value.value = galaxy.level0.get()
               }
           }

        // Both spinners change only through their arrows, so every value comes from the factories
        // and their bounds.
        this.minDurSpinner.isEditable = false
        this.minDurSpinner.styleClass.add(Spinner.STYLE_CLASS_SPLIT_ARROWS_HORIZONTAL)
        this.minDurSpinner.valueFactory = this.level0Value
        this.maxDurSpinner.isEditable = false
        this.maxDurSpinner.styleClass.add(Spinner.STYLE_CLASS_SPLIT_ARROWS_HORIZONTAL)
        this.maxDurSpinner.valueFactory = this.level1Value

        galaxyLabel.text = galaxy.identifier.get()
        // Focus and Enter on the name field are handled by the listener objects given the field
        // and this stage.
        this.galaxyLabel.focusedProperty().addListener(UIOnlineStageInitializeInlinedWithLambda1(this.galaxyLabel, this))
        this.galaxyLabel.setOnAction(UIOnlineStageInitializeInlinedWithLambda2(this.galaxyLabel, this))

        // Z-order: the data pane starts in front of the settings pane, and a press on the data
        // pane restores this order.
        this.leftRoot.toFront()
        this.settingsPane.toBack()

        this.leftRootWidth = this.leftRoot.width
        this.leftRootHeight = this.leftRoot.height

        // Deletion asks first; "No" is the dismiss label and only "Yes" runs the delete action
        // built from the click event.
        this.deleteButton.setOnAction {
            val confirm = UiAlert(rootPane, "Delete window",
                                  "Are you sure you want to delete \"${stage.title}\"?",
                                  UiAlert.Type.Confirmation, "No")
            confirm.addAction("Yes", action = UIOnlineStageInitializeClosure12x1(it))
            confirm.show()
        }

        // DataLayer goes behind leftRoot's other children so the details overlay stays above the
        // drawing. Its size is bound to leftRoot so it always fills the pane.
        this.leftRoot.children.addAll(this.dataLayer)
        this.dataLayer.toBack()

        // Settings pane width is capped at 30% of the root, so a 1000 px root gives at most 300
        // px.
        this.settingsPane.maxWidthProperty().bind(this.rootPane.widthProperty().multiply(0.3))
        this.dataLayer.widthProperty().bind(this.leftRoot.widthProperty())
        this.dataLayer.heightProperty().bind(this.leftRoot.heightProperty())

        this.startAnimation(System.currentTimeMillis())
    }

    private fun startAnimation(tz: Long)
    {
        // Interval of 1 second expressed in milliseconds (1000), passed with the start time to the
        // animation runnable on the FX thread.
        val timeLatency = TimeUnit.MILLISECONDS.convert(1L, TimeUnit.SECONDS)
        Platform.runLater(UIOnlineStageStartAnimationClosure(this, tz, timeLatency))
    }

    /**
     * Builds one settings row: a visibility checkbox, the agent name and, with permission, a
     * thread-dump button.
     */
    private fun getView(a: Galaxy.AttachedAgent): Node
    {
        val visibility = CheckBox().apply {
            isSelected = a.displayed.get()
            style = "-fx-background-color: transparent"
            // Checking adds the agent to the galaxy and marks it displayed; unchecking only
            // removes it from galaxy.agents.
            selectedProperty().addListener { _, _, newValue ->
                if (newValue)
                {
                    galaxy.agents.add(a)
                    a.displayed.set(true)
                }
                else galaxy.agents.remove(a)
            }
        }

        val bar = HBox().apply {
            alignment = Pos.CENTER_LEFT
            padding = Insets(6.0)
            children.add(Label(a.name).apply { textOverrun = OverrunStyle.CENTER_ELLIPSIS })
            maxWidth = Double.POSITIVE_INFINITY
        }

        val hb = HBox().apply {
            spacing = 6.0
            alignment = Pos.CENTER_LEFT
            style = "-fx-background-color: rgba(200,200,200, 0.5); -fx-padding: 0 6 0 6;"
        }
        HBox.setHgrow(bar, Priority.ALWAYS)
        val wsa = a.agent
        hb.children.addAll(visibility, bar)

        // The thread-dump button appears only with QUERY_AGENTS permission. A click does nothing
        // when the row has no WSAgent, such as a row without a live agent.
        if (managerService.hasPermission(UserPermission.QUERY_AGENTS))
        {
            val tdump = Image("/img/streamline-icon-download-thick-bottom@64x64.png").toImageView(24)
            val box = HBox().apply {
                cursor = Cursor.HAND
                alignment = Pos.CENTER
                padding = Insets(3.0)
                setOnMouseClicked { wsa?.let { openThreadDumpWindow(it) } }
                children.add(tdump)
            }
            Tooltip.install(box, Tooltip("Thread Dump"))
            hb.children.add(box)
        }
        return hb
    }

    private fun openThreadDumpWindow(agent: WSAgent)
    {
        Platform.runLater(UIOnlineStageOpenThreadDumpWindowClosure(agent))
    }

    /**
     * Order in the menu is Details, Settings, a separator, then the screen export item built from
     * the left pane, stage and root.
     */
    internal fun setupCtxMenu()
    {
        val settingsMenu = MenuItem("Settings...")
        settingsMenu.setOnAction(UIOnlineStageSetupCtxMenuClosure(this))
        val detailsMenuItem = MenuItem("Details...")
        detailsMenuItem.setOnAction(UIOnlineStageSetupCtxMenuClosure2(this))
        val exportItem = saveScreenItem(this.leftRoot, this.stage, this.rootPane)
        ctxMenu.items.addAll(detailsMenuItem, settingsMenu, SeparatorMenuItem(), exportItem)
    }

    /**
     * Shows a table of the galaxy's agents as a centred overlay covering 80% of the left pane.
     * With a 1000x600 pane, the box is 800x480, shifted by 100 and 60.
     */
    internal fun openDetails()
    {
        val hGap = 0.2
        val vGap = 0.2
        val galaxies: ObservableList<Galaxy.AttachedAgent> = FXCollections.observableArrayList(UIOnlineStageOpenDetailsGalaxiesClosure)

        val table = TableView<Galaxy.AttachedAgent>().apply {
            columnResizePolicy = TableView.CONSTRAINED_RESIZE_POLICY
            items = galaxies
            selectionModel.selectionMode = SelectionMode.SINGLE
        }
        VBox.setVgrow(table, Priority.ALWAYS)

        val col0 = TableColumn<Galaxy.AttachedAgent, String>("AGENT")
        val col1 = TableColumn<Galaxy.AttachedAgent, Long>("THREADS COUNT")
        val col2 = TableColumn<Galaxy.AttachedAgent, Long>("LOAD")
        val col3 = TableColumn<Galaxy.AttachedAgent, Long>("EXCEPTIONS LOAD")
        // Groups the three level columns under one shared header.
        val colLevels = TableColumn<Galaxy.AttachedAgent, Any>("LEVEL COUNT")
        val col4 = TableColumn<Galaxy.AttachedAgent, Number>("LEVEL 0")
        val col5 = TableColumn<Galaxy.AttachedAgent, Number>("LEVEL 1")
        val col6 = TableColumn<Galaxy.AttachedAgent, Number>("LEVEL 2")
        col1.style = "-fx-alignment: CENTER-RIGHT;"
        col2.style = "-fx-alignment: CENTER-RIGHT;"
        col3.style = "-fx-alignment: CENTER-RIGHT;"
        col4.style = "-fx-alignment: CENTER-RIGHT;"
        col5.style = "-fx-alignment: CENTER-RIGHT;"
        col6.style = "-fx-alignment: CENTER-RIGHT;"
        colLevels.columns.addAll(col4, col5, col6)
        table.columns.addAll(col0, col1, col2, col3, colLevels)

        val vbox = VBox().apply {
            spacing = 12.0
            padding = Insets(24.0)
            prefWidth = (1 - hGap) * leftRoot.width
            prefHeight = (1 - vGap) * leftRoot.height
            styleClass.add("shadowedBox")
            translateX = hGap * leftRoot.width / 2
            translateY = vGap * leftRoot.height / 2
            children.add(table)
        }

        // PropertyValueFactory looks up each named property or getter on AttachedAgent by
        // reflection, so renaming those members leaves the cells empty.
        col0.cellValueFactory = PropertyValueFactory("name")
        col1.cellValueFactory = PropertyValueFactory("currentThreadsCount")
        col2.cellValueFactory = PropertyValueFactory("currentLoad")
        col3.cellValueFactory = PropertyValueFactory("currentELoad")
        col4.cellValueFactory = PropertyValueFactory("currentLevel0")
        col5.cellValueFactory = PropertyValueFactory("currentLevel1")
        col6.cellValueFactory = PropertyValueFactory("currentLevel2")
        col2.cellFactory = UIOnlineStageOpenDetailsClosure
        col1.cellFactory = UIOnlineStageOpenDetailsClosure2
        col3.cellFactory = UIOnlineStageOpenDetailsClosure3

        // Rows are a one-off copy of galaxy.agents, sorted when added and sorted again in the
        // list. Agents added later do not appear until the details box is reopened.
        galaxy.agents.sortedWith(UIOnlineStageOpenDetailsInlinedSortedByClosure<Galaxy.AttachedAgent>()).forEach { galaxies.add(it) }
        galaxies.sortWith(UIOnlineStageOpenDetailsInlinedSortByClosure<Galaxy.AttachedAgent>())

        vbox.toFront()
        this.detailsBox = vbox
        this.leftRoot.children.add(vbox)
    }

    /**
     * Rebuilds the agent list from scratch on each call, so repeated opens never duplicate rows.
     */
    internal fun openSettings()
    {
        this.agentsBox.children.clear()
        val list = galaxy.agents.toMutableList()
        // known agents that are not attached to this galaxy yet are listed as well
        val others = agentsSet()
           .filter { a -> galaxy.agents.none { it.gardedorId == a.identifier } }
           .map { Galaxy.AttachedAgent(it) }
        list.addAll(others)
        // Only the sorted copy is rendered; list itself keeps its merge order.
        list.sortedWith(UIOnlineStageOpenSettingsInlinedSortedByClosure<Galaxy.AttachedAgent>())
           .forEach { this.agentsBox.children.add(getView(it)) }
    }

    internal fun handleScreenResize()
    {
        this.leftRootWidth = this.leftRoot.width
        this.leftRootHeight = this.leftRoot.height
        // Redraw is queued on the FX thread and uses the current timeZero, so it keeps the origin
        // of the latest data refresh.
        Platform.runLater { dataLayer.onScreenResized(timeZero.get()) }
    }

    internal fun handleDataRefresh(tz: Long)
    {
        timeZero.set(tz)
        // timeZero is set first, so a resize queued after this call redraws against the same
        // origin as the data redraw.
        Platform.runLater { dataLayer.onDataChange(tz) }
    }

    fun destroy()
    {
        // Only clears the flag; nothing here stops tasks already queued with Platform.runLater.
        animateRunnable = false
    }
}
