/*
 * Shows live metrics for one online application as a tile: four animated bars for level
 * percentages and exception density, a canvas graph of ongoing root calls with load and thread
 * readouts, alert flashing with sound, and an action popup menu. initialize sizes the canvas to
 * its pane, ties the locked look to the alert setting and places the bars. Each later call to
 * refresh copies the current OnlineApp values into the bars, the graph and the labels. lockTile,
 * unlockTile and stopAlarms hand their scene changes to the JavaFX application thread through
 * Platform.runLater.
 */
package com.gardedor.ws.ui.online

import com.gardedor.ws.Session
import com.gardedor.ws.extensions.toRGBA
import com.gardedor.ws.extensions.toSI
import com.gardedor.ws.model.User
import com.gardedor.ws.ui.Perspective
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.playSound
import com.gardedor.ws.ui.components.PopupMenu

import javafx.animation.FadeTransition
import javafx.animation.KeyFrame
import javafx.animation.KeyValue
import javafx.animation.Timeline
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.effect.GaussianBlur
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.paint.Paint
import javafx.scene.shape.Rectangle
import javafx.util.Duration
import kotlin.math.max
import kotlin.math.min

/**
 * onRemoveTile runs only from the Remove item in the popup menu; removing the tile from its
 * container is up to the caller.
 */
