package com.gardedor.ws.ui.preferences

import com.gardedor.ws.ui.common.UIBusy
import com.jfoenix.controls.JFXToggleButton

// A switch of the online monitoring in progress: the preferences view, its busy indicator and the toggle that started it
internal class SwitchOnlineTask(val preferences: UIPreferences, val busy: UIBusy, val checkBox: JFXToggleButton)
