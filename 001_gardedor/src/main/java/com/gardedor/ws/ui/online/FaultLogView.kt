/*
 * Shows an application's fault log as a dialog. show() downloads all alert events for the
 * application, groups them into Fault objects by fault id, and feeds them to three places: the
 * symptom list, a time axis of circles and the events table. The symptom list and the time axis
 * share one highlight, tracked by currentFaultGraph and the isCircleSource flag, so picking a
 * fault in either marks the same fault in both. Clicking an event fills the shared popup through
 * renderAlertEventDetails. For exception entries, that popup body can be swapped for a note edit
 * form that writes back through the service and Session.
 */
package com.gardedor.ws.ui.online

import com.gardedor.ws.Session
import com.gardedor.ws.controllersRegistry
import com.gardedor.ws.extensions.toMillis
import com.gardedor.ws.extensions.toTimeDateString
import com.gardedor.ws.model.Fault
import com.gardedor.ws.model.FaultEvent
import com.gardedor.ws.model.FaultEventType
import com.gardedor.ws.model.User
import com.gardedor.ws.service
import com.gardedor.ws.ui.Perspective
import com.gardedor.ws.ui.UiMain
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.EmptyPane
import com.gardedor.ws.ui.common.makeGenericTableCell
import com.gardedor.ws.ui.common.makeIcon
import com.gardedor.ws.ui.components.ArrowedPopup
import com.gardedor.ws.ui.components.TextEntry
import com.jfoenix.controls.JFXButton
import com.jfoenix.controls.JFXDialog
import com.jfoenix.controls.JFXDialogLayout
import java.text.NumberFormat
import java.time.LocalDateTime
import javafx.animation.Animation
import javafx.animation.ScaleTransition
import javafx.application.Platform
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleIntegerProperty
import javafx.fxml.FXML
import javafx.geometry.Pos
import javafx.scene.Cursor
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.control.Tooltip
import javafx.scene.control.cell.PropertyValueFactory
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.shape.Circle
import javafx.scene.shape.Line
import javafx.scene.shape.Shape
import javafx.util.Duration

private const val zoomFactor = 2.0
private const val eventRadius = 6.0

/**
 * Appends a "Notes" title and a white box of numbered, wrapping labels to rootBody. Numbering
 * starts at 1, so the entries ["a", "b"] become "1. a" and "2. b". An empty list adds nothing, not
 * even the title.
 */
fun renderNotes(
    rootBody: VBox,
    entries: List<String>,
    fgColor: String
) {
    if (entries.isEmpty()) return
    rootBody.children.addAll(
        Label("Notes").apply {
            styleClass.add("description-title")
            style = "-fx-padding: 12 0 0 0; -fx-text-fill: $fgColor;"
        },
        VBox().apply {
            style = "-fx-background-color: white; -fx-padding: 3;"
            spacing = 3.0
            // Lets the notes box take the remaining vertical space of rootBody.
            VBox.setVgrow(this, Priority.ALWAYS)
            entries.forEachIndexed { index, text ->
                children += Label("${1 + index}. $text").apply {
                    isWrapText = true
                }
            }
        }
    )
}

