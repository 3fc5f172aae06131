/*
 * Agent list cell that rebuilds its graphic through the owner's agentCell on every update and
 * shows only that node; clearing graphic first leaves empty rows blank.
 */
package com.gardedor.ws.ui.agents

import com.gardedor.ws.model.WSAgent

import javafx.scene.control.ContentDisplay
import javafx.scene.control.ListCell

class UIAgentsInitializeInlinedWithLambda1x1 internal constructor(private val factory: UIAgentsInitializeInlinedWithLambda1): ListCell<WSAgent>() {
    override fun updateItem(item: WSAgent?, empty: Boolean) {
        super.updateItem(item, empty)

        graphic = null

        if (item != null) {
            graphic = factory.owner.agentCell(item)
            contentDisplay = ContentDisplay.GRAPHIC_ONLY
        }
    }
}
