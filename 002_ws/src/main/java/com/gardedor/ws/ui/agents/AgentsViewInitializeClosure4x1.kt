package com.gardedor.ws.ui.agents

import com.gardedor.ws.model.WSAgent
import java.text.NumberFormat
import javafx.scene.control.TableCell

/**
 * Data throughput cell (kbit/s).
 */
internal object AgentsViewInitializeClosure4x1 : (TableCell<WSAgent, Long>) -> Unit {
    override fun invoke(cell: TableCell<WSAgent, Long>) {
        cell.text = NumberFormat.getIntegerInstance().format(cell.item) + " kb/s"
    }
}
