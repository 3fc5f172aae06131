/*
 * Day cell factory that disables dates before minimalDate or after maximalDate, with both bounds
 * inclusive as selectable; UITimeBar installs it on the main base date picker, baseDate.
 */
package com.gardedor.ws.ui.common

import java.time.LocalDate
import javafx.scene.control.DateCell
import javafx.scene.control.DatePicker
import javafx.util.Callback

class UITimeBarLimitTimeRangeClosure2(private val minimalDate: LocalDate, private val maximalDate: LocalDate) : Callback<DatePicker, DateCell> {
    override fun call(datePicker: DatePicker): DateCell {
        // Cells for dates outside [minimalDate, maximalDate] are disabled
        val dateCell = object : DateCell() {
            override fun updateItem(date: LocalDate?, empty: Boolean) {
                super.updateItem(date, empty)
                // Cells are reused, so empty or dateless cells are explicitly re-enabled;
                // otherwise a cell that last showed an out-of-range date could stay disabled.
                if (empty || date == null) {
                    disableProperty().set(false)
                } else {
                    disableProperty().set(date.isBefore(minimalDate) || date.isAfter(maximalDate))
                }
            }
        }

        return dateCell
    }
}
