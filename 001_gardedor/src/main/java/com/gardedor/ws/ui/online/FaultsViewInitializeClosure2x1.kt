/*
 * List cell for online applications. It renders each OnlineApp as an OnlineAppCellView wired to
 * two callbacks on the view.
 */
package com.gardedor.ws.ui.online

import javafx.scene.control.ListCell

class FaultsViewInitializeClosure2x1 internal constructor(private val view: FaultsView) : ListCell<OnlineApp>() {
    override fun updateItem(item: OnlineApp?, empty: Boolean) {
        super.updateItem(item, empty)
        // Cleared first so empty or reused cells do not keep an earlier application's view.
        graphic = null
        item?.let {
            graphic =
                OnlineAppCellView(
                    item,
                    FaultsViewInitializeUpdateItemClosure2x1x1x1(view, item),
                    FaultsViewInitializeUpdateItemClosure2x1x1x2(view, item)
                ).root
        }
    }
}
