/*
 * Factory that builds a group-by form on the view's root pane, wired to a GroupByCallback.
 */
package com.gardedor.ws.ui.metrics

import com.gardedor.ws.ui.metrics.forms.GroupByFormView

internal class MetricsViewNewGroupByViewClosure2(
    private val view: MetricsView
) : () -> GroupByFormView {
    override fun invoke(): GroupByFormView {
        return GroupByFormView(view.rootPane, GroupByCallback(view))
    }
}
