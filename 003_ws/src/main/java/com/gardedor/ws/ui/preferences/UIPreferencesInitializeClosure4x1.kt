/*
 * List cell that shows each permission as a newly loaded UIPermission view. It clears the graphic
 * first, so empty or reused cells show nothing stale.
 */
package com.gardedor.ws.ui.preferences

import javafx.scene.control.ListCell

class UIPreferencesInitializeClosure4x1 internal constructor() : ListCell<Permission>() {

    override fun updateItem(item: Permission?, empty: Boolean) {
        super.updateItem(item, empty)
        graphic = null
        if (item != null) {
            graphic = UIPermission(item.isGranted, item.description).root
        }
    }
}
