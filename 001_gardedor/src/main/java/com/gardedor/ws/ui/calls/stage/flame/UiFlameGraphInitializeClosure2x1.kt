/*
 * Renders each TopElement in a list as a graphic-only UiTopCell whose parameters action goes to
 * UiFlameGraphInitializeUpdateItemClosure2x1x1x1.
 */
package com.gardedor.ws.ui.calls.stage.flame

import com.gardedor.ws.ui.common.TopElement

import javafx.scene.control.ContentDisplay
import javafx.scene.control.ListCell

class UiFlameGraphInitializeClosure2x1(private val graph: UiFlameGraph) : ListCell<TopElement>() {

    override fun updateItem(item: TopElement?, empty: Boolean) {
        super.updateItem(item, empty)
        // Reused cells are cleared first, so empty updates show nothing left over from earlier
        // items.
        graphic = null
        text = null
        contentDisplay = ContentDisplay.GRAPHIC_ONLY
        if (item != null) {
            graphic = UiTopCell(item, UiFlameGraphInitializeUpdateItemClosure2x1x1x1(graph, item)).root
        }
    }

}
