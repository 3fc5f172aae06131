/*
 * Action handler that opens a popup above its anchor button on the configured horizontal side,
 * offset by 18 and 20, then hands the stored value to an optional callback.
 */
package com.gardedor.ws.ui.agents

import com.jfoenix.controls.JFXButton
import com.jfoenix.controls.JFXPopup

import javafx.event.ActionEvent
import javafx.event.Event
import javafx.event.EventHandler

internal class UIAgentDetailsAddOverOptionsButtonClosure2<T: Event>(private val popup: JFXPopup,
                                            private val button: JFXButton,
                                            private val popupPosition: JFXPopup.PopupHPosition,
                                            private val onPopupRequest: ((Any?) -> Unit)?,
                                            private val o:Any?): EventHandler<ActionEvent> {
    override fun handle(event: ActionEvent) {
        popup.show(button, JFXPopup.PopupVPosition.TOP, popupPosition,18.0,20.0)

        // Without a callback only the popup opens; when there is one, it runs after show.
        onPopupRequest?.also {
            it(o)
        }
    }
}
