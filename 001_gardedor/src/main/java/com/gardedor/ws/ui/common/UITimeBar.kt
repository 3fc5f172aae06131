/*
 * Controller for a time-range selector. Its timeRange is recomputed from the pickers, the chosen
 * BEGIN mode and the RANGE length whenever an input changes, and again on each read. In the
 * default mode, the base date and time form an anchor. The BEGIN choice places a RANGE duration
 * before, after or around that anchor, or covers the whole day. When open ranges are allowed and
 * the checkbox is selected, baseDate0/baseTime0 give an explicit start and baseDate/baseTime give
 * the end. initialize must run before timeRange is read, because evaluation reads the injected
 * pickers.
 */
package com.gardedor.ws.ui.common

import java.time.format.DateTimeFormatter
import java.util.Locale
import com.gardedor.api.fdbc.TimeRange
import com.gardedor.ws.ui.ViewController
import com.jfoenix.controls.JFXDatePicker
import com.jfoenix.controls.JFXPopup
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
import javafx.beans.binding.Bindings.createBooleanBinding
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.fxml.FXML
import javafx.scene.Cursor
import javafx.scene.Parent
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox

/**
 * Pattern: abbreviated day name, two-digit day, abbreviated month, four-digit year, then 24-hour
 * time with seconds, in the default locale.
 */
val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern("E dd MMM yyyy, HH:mm:ss", Locale.getDefault())

