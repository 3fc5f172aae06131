/*
 * List cell that clears its graphic on every update, so reused or empty cells show nothing, and
 * builds a makeAgentCell row for each non-null instance.
 */
package com.gardedor.ws.ui.inspector.grid

import com.gardedor.ws.model.ApplicationInstance
import javafx.scene.control.ListCell

class EntryPointsGridViewInitializeClosure5x1 internal constructor(
    private val gridView: EntryPointsGridView,
) : ListCell<ApplicationInstance>() {

    override fun updateItem(item: ApplicationInstance?, empty: Boolean) {
        super.updateItem(item, empty)
        graphic = null
        if (item != null) {
            graphic = gridView.makeAgentCell(item.instanceName, item.id)
        }
    }
}
