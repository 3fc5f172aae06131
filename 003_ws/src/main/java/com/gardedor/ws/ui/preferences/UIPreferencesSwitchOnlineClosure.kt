package com.gardedor.ws.ui.preferences

import com.gardedor.ws.fdbc.database.ResponseResult
import com.gardedor.ws.ui.common.UIBusy
import com.jfoenix.controls.JFXToggleButton
import javafx.application.Platform

// The monitoring subscription was switched: the monitoring settings become usable again
internal class UIPreferencesSwitchOnlineClosure(preferences: UIPreferences, busy: UIBusy, checkBox: JFXToggleButton) : (ResponseResult, Boolean) -> Unit {
    private val task = SwitchOnlineTask(preferences, busy, checkBox)

    override fun invoke(response: ResponseResult, enabled: Boolean) {
        Platform.runLater(UIPreferencesSwitchOnlineClosure1x1(task))
    }
}