class ApplicationTileView(
    private val rootView: Perspective,
    private val parentStackPane: StackPane,
    val onlineApp: OnlineApp,
    private val onRemoveTile: () -> Unit
) : View("online/OnlineAppTile") {

    /**
     * Picks the color and caption of a Bar; any value other than the three levels gets the
     * exception color and caption.
     */
    enum class GraphBarType {
        ExceptionsDensity,
        Level0,
        Level1,
        Level2,
    }

    @FXML
    lateinit var applicationName: Label
    @FXML
    private lateinit var stalledBox: HBox
    @FXML
    private lateinit var leftBars: HBox
    @FXML
    private lateinit var uiViewBox: HBox
    @FXML
    private lateinit var graphBox: HBox
    @FXML
    private lateinit var graphPane: Pane
    @FXML
    private lateinit var uiLoadValue: Label
    @FXML
    private lateinit var uiThreadsValue: Label
    @FXML
    private lateinit var uiLoadTitle: Label
    @FXML
    private lateinit var uiThreadsTitle: Label
    @FXML
    private lateinit var uiViewPane: StackPane

    /**
     * Built on first use, and the same instance is added and removed by lockTile and unlockTile.
     */
    private val noSettingsPane: Node by lazy(ApplicationTileViewNoSettingsPaneClosure2)

    private var popupMenu: PopupMenu? = null

    private val graphCanvas: GraphCanvas by lazy(ApplicationTileViewGraphCanvasClosure2)

    override fun initialize() {
        uiLoadValue.style = "-fx-text-fill: #32C5FF;"
        uiThreadsValue.style = "-fx-text-fill: #44D7B6;"

        applicationName.text = onlineApp.application.name
        // The canvas follows the pane size, and every resize clears what it has drawn, so the next
        // refresh draws onto a blank surface.
        graphPane.children.add(graphCanvas)
        graphCanvas.widthProperty().bind(graphPane.widthProperty())
        graphCanvas.heightProperty().bind(graphPane.heightProperty())
        graphCanvas.widthProperty().addListener { _, _, _ -> graphCanvas.clearDrawable() }
        graphCanvas.heightProperty().addListener { _, _, _ -> graphCanvas.clearDrawable() }

        // The listener below reacts only to later changes, so a missing setting at creation must
        // lock the tile here.
        if (onlineApp.alertSetting.value == null) {
            lockTile()
        }

        onlineApp.alertSetting.addListener { _, _, newValue ->
            if (newValue == null) {
                lockTile()
            } else {
                unlockTile()
            }
        }

        // Exception density sits alone in leftBars; the three level bars share stalledBox.
        stalledBox.children.addAll(b1, b2, b3)
        leftBars.children.addAll(t1)
        // Rectangles start at the full 170 height, so these calls animate each bar down to empty.
        b1.setValue(0)
        b2.setValue(0)
        b3.setValue(0)
        t1.setValue(0)
    }

    private fun lockTile() {
        Platform.runLater {
            uiViewPane.children.add(noSettingsPane)
            noSettingsPane.toFront()
            uiViewBox.effect = GaussianBlur()
        }
    }

    private fun unlockTile() {
        Platform.runLater {
            // The contains check makes unlocking a no-op when the overlay was never added.
            if (uiViewPane.children.contains(noSettingsPane)) {
                uiViewPane.children.remove(noSettingsPane)
                uiViewBox.effect = null
            }
        }
    }

    /**
     * Fixed 170 units tall; the rectangle grows from the bottom while the value, caption and
     * hidden alert indicator are stacked over it.
     */
    private class Bar(graphType: GraphBarType) : StackPane() {

        private var animation: FadeTransition? = null

        private val alertBox = createAlertIndicator().apply {
            isVisible = false
        }

        private val barColor: Paint = when (graphType) {
            GraphBarType.Level0 -> level0Color
            GraphBarType.Level1 -> level1Color
            GraphBarType.Level2 -> level2Color
            else -> excDensityColor
        }

        private val label: String = when (graphType) {
            GraphBarType.Level0 -> "LEVEL 0"
            GraphBarType.Level1 -> "LEVEL 1"
            GraphBarType.Level2 -> "LEVEL 2"
            else -> "EXCEPTIONS"
        }

        private val bar = Rectangle().apply {
            fill = barColor
            width = 60.0
            height = 170.0
            arcWidth  = 12.0
            arcHeight = 12.0
        }

        val value = Label("0").apply {
            styleClass.add("bar-value-css")
        }

        private val valueBox = VBox().apply {
            alignment = Pos.CENTER
            children.add(value)
        }

        private val barLabel = Label(label).apply {
            styleClass.add("bar-label-css")
        }

        init {
            styleClass.add("bar-css")

            // Only a solid Color gets a tinted background at 15% alpha; any other Paint leaves the
            // background unstyled.
            if (barColor is Color) {
                style = "-fx-background-color: " + barColor.toRGBA(0.15)
            }
            minHeight = 170.0
            maxHeight = 170.0
            alignment = Pos.BOTTOM_CENTER
            children.addAll(bar, valueBox, barLabel, alertBox)
        }

        fun getValueBox(): VBox {
            return valueBox
        }

        fun getBarLabel(): Label {
            return barLabel
        }

        /**
         * The 600 ms keyframe plays at rate 2, so each height change takes about 300 ms; every
         * call starts a new Timeline.
         */
        private fun animateUpdate(newHeight: Double) {
            val heightValue = KeyValue(bar.heightProperty(), newHeight)
            val duration = Duration.millis(600.0)
            val frame = KeyFrame(duration, heightValue)
            val timeline = Timeline(frame)
            timeline.rate = 2.0
            timeline.play()
        }

        /**
         * Clamps to 0..100, then scales by maxHeight (170): 45 gives 76.5, 150 gives 170 and -5
         * gives 0. The label text is shown as is, apart from the height.
         */
        fun setValue(percentage: Int, label: String = "0") {
            var percentage = percentage
            percentage = max(percentage, 0)
            percentage = min(percentage, 100)
            value.text = label
            val height = if (percentage > 0) maxHeight * percentage / 100 else 0.0
            animateUpdate(height)
        }

        /**
         * The fade is created once, on the first child of alertBox, and pulses its opacity between
         * 0 and 1 without end until stopAlarm.
         */
        fun startAlarm() {
            if (animation == null) {
                animation = FadeTransition(Duration.millis(600.0), alertBox.children.first()).apply {
                    isAutoReverse = true
                    cycleCount = Timeline.INDEFINITE
                    fromValue = 0.0
                    toValue = 1.0
                }
            }
            alertBox.isVisible = true
            animation?.playFromStart()
        }

        fun stopAlarm() {
            alertBox.isVisible = false
            animation?.stop()
        }
    }

    private val t1 = Bar(GraphBarType.ExceptionsDensity)
    private val b1 = Bar(GraphBarType.Level0)
    private val b2 = Bar(GraphBarType.Level1)
    private val b3 = Bar(GraphBarType.Level2)

    override val root: Parent by fxml()

    /**
     * Played from the start by alarmsFire and stopped by stopAlarms.
     */
    private val animation: FadeTransition by lazy(ApplicationTileViewAnimationClosure2(this))

    fun refresh(alertReceived: Boolean) {
        b1.setValue(onlineApp.level0Percentage.value, onlineApp.level0Count.toSI())
        b2.setValue(onlineApp.level1Percentage.value, onlineApp.level1Count.toSI())
        b3.setValue(onlineApp.level2Percentage.value, onlineApp.level2Count.toSI())
        t1.setValue(onlineApp.exceptionsPercentage(), onlineApp.currentExceptionsLoad.toSI())

        // An empty call list gives 1 for both maxima, and these values become the divisors in the
        // label positions below.
        val maxLoadCount = onlineApp.ongoingRootCalls.maxOfOrNull { it.count } ?: 1L
        val maxThreadsCount = onlineApp.ongoingRootCalls.maxOfOrNull { it.threadsCount } ?: 1L

        val halfHeight = graphBox.height / 2

        // The graph is scaled by the same maxima that appear in the titles.
        graphCanvas.redraw(
            onlineApp.ongoingRootCalls,
            maxLoadCount,
            maxThreadsCount
        )

        onlineApp.ongoingRootCalls.last?.also {
            uiLoadValue.text = it.count.toSI()
            // Maps load onto the lower half of graphBox: with a height of 200, a maximum of 40 and
            // a count of 10, this is 200 - 25 = 175. A count equal to the maximum reaches the
            // middle. Half the label height is subtracted so the label is centered on that point.
            uiLoadValue.translateY = graphBox.height - it.count * halfHeight / maxLoadCount - (uiLoadValue.height / 2)
            uiThreadsValue.text = it.threadsCount.toSI()
            // Maps threads onto the upper half: with a height of 200, 5 of a maximum of 10 gives
            // 100 - 50 = 50. Zero sits at the middle and the maximum at the top.
            uiThreadsValue.translateY = halfHeight - (uiThreadsValue.height / 2) - (it.threadsCount * halfHeight / maxThreadsCount)
        }

        uiLoadTitle.text = "Load ($maxLoadCount)"
        uiThreadsTitle.text = "Threads ($maxThreadsCount)"

        // The flash and the sound start only when the caller reports a new alert; the bars and
        // graph update either way.
        if (alertReceived) {
            alarmsFire()
        }
    }

    private fun alarmsFire() {
        animation.playFromStart()
        playSound()
    }

    /**
     * Besides stopping the flash, this restores the name to full opacity and clears the app's
     * notification flag, so the tile looks calm again.
     */
    fun stopAlarms() {
        Platform.runLater {
            animation.apply {
                stop()
            }
            applicationName.opacity = 1.0
            onlineApp.isAlertNotificationVisible.value = false
        }
    }

    /**
     * The menu is built on the first click and reused after that, so the Settings permission is
     * checked only once. A click while the menu is open is ignored.
     */
    @FXML
    fun showActions(ev: MouseEvent) {
        if (popupMenu?.isShowing == true) {
            return
        }
        if (popupMenu == null) {
            popupMenu = PopupMenu().apply {
                addMenuItem("Symptom Log...", "streamline-icon-paragraph-normal@32x32.png") {
                    FaultLogView(
                        rootView,
                        parentStackPane,
                        onlineApp
                    ).apply {
                        show()
                    }
                }
                if (Session.hasPermission(User.Permission.EditOnlineAlerts)) {
                    addMenuItem("Settings...", "streamline-icon-cog@32x32.png") {
                        OnlineAppSettingsFormView(
                            parentStackPane,
                            onlineApp.application.name,
                            onlineApp
                        ).apply {
                            show()
                        }
                    }
                }
                addMenuItem("Remove", "streamline-icon-delete-1@32x32.png") {
                    onRemoveTile()
                }
            }
        }
        // The handler must sit on a StackPane, which becomes the menu anchor; any other event
        // source would fail the cast.
        val icon = ev.source as StackPane
        popupMenu?.show(icon, PopupMenu.HPosition.LEFT)
    }
}
