/*
 * Builds the UIErrors view for the inspector's time range with no duration bound and supplies a
 * callback that fills the inspector's exception summary.
 */
package com.gardedor.ws.ui.inspector

import com.gardedor.api.fdbc.DurationRange
import com.gardedor.ws.misc.toSI
import com.gardedor.ws.ui.UIErrors
import javafx.scene.control.Tooltip
import javafx.scene.layout.VBox
import java.text.NumberFormat

class UIInspectorResultErrorsClosure2(private val inspector: UIInspectorResult): () -> UIErrors {
    override fun invoke(): UIErrors {
        return UIErrors(inspector.trange, DurationRange.UNBOUNDED, inspector.setMainView
        ) { rootCount, totalCount, top ->
            if (top.isEmpty()) {
                inspector.exceptionsView.setNoDataView("NO EXCEPTIONS FOUND")
                return@UIErrors
            }
            // The labels show compact SI-formatted counts, while the tooltips give the exact
            // integers formatted for the current locale.
            inspector.rootExceptions.text = rootCount.toSI()
            inspector.allExceptions.text = totalCount.toSI()
            inspector.rootExceptions.tooltip = Tooltip(
                "There are " + NumberFormat.getIntegerInstance()
                    .format(rootCount) + " exceptions propagated to root."
            ).apply {
                style = "-fx-font-size: 12px"
            }
            inspector.allExceptions.tooltip = Tooltip(
                "There are " + NumberFormat.getIntegerInstance().format(totalCount)
                    .toString() + " exceptions in total."
            )
            val vbox = VBox().apply {
                spacing = 6.0
            }
            for (entry in top) {
                // Rows keep the order of top, and each receives the overall totalCount along with
                // its own occurrence count.
                val sp = renderErrorEntry(entry.exceptionClass, entry.occurrences, totalCount)
                vbox.children.add(sp)
            }
            inspector.exceptionsView.setView(vbox)
        }
    }
}
