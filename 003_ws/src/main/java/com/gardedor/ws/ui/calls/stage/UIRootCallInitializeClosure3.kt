/*
 * A key handler for the call tree table. When a row is selected, it passes the event and a
 * UIRootCallInitializeClosure3x1 for that row to copyEvent; otherwise it does nothing.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.misc.copyEvent
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.KeyEvent

internal class UIRootCallInitializeClosure3<T : Event?> internal constructor(
        private val rootCall: UIRootCall)
    : EventHandler<KeyEvent>
{
    override fun handle(t: KeyEvent)
    {
        val se = rootCall.treeTable.selectionModel.selectedItem
        if (se != null)
        {
            copyEvent(t, UIRootCallInitializeClosure3x1(se))
        }
    }
}
