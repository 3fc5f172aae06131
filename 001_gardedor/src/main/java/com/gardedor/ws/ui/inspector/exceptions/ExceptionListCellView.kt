/*
 * Shows one exception entry in an inspector list. On initialize it fills four labels from a
 * TopException: the class name split into class and package parts, and the total and root counts.
 * Clicking the actions icon opens a popup menu whose three items call the constructor's callbacks,
 * so the owner decides what each action does.
 */
package com.gardedor.ws.ui.inspector.exceptions

import com.gardedor.ws.extensions.getClassNamePart
import com.gardedor.ws.extensions.getPackagePart
import com.gardedor.ws.server.TopException
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.components.PopupMenu
import java.text.NumberFormat
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.input.MouseEvent
import javafx.scene.layout.StackPane

class ExceptionListCellView(
    private val exception: TopException,
    private val onStackTraces: () -> Unit,
    private val onTimeHistogram: () -> Unit,
    private val onAffectedRootCalls: () -> Unit

    ) : View("inspector/ExceptionListCell") {

    override val root: Parent by fxml()

    @FXML private lateinit var uiClassname: Label
    @FXML private lateinit var uiPackage: Label
    @FXML private lateinit var uiTotal: Label
    @FXML private lateinit var uiRoot: Label

    override fun initialize() {
        uiClassname.text = getClassNamePart(exception.exceptionClass.name)
        uiPackage.text = getPackagePart(exception.exceptionClass.name)
        // Counts use the default locale's integer grouping, so 12345 shows as "12,345" in an
        // English locale.
        uiTotal.text = NumberFormat.getIntegerInstance().format(exception.total)
        uiRoot.text = NumberFormat.getIntegerInstance().format(exception.root)
    }

    @FXML
    fun showActions(ev: MouseEvent) {
        // The popup is anchored to the clicked icon and opens to its left.
        val icon = ev.source as StackPane

        PopupMenu(220.0).apply {
            addMenuItem("Occurrences Time Histogram", "streamline-icon-analytics-bars@32x32.png", action = { onTimeHistogram() })
            addMenuItem("Exception Stack Traces", "streamline-icon-paragraph-left-align@32x32.png", action = { onStackTraces() })
            addMenuItem("Affected Entry Points", "streamline-icon-list-bullets@32x32.png", action = { onAffectedRootCalls() })
            show(icon, PopupMenu.HPosition.LEFT)
        }
    }

}
