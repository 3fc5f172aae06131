package com.gardedor.ws.ui.agents

import com.gardedor.ws.model.SuperProfile
import com.gardedor.ws.model.WSAgent
import javafx.geometry.Pos
import javafx.scene.control.TableCell

/**
 * Profile cell: the label of the agent's current profile.
 */
internal object AgentsViewInitializeClosure2x1 : (TableCell<WSAgent, SuperProfile>) -> Unit {
    override fun invoke(cell: TableCell<WSAgent, SuperProfile>) {
        cell.alignment = Pos.CENTER_LEFT
        cell.text = cell.item.label.get()
    }
}
