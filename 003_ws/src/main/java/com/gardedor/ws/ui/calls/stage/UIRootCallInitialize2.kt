package com.gardedor.ws.ui.calls.stage

import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.scene.control.Tab

internal class UIRootCallInitialize2(internal val rootCall: UIRootCall) : ChangeListener<Tab>
{
    // Fills the spectrum or the flame graph tab when it is selected
    override fun changed(observable: ObservableValue<out Tab>?, oldValue: Tab?, newValue: Tab?)
    {
        when (newValue)
        {
            rootCall.spectrumTab -> Platform.runLater(UIRootCallInitializeClosure2x1(this))
            rootCall.fgTab -> Platform.runLater(UIRootCallInitializeClosure2x2(this))
            else ->
            {
            }
        }
    }
}
