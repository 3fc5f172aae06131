package com.gardedor.ws.ui.preferences

import com.gardedor.ws.ui.online.OnlineWindow

// An online window already open for the galaxy is brought to the front
internal class UIPreferencesInitializeClosure6x1x1(private val window: OnlineWindow) : Runnable {
    override fun run() {
        window.toFront()
    }
}
