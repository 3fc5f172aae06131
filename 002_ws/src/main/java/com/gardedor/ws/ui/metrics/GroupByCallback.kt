/*
 * Group-by form callback that stores the chosen application on the view, then has the view build a
 * report for the given range and condition.
 */
package com.gardedor.ws.ui.metrics

import com.gardedor.ws.model.Application
import com.gardedor.ws.types.ParameterCondition
import com.gardedor.ws.types.TimeRange

internal class GroupByCallback(
    private val view: MetricsView
) : (Application, TimeRange, ParameterCondition) -> Unit {
    override fun invoke(application: Application, timeRange: TimeRange, paramPredicate: ParameterCondition) {
        view.recentApplication = application
        view.generateReport(application, timeRange, paramPredicate)
    }
}
