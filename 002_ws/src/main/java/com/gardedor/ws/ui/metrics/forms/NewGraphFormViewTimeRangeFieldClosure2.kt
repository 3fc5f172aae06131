/*
 * Each call creates a new TimeRangeField bounded by databaseRangeTime, the same setup
 * GroupByFormView gives its lazy field.
 */
package com.gardedor.ws.ui.metrics.forms

import com.gardedor.ws.service.databaseRangeTime
import com.gardedor.ws.ui.components.TimeRangeField

internal object NewGraphFormViewTimeRangeFieldClosure2 : () -> TimeRangeField {

    override fun invoke(): TimeRangeField =
            TimeRangeField().also {
                it.limitTimeRange(databaseRangeTime)
            }
}
