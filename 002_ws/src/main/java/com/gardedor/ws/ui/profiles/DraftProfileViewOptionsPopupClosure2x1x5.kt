/*
 * Callable that generates Gradle-type formatters from the view's profile label and current rule
 * list, using its root stack pane.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.export.ExportProjectType
import javafx.application.Platform

internal class DraftProfileViewOptionsPopupClosure2x1x5(private val view: DraftProfileView) : () -> Unit {

    override fun invoke() {
        // Generation is queued on the JavaFX application thread, so invoke returns before it runs.
        Platform.runLater {
            generateFormatters(view.rootStackPane,
                view.profile.label.get(),
                view.listRules.items,
                ExportProjectType.GRADLE)
        }
    }

}
