package com.gardedor.ws.ui.agents

import com.gardedor.ws.model.WSAgent
import javafx.geometry.Pos
import javafx.scene.Cursor
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.control.TableCell

/**
 * Agent label cell: a click opens the agent details.
 */
internal class AgentsViewInitializeClosure1x1(private val view: AgentsView) : (TableCell<WSAgent, String>) -> Unit {
    override fun invoke(cell: TableCell<WSAgent, String>) {
        val agent = cell.tableRow.item as WSAgent
        cell.alignment = Pos.CENTER_LEFT
        cell.contentDisplay = ContentDisplay.GRAPHIC_ONLY
        val label = Label(cell.item)
        label.styleClass.add("link-css")
        label.cursor = Cursor.HAND
        label.setOnMouseClicked { view.displayAgentDetails(agent) }
        cell.graphic = label
    }
}
