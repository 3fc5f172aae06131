/*
 * Lets the user choose a time window, either as a base date and time plus a preset length and a
 * placement mode, or, when the open-range checkbox is shown and ticked, as an explicit start and
 * end date and time. The controls come from the FXML layout. initialize wires listeners so that
 * any change to the pickers, the placement or the length recomputes a cached TimeRange, and the
 * timeRange getter recomputes it again before returning it. setBaseTime pushes a BaseTime into all
 * four pickers and both labels, getBaseTime reads one back, and limitTimeRange restricts which
 * days the date pickers offer.
 */
package com.gardedor.ws.ui.components

import com.gardedor.ws.types.TimeRange
import com.gardedor.ws.ui.View
import com.jfoenix.controls.JFXDatePicker
import com.jfoenix.controls.JFXTimePicker
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.beans.binding.Bindings
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.fxml.FXML
import javafx.scene.Cursor
import javafx.scene.Parent
import javafx.scene.control.CheckBox
import javafx.scene.control.DateCell
import javafx.scene.control.Label
import javafx.scene.layout.HBox

class TimeRangeField(private val openRangeDisabled: Boolean = true) : View("partial/TimeBar") {

    /**
     * Defaults give a 5-minute window centred on the given instant.
     */
    data class BaseTime(val time: Instant, val range: Range = Range.MIN_5, val rangeType: BEGIN = BEGIN.MIDDLE)


    @FXML
    private lateinit var baseDate: JFXDatePicker

    @FXML
    private lateinit var baseTime: JFXTimePicker

    /**
     * baseDate0 and baseTime0 hold the start of an explicit range and are read only while the open
     * range is in use; setBaseTime puts them one day before the base date.
     */
    @FXML
    private lateinit var baseDate0: JFXDatePicker

    @FXML
    private lateinit var baseTime0: JFXTimePicker

    @FXML
    lateinit var timeLabel: Label

    @FXML
    lateinit var beginLabel: Label

    @FXML
    private lateinit var openRange: CheckBox

    @FXML
    private lateinit var timeHBox: HBox

    @FXML
    private lateinit var fromRange: HBox

    @FXML
    private lateinit var rangeTypeHBox: HBox

    @FXML
    private lateinit var bottomBox: HBox

    /**
     * Changes to these two properties trigger a recompute, but label text is updated separately in
     * setBaseTime, not by a listener.
     */
    internal val currentBegin: ObjectProperty<BEGIN> = SimpleObjectProperty<BEGIN>(BEGIN.MIDDLE)

    internal val currentRange: ObjectProperty<Range> = SimpleObjectProperty<Range>(Range.MIN_5)

    // Private variables
    private var currentTimeRange: TimeRange = TimeRange(Instant.now(), Instant.now())

    /**
     * Each popup is built on its first click, after the FXML fields exist.
     */
    private val rangePopup by lazy(TimeRangeFieldRangePopupClosure2(this))

    private val beginPopup by lazy(TimeRangeFieldBeginPopupClosure2(this))


    // Initialization routines

    override val root: Parent by fxml()

