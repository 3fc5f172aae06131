/*
 * A click handler that uses Platform.runLater to defer rendering the exception-note edit form for
 * an event, passing the pair's first string together with the body and color.
 */
package com.gardedor.ws.ui.online

import com.gardedor.ws.model.FaultEvent
import javafx.application.Platform
import javafx.scene.layout.VBox

internal class FaultLogViewRenderAlertEventDetailsRenderEntriesOnClickClosure1x1(
	private val p: Pair<String, Int>,
	private val rootBody: VBox,
	private val fgColor: String,
	private val view: FaultLogView,
	private val ev: FaultEvent
) : () -> Unit {
	override fun invoke() {
		Platform.runLater {
			view.renderExceptionNoteEditForm(ev, p.first, rootBody, fgColor)
		}
	}
}
