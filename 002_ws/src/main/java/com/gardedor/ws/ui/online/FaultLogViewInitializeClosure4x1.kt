/*
 * Sets up a left-aligned fault-event text cell; once its row holds an event, the cell gets an icon
 * for that event's type and opens a details popup when clicked.
 */
package com.gardedor.ws.ui.online

import com.gardedor.ws.model.FaultEvent
import com.gardedor.ws.model.FaultEventType
import com.gardedor.ws.ui.common.makeIcon
import javafx.geometry.Pos
import javafx.scene.control.TableCell

internal class FaultLogViewInitializeClosure4x1(private val view: FaultLogView) : (TableCell<FaultEvent, String>) -> Unit {
	override fun invoke(cell: TableCell<FaultEvent, String>) {
		cell.text = cell.item
		cell.alignment = Pos.CENTER_LEFT
		// A row without an event gets text only, with no icon, hand cursor or click handler.
		cell.tableRow.item?.also { ev ->
			cell.graphic = when (ev.type) {
				FaultEventType.LEVEL3    -> makeIcon("/img/streamline-icon-time-stopwatch-3-quarters@32x32.png")
				FaultEventType.EXCEPTION -> makeIcon("/img/streamline-icon-flash-1@32x32.png")
			}
			cell.style = "-fx-cursor: hand;"
			// The popup is hidden before its content is re-rendered for this event, then shown
			// again against the events table.
			cell.setOnMouseClicked {
				view.popup.hide()
				view.renderAlertEventDetails(ev)
				view.popup.show(view.uiEvents, it)
			}
		}
	}
}
