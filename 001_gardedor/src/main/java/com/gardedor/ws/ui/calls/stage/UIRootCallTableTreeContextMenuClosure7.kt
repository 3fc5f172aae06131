/*
 * Menu action that toggles epositionProperty, switching the component column between plain names
 * and names prefixed by call order and depth.
 */
package com.gardedor.ws.ui.calls.stage

import javafx.event.ActionEvent
import javafx.event.EventHandler

internal class UIRootCallTableTreeContextMenuClosure7(private val rootCall: UIRootCall) : EventHandler<ActionEvent> {
    override fun handle(it: ActionEvent?) {
        rootCall.epositionProperty.set(!rootCall.epositionProperty.get())
    }
}
