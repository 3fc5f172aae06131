/*
 * Factory that builds a new-graph form on the view's root pane, wired to a NewGraphCallback.
 */
package com.gardedor.ws.ui.metrics

import com.gardedor.ws.ui.metrics.forms.NewGraphFormView

internal class MetricsViewNewGraphViewClosure2(
    private val view: MetricsView
) : () -> NewGraphFormView {
    override fun invoke(): NewGraphFormView {
        return NewGraphFormView(view.rootPane, NewGraphCallback(view))
    }
}
