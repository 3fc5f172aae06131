/*
 * Defers Gradle formatter generation to the JavaFX thread, passing the view's stack pane, the
 * profile label and the current rule items.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.export.ExportProjectType
import javafx.application.Platform

/** Action to generate Gradle formatter configuration. */
internal class ActiveProfileViewOptionsPopupClosure2x1x4(
        private val view: ActiveProfileView
) : () -> Unit {
    override fun invoke() = Platform.runLater { generateFormatters(view.rootStackPane, view.profile.label.get(), view.listRules.items, ExportProjectType.GRADLE) }
}