class UITimeBar @JvmOverloads constructor(
        private val openRangeDisabled:Boolean = true) : ViewController("partial/TimeBar") {

    // How the anchor time relates to the range; each title is shown in beginLabel and used as the
    // popup entry text.
    enum class BEGIN(val title:String) {
        MIDDLE("around"),
        UNTIL_NOW("until now"),
        BEFORE("before"),
        AFTER("after"),
        SINGLE("whole day");
        override fun toString() = title
    }

    // Range lengths in milliseconds; for example, RANGE_5_MIN is 5 × 60 000 = 300 000 and RANGE_24
    // is 86 400 000.
    enum class RANGE(val title:String,val time:Long) {
        RANGE_5_MIN("5 minutes",TimeUnit.MILLISECONDS.convert(5,TimeUnit.MINUTES)),
        RANGE_15_MIN("15 minutes",TimeUnit.MILLISECONDS.convert(15,TimeUnit.MINUTES)),
        RANGE_30_MIN("30 minutes",TimeUnit.MILLISECONDS.convert(30,TimeUnit.MINUTES)),
        RANGE_1_HOUR("1 hour",TimeUnit.MILLISECONDS.convert(1,TimeUnit.HOURS)),
        RANGE_2_HOUR("2 hours",TimeUnit.MILLISECONDS.convert(2,TimeUnit.HOURS)),
        RANGE_6_HOUR("6 hours",TimeUnit.MILLISECONDS.convert(6,TimeUnit.HOURS)),
        RANGE_12_HOUR("12 hours",TimeUnit.MILLISECONDS.convert(12,TimeUnit.HOURS)),
        RANGE_24("24 hours",TimeUnit.MILLISECONDS.convert(24,TimeUnit.HOURS));
        override fun toString() = title
    }

    @FXML internal lateinit var baseDate: JFXDatePicker
    @FXML private lateinit var baseTime: JFXTimePicker
    @FXML private lateinit var baseDate0: JFXDatePicker
    @FXML private lateinit var baseTime0: JFXTimePicker
    @FXML internal lateinit var timeLabel: Label
    @FXML internal lateinit var beginLabel: Label
    @FXML private lateinit var openRange: CheckBox
    @FXML private lateinit var timeHBox: HBox
    @FXML private lateinit var timeVBox: VBox
    @FXML private lateinit var fromRange: HBox
    @FXML private lateinit var rangeTypeHBox: HBox
    @FXML private lateinit var bottomBox: HBox

    // Observed by the disable bindings in initialize and by a listener that re-evaluates
    // timeRange; the popup entries set it directly.
    internal var currentBegin: ObjectProperty<BEGIN> = SimpleObjectProperty(BEGIN.MIDDLE)
    internal var currentRange: ObjectProperty<RANGE> = SimpleObjectProperty(RANGE.RANGE_5_MIN)

    // The getter re-evaluates before returning, so a read reflects the current picker values even
    // if no listener has fired yet. Only evaluateTimeRange assigns this property.
    var timeRange: TimeRange = TimeRange(Instant.now(), Instant.now())
        get(){
            evaluateTimeRange()
            return field
        }
        private set

    override val root: Parent by fxml()

    // The popups are built lazily on first use, so the bar's labels and properties exist by the
    // time the menus are built.
    private val rangePopup: PopupMenu by lazy(UITimeBarRangePopupClosure2(this))
    private val beginPopup: PopupMenu by lazy(UITimeBarBeginPopupClosure2(this))

    override fun initialize(){
        baseTime.set24HourView(true)
        baseTime0.set24HourView(true)

        timeLabel.cursor = Cursor.HAND
        beginLabel.cursor = Cursor.HAND

        // fromRange starts detached and is inserted only while the open-range checkbox is
        // selected.
        timeHBox.children.remove(fromRange)
        // When open ranges are disabled, the checkbox row is hidden; openedRangeInUse also checks
        // this flag, so the checkbox state is ignored.
        if(openRangeDisabled) timeVBox.children.remove(rangeTypeHBox)

        // Swaps the anchor labels for the explicit start pickers. On deselect, the labels are
        // reinserted at index 0, beginLabel first, so timeLabel ends up leftmost.
        openRange.selectedProperty().addListener{_,_,newValue ->
            if(newValue){
                timeHBox.children.removeAll(beginLabel,timeLabel)
                timeHBox.children.add(0,fromRange)
            } else {
                timeHBox.children.remove(fromRange)
                timeHBox.children.add(0,beginLabel)
                timeHBox.children.add(0,timeLabel)
            }
        }

        // The date is disabled only in UNTIL_NOW, which ignores the anchor, and only while no open
        // range is selected.
        baseDate.disableProperty().bind(
                createBooleanBinding(Callable{currentBegin.get() == BEGIN.UNTIL_NOW},currentBegin).
                        and(openRange.selectedProperty().not()))
        // The time is also disabled in SINGLE, which always spans the whole selected day.
        baseTime.disableProperty().bind(
                createBooleanBinding(
                        Callable{currentBegin.get() == BEGIN.UNTIL_NOW || currentBegin.get() == BEGIN.SINGLE},
                        currentBegin).and(openRange.selectedProperty().not()))
        // In SINGLE the length is fixed to a day, so the range label cannot be changed.
        timeLabel.disableProperty().bind(createBooleanBinding(
                Callable{currentBegin.get() == BEGIN.SINGLE},currentBegin))
        baseDate.focusedProperty().addListener(UITimeBarInitializeClosure5(this))

        timeLabel.text = currentRange.get().title
        beginLabel.text = currentBegin.get().title
        // Centers the default range on now: with 5 minutes, the anchor is 150 000 ms back.
        // setBaseTime then resets the range to 5 minutes and the mode to MIDDLE through its
        // defaults.
        val instant = Instant.now().minusMillis( currentRange.get().time / 2 )
        setBaseTime(instant)

        // Every input re-evaluates. The focus listeners also catch typed edits that are committed
        // when a picker loses focus.
        baseDate.valueProperty().addListener{ _,_,_-> evaluateTimeRange()}
        baseTime.valueProperty().addListener{ _,_,_-> evaluateTimeRange()}
        currentBegin.addListener { _, _, _-> evaluateTimeRange()}
        currentRange.addListener { _, _, _-> evaluateTimeRange()}
        baseDate.focusedProperty().addListener{ _,_,_-> evaluateTimeRange()}
        baseTime.focusedProperty().addListener{ _,_,_-> evaluateTimeRange()}

        evaluateTimeRange()
    }

    // True only when open ranges are allowed and the checkbox is selected.
    private fun openedRangeInUse(): Boolean{
        if( !openRangeDisabled && openRange.isSelected){
            return true
        }
        return false
    }

    // the stored data range in the form ws.service.databaseRangeTime holds it
    fun limitTimeRange(timeRange: com.gardedor.ws.types.TimeRange) {
        // Maps the UNBOUNDED sentinel to its api counterpart and copies from/to otherwise.
        limitTimeRange(if (timeRange == com.gardedor.ws.types.TimeRange.UNBOUNDED) TimeRange.UNBOUNDED else TimeRange(timeRange.from, timeRange.to))
    }

    fun limitTimeRange(timeRange: TimeRange){
        // An unbounded range only moves the anchor to now and returns without changing the day
        // cell factories.
        if(timeRange == TimeRange.UNBOUNDED){
            val instant = Instant.now()
            setBaseTime(instant)
            return
        }
        val minimalDate: LocalDate = LocalDate.from(timeRange.fromInstant.atZone(ZoneId.systemDefault()))
        // One day is added, so the day after the end's local date also stays selectable. Data
        // ending on day D enables D and D+1.
        val maximalDate: LocalDate = LocalDate.from(timeRange.toInstant.atZone(ZoneId.systemDefault())).plusDays(1)

        // The anchor jumps to the end only when that end is already past; setBaseTime also resets
        // the range to 5 minutes and the mode to MIDDLE.
        if(timeRange.toInstant.isBefore(Instant.now())){
            val toInstant = timeRange.toInstant
            setBaseTime(toInstant)
        }

        // Both the start picker and the base date picker get the same day limits.
        baseDate0.dayCellFactory = UITimeBarLimitTimeRangeClosure(minimalDate,maximalDate)
        baseDate.dayCellFactory = UITimeBarLimitTimeRangeClosure2(minimalDate, maximalDate)
    }

    // Computes the range and stores it through the private setter. The result depends on whether
    // an open range is active or on the BEGIN mode.
    private fun evaluateTimeRange(){
        val value1 = baseTime.value
        val value2 = baseDate.value
        val time = calculateTime(value1,value2)
        val now = Instant.now()

        if(openedRangeInUse()){
            val value3 = baseTime0.value
            val value4 = baseDate0.value
            val t0 = calculateTime(value3,value4)
            // an end before the start falls back to the hour before the end
            timeRange = if( time.isBefore(t0) ){
                TimeRange(time.minus(1, ChronoUnit.HOURS), time)
            } else {
                TimeRange(t0, time)
            }
            return
        }
        // Examples with an anchor of 12:00 and a 1-hour range: MIDDLE gives 11:30–12:30, BEFORE
        // gives 11:00–12:00, AFTER gives 12:00–13:00. UNTIL_NOW gives the hour ending now,
        // whatever the anchor.
        timeRange = when(currentBegin.get()!!){
            BEGIN.SINGLE -> {
                // SINGLE spans 00:00:00 to 23:59:59 local time on the base date, whatever the base
                // time is.
                val t0 = calculateTime(LocalTime.of(0,0,0), baseDate.value)
                val t1 = calculateTime(LocalTime.of(23,59,59), baseDate.value)
                TimeRange(t0,t1)
            }
            BEGIN.UNTIL_NOW -> TimeRange(now.minusMillis(currentRange.get().time), now)
            BEGIN.AFTER ->TimeRange(time, time.plusMillis(currentRange.get().time))
            BEGIN.BEFORE -> TimeRange(time.minusMillis(currentRange.get().time), time)
            BEGIN.MIDDLE -> TimeRange(time.minusMillis(currentRange.get().time / 2),
                    time.plusMillis(currentRange.get().time / 2))
        }
    }

    // Interprets the date and time in the system default zone. For a local time that falls in a
    // daylight-saving gap, atZone shifts it forward by the gap length.
    private fun calculateTime(time: LocalTime, date: LocalDate): Instant{
        val fromDateTime: LocalDateTime = date.atTime(time)
        return fromDateTime.atZone(ZoneId.systemDefault()).toInstant()
    }

    // Shows the range popup anchored at timeLabel, deferred to a later pulse after requesting
    // focus.
    @FXML fun lastClicked(){
        Platform.runLater{
            rangePopup.requestFocus()
            rangePopup.show(timeLabel, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.LEFT,12.0,15.0)
        }
    }

    @FXML fun beginClicked(){
        beginPopup.show(beginLabel, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.LEFT,12.0,15.0)
    }

    // Sets both anchors from one instant. The open-range start is put one day earlier at the same
    // time, so the default explicit span is 24 hours. Each property set fires the listeners that
    // re-evaluate timeRange.
    fun setBaseTime(time: Instant, range: RANGE = RANGE.RANGE_5_MIN, rangeType: BEGIN = BEGIN.MIDDLE){
        with(LocalDateTime.from(time.atZone(ZoneId.systemDefault()))){
            baseDate.value = toLocalDate()
            baseTime.value = toLocalTime()
            baseDate0.value = toLocalDate().minusDays(1)
            baseTime0.value = toLocalTime()
        }
        timeLabel.text = range.title
        currentRange.set(range)
        beginLabel.text = rangeType.title
        currentBegin.set(rangeType)
    }
}