    override fun initialize() {

        // Use the 24-hour view in both time pickers
        baseTime.set24HourView(true)
        baseTime0.set24HourView(true)

        timeLabel.cursor = Cursor.HAND
        beginLabel.cursor = Cursor.HAND

        // The explicit-range row starts detached and is shown only while the checkbox is ticked.
        timeHBox.children.remove(fromRange)

        // When open range is disabled, openedRangeInUse ignores the checkbox regardless of its
        // state.
        if (openRangeDisabled) bottomBox.children.remove(rangeTypeHBox)

        // Unticking inserts beginLabel and then timeLabel at index 0, so timeLabel ends up first
        // again.
        openRange.selectedProperty().addListener { _, _, newValue ->
            if (newValue) {
                timeHBox.children.removeAll(beginLabel, timeLabel)
                timeHBox.children.add(0, fromRange)
            } else {
                timeHBox.children.remove(fromRange)
                timeHBox.children.add(0, beginLabel)
                timeHBox.children.add(0, timeLabel)
            }
        }

        // Disable date and time when until now is selected

        val binding = Bindings.createBooleanBinding(Callable { currentBegin.value == BEGIN.UNTIL_NOW }, currentBegin)
        // Ticking the open range re-enables the date picker even in UNTIL_NOW mode, because that
        // range uses the pickers.
        baseDate.disableProperty().bind(binding.and(openRange.selectedProperty().not()))

        // The time picker is also disabled for SINGLE, because the whole day is used whatever time
        // is set.
        val binding1 = Bindings.createBooleanBinding(Callable { currentBegin.value == BEGIN.UNTIL_NOW || currentBegin.value == BEGIN.SINGLE }, currentBegin)
        baseTime.disableProperty().bind(binding1.and(openRange.selectedProperty().not()))

        // Time label disabled in case of single day

        timeLabel.disableProperty().bind(Bindings.createBooleanBinding(Callable { currentBegin.value == BEGIN.SINGLE }, currentBegin))

        // Deferred so the selection happens after the focus change has finished.
        baseDate.focusedProperty().addListener { _, _, newValue ->
            if (newValue) Platform.runLater { baseDate.editor.selectAll() };
        }
        timeLabel.text = currentRange.value.title
        beginLabel.text = currentBegin.value.title


        // With the default MIDDLE placement and 5 minutes, the base is now minus 2.5 minutes, so
        // the window ends at about the current moment.
        val instant = Instant.now().minusMillis(currentRange.value.time / 2)
        // The value listeners are attached only after this call, so evaluation happens once, at
        // the end of initialize.
        setBaseTime(BaseTime(instant))

        // Listeners on input fields
        baseDate.valueProperty().addListener { _, _, _ -> evaluateTimeRange() }
        baseTime.valueProperty().addListener { _, _, _ -> evaluateTimeRange() }

        // Listeners on labels
        currentBegin.addListener { _, _, _ -> evaluateTimeRange() }
        currentRange.addListener { _, _, _ -> evaluateTimeRange() }

        // Listeners for focus lost

        baseDate.focusedProperty().addListener { _, _, _ -> evaluateTimeRange() }
        baseTime.focusedProperty().addListener { _, _, _ -> evaluateTimeRange() }

        evaluateTimeRange()
    }

    // Checks if the opened range should be used

    private fun openedRangeInUse() = !openRangeDisabled && openRange.isSelected

    /**
     * UNBOUNDED resets the pickers to now with the default length and placement and leaves the
     * day-cell factories unchanged. Otherwise the allowed days run from the start's local day to
     * one day after the end's local day; for example, the 3rd 10:00 to the 5th 08:00 allows the
     * 3rd through the 6th. The base moves to the range end only when that end is in the past.
     */
    fun limitTimeRange(timeRange: TimeRange) {
        if (timeRange == TimeRange.UNBOUNDED) {
            setBaseTime(BaseTime(Instant.now()))
            return
        }
        val minimalDate = LocalDate.from(timeRange.fromInstant.atZone(ZoneId.systemDefault()))
        val maximalDate = LocalDate.from(timeRange.toInstant.atZone(ZoneId.systemDefault())).plusDays(1)
        if (timeRange.toInstant.isBefore(Instant.now())) setBaseTime(BaseTime(timeRange.toInstant))

        // Empty cells stay enabled; the same rule is applied to both date pickers.
        baseDate0.setDayCellFactory {
            object : DateCell() {
                override fun updateItem(item: LocalDate?, empty: Boolean) {
                    super.updateItem(item, empty)
                    if (empty || item == null) {
                        isDisable = false
                    } else {
                        isDisable = item.isBefore(minimalDate) || item.isAfter(maximalDate)
                    }
                }
            }
        }


        baseDate.setDayCellFactory {
            object : DateCell() {
                override fun updateItem(item: LocalDate?, empty: Boolean) {
                    super.updateItem(item, empty)
                    if (empty || item == null) {
                        isDisable = false
                    } else {
                        isDisable = item.isBefore(minimalDate) || item.isAfter(maximalDate)
                    }
                }
            }
        }

    }


    /**
     * If a base picker is empty, evaluation stops early and the previous range is returned.
     */
    val timeRange: TimeRange get() {
        evaluateTimeRange()
        return currentTimeRange
    }

