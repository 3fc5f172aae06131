/*
 * List cell that draws each OnlineApp as an OnlineAppCellView, whose two callbacks open that app's
 * settings form and fault log on the shared view panes.
 */
package com.gardedor.ws.ui.online

import javafx.scene.control.ListCell

class FaultsViewInitializeClosure2x1(private val view: FaultsView) : ListCell<OnlineApp>() {

    override fun updateItem(item: OnlineApp?, empty: Boolean) {
        super.updateItem(item, empty)
        // The graphic is cleared first so that a reused cell shows nothing once it becomes empty
        // or holds null.
        graphic = null
        item?.let {
            graphic = OnlineAppCellView(item, {
                OnlineAppSettingsFormView(view.rootPane, item.application.name, item).show()
            }, {
                FaultLogView(view, view.uiTilesPane, item).show()
            }).root
        }
    }

}
