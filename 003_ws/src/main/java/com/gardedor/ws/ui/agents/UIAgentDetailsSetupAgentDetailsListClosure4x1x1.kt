/*
 * List cell whose whole content is the entry's prebuilt cell node; graphic is reset first so a
 * recycled cell given no item shows nothing stale.
 */
package com.gardedor.ws.ui.agents

import javafx.scene.control.ContentDisplay
import javafx.scene.control.ListCell

@Suppress("unused")
class UIAgentDetailsSetupAgentDetailsListClosure4x1x1 : ListCell<UIAgentDetails.ListEntry>() {
    override fun updateItem(item: UIAgentDetails.ListEntry?, empty: Boolean) {
        super.updateItem(item, empty)

        graphic = null

        if (item != null) {
            graphic = item.cell
            contentDisplay = ContentDisplay.GRAPHIC_ONLY
        }
    }
}
