/*
 * Fills a time column cell in the events table with the event's formatted date and time. Clicking
 * the cell hides the event popup.
 */
package com.gardedor.ws.ui.online

import com.gardedor.ws.extensions.toTimeDateString
import com.gardedor.ws.model.FaultEvent
import java.time.LocalDateTime
import javafx.scene.control.TableCell

internal class FaultLogViewInitializeClosure3x1(private val view: FaultLogView) : (TableCell<FaultEvent, LocalDateTime>) -> Unit {
    override fun invoke(cell: TableCell<FaultEvent, LocalDateTime>) {
        cell.text = cell.item.toTimeDateString()
        cell.setOnMouseClicked { view.popup.hide() }
    }
}