class FaultLogView(
    val rootView: Perspective,
    private val rootStackPane: StackPane,
    private val onlineApp: OnlineApp
) : View("online/FaultLog") {
    @FXML
    private lateinit var dialog: JFXDialog

    @FXML
    private lateinit var layout: JFXDialogLayout

    @FXML
    private lateinit var closeButton: Button

    @FXML
    private lateinit var title: Label

    @FXML
    private lateinit var axis: Line

    @FXML
    private lateinit var clearEventsBox: HBox


    @FXML
    private lateinit var timeAxis: StackPane

    @FXML
    private lateinit var uiInfo: Label

    @FXML
    lateinit var uiFault: HBox

    @FXML
    lateinit var uiSymptoms: ListView<Fault>

    @FXML
    lateinit var uiEvents: TableView<FaultEvent>

    @FXML
    private lateinit var timeCol: TableColumn<FaultEvent, LocalDateTime>

    @FXML
    private lateinit var messageCol: TableColumn<FaultEvent, String>

    /**
     * Holds the number of faults (symptoms), not raw events. The uiInfo text binding follows it.
     */
    internal val eventsCount = SimpleIntegerProperty(0)
    /**
     * Faults from the last download, newest first. The list, the time axis and clearAllEvents all
     * work from this list.
     */
    val faults = mutableListOf<Fault>()

    override val root: Parent by fxml()
    internal var currentFault: Fault? = null
    /**
     * Circle currently painted red on the time axis. It is repainted blue before another circle is
     * highlighted.
     */
    internal var currentFaultGraph: Shape? = null
    /**
     * Set by a circle click so the list selection listener knows the circle already did its own
     * highlighting. The listener resets it after one use.
     */
    private var isCircleSource = false
    /**
     * Popup created on first use by FaultLogViewPopupClosure2 and shared by every event cell and
     * the close button.
     */
    internal val popup: ArrowedPopup by lazy(FaultLogViewPopupClosure2)

    /**
     * Fetches every alert event of the application and rebuilds faults on the FX thread. Each
     * event joins the Fault with the same faultId, and a Fault is created the first time an id is
     * seen. For example, events with ids 7, 3, 7 give two faults, holding two events and one
     * event.
     */
    private fun downloadEvents() {
        service.getAllAlertEvents(onlineApp.application.id) { _, events ->
            Platform.runLater {
                faults.clear()
                events.forEach { ev ->
                    val fault = faults.find { it.id == ev.faultId } ?: Fault(ev.faultId).also { faults.add(it) }
                    fault.events.add(ev)
                }
                faults.forEach { it.events.sortByDescending { s -> s.time } }
                faults.sortByDescending { it.time }
                eventsCount.set(faults.size)
                // Once the log is loaded, the application's recent event counter goes back to
                // zero.
                onlineApp.recentEventsCount.set(0)
                uiSymptoms.items.setAll(faults)
                // The axis is redrawn only after faults is filled, because makeTimeAxis reads
                // faults directly.
                makeTimeAxis()
            }
        }
    }

    override fun initialize() {
        dialog.setTransitionType(JFXDialog.DialogTransition.CENTER)
        title.text = onlineApp.application.name
        uiEvents.placeholder = EmptyPane("NO SYMPTOM SELECTED").root
        timeAxis.minHeight = 28.0
        // Fixes the time axis height at 28 so the row of circles does not grow with the dialog.
        timeAxis.maxHeight = timeAxis.minHeight

        // The clear events control is visible only to users with the DeleteAlertEvents permission.
        clearEventsBox.isVisible = Session.hasPermission(User.Permission.DeleteAlertEvents)
        // The dialog takes 60% of the width and 70% of the height of the stack pane it is shown
        // on. The axis line spans 95% of the layout width.
        layout.prefWidthProperty().bind(rootStackPane.widthProperty().multiply(0.6))
        layout.prefHeightProperty().bind(rootStackPane.heightProperty().multiply(0.7))
        axis.endXProperty().bind(layout.widthProperty().multiply(0.95))
        // Any width change redraws the circles, deferred with runLater, because their positions
        // come from axis.endX, which follows the layout width.
        layout.widthProperty().addListener { _, _, _ ->
            Platform.runLater {
                makeTimeAxis()
            }
        }

        // Switches between singular and plural wording: a count of 1 gives "There is 1 symptom."
        // and a count of 4 gives "There are 4 symptoms."
        uiInfo.textProperty().bind(
            Bindings.createStringBinding({
                if (eventsCount.get() == 1)
                    "There is 1 symptom."
                else
                    "There are ${eventsCount.get()} symptoms."
            }, eventsCount)
        )

        messageCol.cellValueFactory = PropertyValueFactory("message")
        messageCol.style = "-fx-alignment: CENTER-LEFT; -fx-text-overrun: center-ellipsis;"
        timeCol.style = "-fx-alignment: CENTER-LEFT;"
        timeCol.cellValueFactory = PropertyValueFactory("time")
        // Both columns build their cells through makeGenericTableCell. The
        // FaultLogViewInitializeClosure3x1 and 4x1 callbacks set the cell text, the icon and the
        // click handling.
        timeCol.setCellFactory { makeGenericTableCell(FaultLogViewInitializeClosure3x1(this)) }
        messageCol.setCellFactory { makeGenericTableCell(FaultLogViewInitializeClosure4x1(this)) }
        uiSymptoms.selectionModel.selectedItemProperty()
            .addListener { _, _, newValue ->
                Platform.runLater {
                    // When the change came from the list, the old circle goes back to blue and the
                    // circle whose StackPane carries the new fault as userData turns red. When the
                    // change came from a circle click, the click already did this.
                    if (!isCircleSource) {
                        currentFaultGraph?.fill = Color.web("#4997FF")
                        // Each axis entry is a StackPane with the circle as child 0, matched
                        // through the userData set in makeTimeAxis.
                        val shape = timeAxis.children.firstOrNull { (it.userData as? Fault) == newValue }?.let { sp ->
                            (sp as? StackPane)?.children?.getOrNull(0)
                        }
                        if (shape != null) {
                            currentFaultGraph = shape as? Shape
                            currentFaultGraph?.fill = Color.RED
                        }
                    }
                    // The flag is cleared on every change, so only the one selection caused by a
                    // click is skipped.
                    isCircleSource = false
                    selectSymptom(newValue)
                }
            }

        uiSymptoms.setCellFactory { FaultLogViewInitializeClosure6x1(this) }

        // Closing the dialog also hides any open event popup.
        closeButton.setOnAction {
            popup.hide()
            dialog.close()
        }
    }

    /**
     * Rebuilds the shared popup body for one event. LEVEL3 events list top packages and top
     * parameter groups. Every other type lists top exceptions, followed by any notes stored in
     * Session.exceptionsNotes for those exception classes.
     */
    internal fun renderAlertEventDetails(ev: FaultEvent) {
        popup.body.children.clear()
        val rootBody = VBox()
        rootBody.spacing = 3.0
        when (ev.type) {
            FaultEventType.LEVEL3 -> {
                renderEntries(ev, rootBody, "Top packages", ev.packages, "-gardedor-alert-event-bg", "-gardedor-logon", ev.type)
                renderEntries(ev, rootBody, "Top parameter groups", ev.groups, "-gardedor-light-green-0", "#009331", ev.type)
            }
            else -> {
                renderEntries(ev, rootBody, "Top exceptions", ev.exceptions, "rgba(244,105,169,0.15)", "#FA6400", ev.type)
                // Exceptions without a stored note are dropped by mapNotNull. The notes keep the
                // exceptions' order, but there may be fewer of them, and the numbering counts only
                // the notes.
                val notes = ev.exceptions.mapNotNull { e ->
                    Session.exceptionsNotes.find { it.first == e.first }?.second
                }
                renderNotes(rootBody, notes, "#FA6400")
            }
        }
        popup.body.children.add(rootBody)
    }

    /**
     * Draws one circle per fault along the axis line. retainAll(axis) removes the previous circles
     * and keeps only the line, so the method can run repeatedly. With no faults it stops after
     * that clearing.
     */
    internal fun makeTimeAxis() {
        timeAxis.children.retainAll(axis)
        val first = faults.minByOrNull { it.time }
        val last = faults.maxByOrNull { it.time }
        if (first == null || last == null) return
        // The axis spans from the oldest fault up to the current time
        val timeWidth = LocalDateTime.now().toMillis() - first.time.toMillis()
        val axisWidth = axis.endX
        faults.forEach { alert ->
            val circle = Circle()
            circle.radius = 6.0
            circle.isSmooth = true
            circle.fill = Color.web("#4997FF")
            circle.centerY = circle.radius
            // The tooltip shows the number of events in the fault in brackets, followed by the
            // fault's time.
            Tooltip.install(circle, Tooltip("[${alert.events.size}] ${alert.time.toTimeDateString()}"))

            // Hovering brings the circle to the front and scales it to twice its size. Leaving
            // stops any running enlargement and shrinks the circle back with a new transition.
            val scaleUp = ScaleTransition(Duration.millis(100.0), circle)
            circle.setOnMouseEntered {
                circle.toFront()
                scaleUp.toX = 2.0
                scaleUp.toY = 2.0
                scaleUp.play()
            }

            circle.setOnMouseExited {
                if (scaleUp.status != Animation.Status.STOPPED) {
                    scaleUp.stop()
                }
                val scaleBack = ScaleTransition(Duration.millis(100.0), circle)
                scaleBack.toX = 1.0
                scaleBack.toY = 1.0
                scaleBack.play()
            }

            val sp = StackPane()
            sp.cursor = Cursor.HAND
            sp.maxWidth = 12.0
            // userData links this pane back to its fault for the list selection listener.
            sp.userData = alert
            sp.children.add(circle)
            // Position is the fault's share of the span from the oldest fault to now. For example,
            // with the oldest fault 10 minutes ago, a fault 5 minutes ago and an 800 px axis,
            // 300000 * 800 / 600000 = 400. A zero span puts the circle in the middle.
            val position = if (timeWidth > 0)
                (alert.time.toMillis() - first.time.toMillis()) * axisWidth / timeWidth
            else
                axisWidth / 2
            // Clamped to 0..axisWidth - 6 so no circle starts past the line's end. A fault at the
            // current time on an 800 px axis lands at 794.
            sp.translateX = position.coerceAtMost(axisWidth - 6.0).coerceAtLeast(0.0)
            // A click marks itself as the selection source and repaints the old circle blue. It
            // then selects and scrolls to the fault in the list and paints this circle red.
            sp.setOnMouseClicked {
                Platform.runLater {
                    isCircleSource = true
                    currentFaultGraph?.fill = Color.web("#4997FF")
                    uiSymptoms.selectionModel.select(alert)
                    uiSymptoms.scrollTo(alert)
                    currentFaultGraph = circle
                    circle.fill = Color.RED
                }
            }
            timeAxis.children.add(sp)
        }
    }

    /**
     * Shows the chosen fault's events in the table and makes the fault panel visible. A null
     * selection empties the table but leaves the panel visible.
     */
    private fun selectSymptom(alert: Fault?) {
        currentFault = alert
        uiFault.isVisible = true
        uiEvents.items.clear()
        if (alert != null)
            uiEvents.items.addAll(alert.events)
    }

    /**
     * Local lists, count and axis are cleared before the service is asked to delete the
     * application's alert events. makeTimeAxis with no faults only removes the circles.
     */
    @FXML
    fun clearAllEvents() {
        faults.clear()
        uiSymptoms.items.clear()
        uiEvents.items.clear()
        eventsCount.set(0)
        makeTimeAxis()
        service.deleteApplicationAlertEvents(onlineApp.application.id)
    }

    /**
     * Starts the download and stops the application's alarms in the FaultsView, if one is
     * registered under the online view name. It then opens the dialog over rootStackPane; the
     * lists fill in once the service callback runs.
     */
    fun show() {
        Platform.runLater {
            downloadEvents()
            (controllersRegistry[UiMain.VIEW.Online.baseName] as? FaultsView)?.stopApplicationAlarms(onlineApp.application.name)
            dialog.show(rootStackPane)
        }
    }

    /**
     * Replaces rootBody's contents with an edit form for the note of exceptionClass, prefilled
     * with the current note from Session.
     */
    internal fun renderExceptionNoteEditForm(
        ev: FaultEvent,
        exceptionClass: String,
        rootBody: VBox,
        fgColor: String
    ) {
        rootBody.children.clear()

        val title = Label(exceptionClass)
        title.styleClass.add("description-title")
        title.style = "-fx-padding: 12 0 12 0; -fx-font-family: 'Roboto Mono'; -fx-text-fill: $fgColor;"
        val note = Session.exceptionsNotes.find { it.first == exceptionClass }?.second
        val uiNote = TextEntry("NOTE", type = TextEntry.EntryType.TextArea).also {
            it.setEntry(note)
            it.addEntryStyle("-fx-font-size: 14;")
        }

        val box = HBox().also {
            it.alignment = Pos.CENTER_RIGHT
            it.spacing = 3.0
        }
        val save = JFXButton("Save").also {
            it.styleClass.add("outlineButtonCssSmall")
            it.style = "-fx-pref-width: 80;"
            it.setOnAction {
                uiNote.clearError()
                // A blank entry shows an error and nothing is saved.
                if (uiNote.entry.isBlank()) {
                    uiNote.displayError("Value is required.")
                    return@setOnAction
                }
                // note was read when the form was built. With no note, the alias is created.
                // Otherwise it is updated, and the old Session entry is removed before the new
                // text is stored.
                if (note == null)
                    service.saveExceptionAlias(exceptionClass, uiNote.entry)
                else {
                    service.updateExceptionAlias(exceptionClass, exceptionClass, uiNote.entry)
                    Session.removeExceptionNote(exceptionClass)
                }
                Session.updateExceptionNote(exceptionClass, uiNote.entry)
                // After saving, the popup goes back to the event details, which now include the
                // new note.
                Platform.runLater {
                    renderAlertEventDetails(ev)
                }
            }
        }
        val cancel = JFXButton("Cancel").also {
            it.styleClass.add("outlineButtonCssSmallCancel")
            it.style = "-fx-pref-width: 80;"
            // Cancel discards the typed text and rebuilds the event details.
            it.setOnAction {
                renderAlertEventDetails(ev)
            }
        }
        box.children.addAll(cancel, save)
        rootBody.children.addAll(title, uiNote.ui, box)
    }

    /**
     * Adds a titled list of bar rows to rootBody, one PackageUi per entry. Each bar is scaled
     * against the sum of all counts. An empty list adds nothing.
     */
    private fun renderEntries(
        ev: FaultEvent,
        rootBody: VBox,
        title: String,
        entries: List<Pair<String, Int>>,
        bgColor: String,
        fgColor: String,
        eventType: FaultEventType
    ) {
        if (entries.isEmpty()) return

        val title = Label(title)
        title.styleClass.add("description-title")
        title.style = "-fx-padding: 12 0 0 0; -fx-text-fill: $fgColor;"
        rootBody.children.add(title)

        val totalGCount = entries.sumOf { it.second }
        entries.forEach { p: Pair<String, Int> ->
            val onClick = if (eventType == FaultEventType.LEVEL3) null
            else FaultLogViewRenderAlertEventDetailsRenderEntriesOnClickClosure1x1(p, rootBody, fgColor, this, ev)
            val uiEntry = PackageUi(p.first, p.second, totalGCount, bgColor, popup.maxWidth, onClick)
            rootBody.children.add(uiEntry)
        }
    }

    /**
     * One bar row in the popup. It has a light background of fixedWidth, a darker bar sized to
     * count's share of total, the formatted count at the right and the name on top.
     */
    class PackageUi(
        name: String,
        count: Int,
        total: Int,
        bgColor: String,
        fixedWidth: Double,
        onClick: (() -> Unit)? = null
    ) : StackPane() {
        private val maxBarWidth = fixedWidth

        private val uiName = Label().also {
            it.text = name
            it.maxWidth = maxBarWidth * 0.9
            it.style = "-fx-font-family: 'Roboto Mono'; -fx-padding: 4; -fx-font-size: 12px;"
            if (onClick != null) {
                it.toFront()
                val edit = StackPane()
                edit.style = "-fx-cursor: hand;"
                val editIcon = makeIcon("/img/streamline-icon-pencil-write@32x32.png")
                edit.children.add(editIcon)
                edit.setOnMouseClicked {
                    onClick.invoke()
                }
                it.graphic = edit
            }
        }

        private val uiCount = Label().also {
            // Uses the default locale's integer grouping, so 12345 may show as 12,345.
            it.text = NumberFormat.getIntegerInstance().format(count)
            it.style = "-fx-font-family: 'Asap Medium'; -fx-padding: 4; -fx-font-size: 12px;"
        }

        init {
            maxWidth = maxBarWidth
            minWidth = maxWidth
            alignment = Pos.CENTER_LEFT
            style = "-fx-background-color: $bgColor"

            val bg = HBox().also {
                it.alignment = Pos.CENTER_LEFT
                it.style = "-fx-background-color: derive($bgColor, -30%)"
                // Bar width is count / total of the row width. For example, a count of 30 out of a
                // total of 120 on a 400 px row gives 100.
                it.maxWidth = (count * maxBarWidth) / total
            }
            val right = HBox().also {
                it.alignment = Pos.CENTER_RIGHT
                it.children.add(uiCount)
            }

            HBox.setHgrow(uiCount, Priority.ALWAYS)
            // uiName is added last, so the name is drawn above the bar and the count.
            children.addAll(bg, right, uiName)
        }
    }
}
