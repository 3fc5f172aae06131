package com.gardedor.ws.ui.agents

import com.gardedor.ws.model.WSAgent
import javafx.scene.control.TableCell

/**
 * Saturation cell, shown as in the agent details packets section.
 */
internal object AgentsViewInitializeClosure3x1 : (TableCell<WSAgent, Double>) -> Unit {
    override fun invoke(cell: TableCell<WSAgent, Double>) {
        cell.text = String.format("%.2f %%", (1 - cell.item) * 100)
    }
}