    private fun evaluateTimeRange() {
        // UNTIL_NOW also needs these to be non-null, even though it ignores their values.
        val time = baseTime.value ?: return
        val t = calculateTime(time, baseDate.value ?: return)
        val now = Instant.now()

        if (openedRangeInUse()) {
            val time1 = baseTime0.value ?: return
            val t0 = calculateTime(time1, baseDate0.value ?: return)

            // An end before the start drops the start and uses one hour ending at the end; for
            // example, from 12:00 to 11:00 gives 10:00 to 11:00.
            currentTimeRange = if (t.isBefore(t0)) TimeRange(t.minus(1, ChronoUnit.HOURS), t) else TimeRange(t0, t)
            return
        }


        // For example, BEFORE with 2 hours and a base of 14:00 gives 12:00 to 14:00, and MIDDLE
        // splits the length evenly on each side.
        currentTimeRange = when (currentBegin.value!!) {

            BEGIN.SINGLE -> {
                // Covers local 00:00:00 to 23:59:59, so the fraction of the last second is
                // excluded.
                val time1 = LocalTime.of(0, 0, 0)
                val t0 = calculateTime(time1, baseDate.value)
                val time2 = LocalTime.of(23, 59, 59)
                val t1 = calculateTime(time2, baseDate.value)
                TimeRange(t0, t1)
            }

            BEGIN.UNTIL_NOW -> TimeRange(now.minusMillis(currentRange.value.time), now)
            BEGIN.AFTER -> TimeRange(t, t.plusMillis(currentRange.value.time))
            BEGIN.BEFORE -> TimeRange(t.minusMillis(currentRange.value.time), t)
            BEGIN.MIDDLE -> TimeRange(t.minusMillis(currentRange.value.time / 2), t.plusMillis(currentRange.value.time / 2))

        }

    }

    /**
     * Local times that fall in a daylight-saving gap are shifted forward; in an overlap, atZone
     * picks the earlier offset.
     */
    private fun calculateTime(time: LocalTime, date: LocalDate): Instant {
        val fromDateTime = date.atTime(time)
        return fromDateTime.atZone(ZoneId.systemDefault()).toInstant()
    }


    @FXML
    fun lastClicked() {
        // hide then show reopens the popup anchored to the label even if it is already open;
        // runLater defers this until the click has been handled.
        Platform.runLater {
            rangePopup.hide()
            rangePopup.show(timeLabel, PopupMenu.HPosition.RIGHT)
        }
    }

    @FXML
    fun beginClicked() {
        Platform.runLater {
            beginPopup.hide()
            beginPopup.show(beginLabel, PopupMenu.HPosition.RIGHT)
        }
    }

    /**
     * Combines the pickers in the system zone together with the current length and placement.
     */
    fun getBaseTime(): BaseTime {
        val bd = baseDate.value
        val bt = baseTime.value
        val instant = LocalDateTime.of(bd, bt).atZone(ZoneId.systemDefault()).toInstant()
        return BaseTime(instant, currentRange.value, currentBegin.value)
    }

    /**
     * Pickers are set before the properties, so their listeners first evaluate with the old length
     * and placement; setting the properties then evaluates again.
     */
    fun setBaseTime(bt: BaseTime) {
        val dt = LocalDateTime.from(bt.time.atZone(ZoneId.systemDefault()))
        baseDate.value = dt.toLocalDate()
        baseTime.value = dt.toLocalTime()

        baseDate0.value = dt.toLocalDate().minusDays(1)
        baseTime0.value = dt.toLocalTime()

        timeLabel.text = bt.range.title
        currentRange.set(bt.range)
        beginLabel.text = bt.rangeType.title
        currentBegin.set(bt.rangeType)
    }

    /**
     * toString returns the title, so the constant renders as the wording shown on beginLabel.
     */
    enum class BEGIN(val title: String) {
        MIDDLE("around"),
        UNTIL_NOW("until now"),
        BEFORE("before"),
        AFTER("after"),
        SINGLE("whole day");

        override fun toString() = title
    }

    /**
     * time is in milliseconds; for example, HOUR_1 is 3,600,000.
     */
    enum class Range(val title: String, val time: Long) {
        MIN_5("5 minutes", TimeUnit.MINUTES.toMillis(5)),
        MIN_15("15 minutes", TimeUnit.MINUTES.toMillis(15)),
        MIN_30("30 minutes", TimeUnit.MINUTES.toMillis(30)),
        HOUR_1("1 hour", TimeUnit.HOURS.toMillis(1)),
        HOUR_2("2 hours", TimeUnit.HOURS.toMillis(2)),
        HOUR_6("6 hours", TimeUnit.HOURS.toMillis(6)),
        HOUR_12("12 hours", TimeUnit.HOURS.toMillis(12)),
        HOUR_24("24 hours", TimeUnit.HOURS.toMillis(24));

        override fun toString() = title
    }
}
