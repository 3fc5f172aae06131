/*
 * Window close handler: it empties the inspector's window view, calls the inspector's onDestroy,
 * and then closes the stage.
 */
package com.gardedor.ws.ui.inspector

import javafx.event.Event
import javafx.event.EventHandler
import javafx.stage.Stage
import javafx.stage.WindowEvent

class UIInspectorResultShowWindowInlinedApplyLambda1<T: Event>(private val stage: Stage, private val inspector: UIInspectorResult):
    EventHandler<WindowEvent>  {
    override fun handle(event: WindowEvent) {
        inspector.windowView.children.clear()
        inspector.onDestroy()
        stage.close()
    }


}
