/*
 * Creates list cells for configuration entries, where each entry's cell node becomes the cell's
 * only visible content.
 */
package com.gardedor.ws.ui.agents

import javafx.scene.control.ContentDisplay
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.util.Callback

internal object UIAgentDetailsSetupConfListClosure3x1: Callback<ListView<UIAgentDetails.ListEntry>, ListCell<UIAgentDetails.ListEntry>> {
    override fun call(listView: ListView<UIAgentDetails.ListEntry>): ListCell<UIAgentDetails.ListEntry> {
        return object : ListCell<UIAgentDetails.ListEntry>()
        {
            override fun updateItem(item: UIAgentDetails.ListEntry?, empty: Boolean) {
                super.updateItem(item, empty)
                // Clearing the graphic first stops a recycled or emptied cell from keeping the
                // node of an earlier entry.
                graphic = null
                if (null != item)
                {
                    val p = item
                    graphic = p.cell
                    // The cell shows just the graphic, never text.
                    contentDisplay = ContentDisplay.GRAPHIC_ONLY
                }
            }
        }
    }

}
