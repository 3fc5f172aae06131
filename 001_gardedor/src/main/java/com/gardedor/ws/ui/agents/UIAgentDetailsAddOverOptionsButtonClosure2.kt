package com.gardedor.ws.ui.agents

import com.jfoenix.controls.JFXButton
import com.jfoenix.controls.JFXPopup
import javafx.event.ActionEvent
import javafx.event.Event
import javafx.event.EventHandler

/**
 * Action handler that shows an options popup above the button and then notifies the optional callback.
 *
 * @property popup JFXPopup of the button
 * @property button JFXButton the popup is shown at
 * @property popupPosition Horizontal Popup position to call
 * @property onPopupRequest optional callback invoked with *argument*
 * @property argument optional parameter
 */
internal class UIAgentDetailsAddOverOptionsButtonClosure2<T : Event>(
        private val popup: JFXPopup,
        private val button: JFXButton,
        private val popupPosition: JFXPopup.PopupHPosition,
        private val onPopupRequest: ((Any?) -> Unit)?,
        private val argument: Any?) : EventHandler<ActionEvent> {
    /**
     * Shows the popup first and only then notifies the callback, so the callback runs with the
     * popup already open.
     */
    override fun handle(event: ActionEvent) {
        popup.show(button, JFXPopup.PopupVPosition.TOP, popupPosition, 18.0, 20.0)
        // The callback is optional; when it is null only the popup is shown.
        onPopupRequest?.invoke(argument)
    }
}
