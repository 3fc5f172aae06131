package com.gardedor.ws.ui

import com.gardedor.ws.ui.calls.UIRootCalls

import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

// Replaces the explorer content with the given root calls view
class UIExplorerInitializeClosure3x1(private val closure: UIExplorerInitializeClosure3<*>, private val uiRC: UIRootCalls) : Runnable {
    override fun run() {
        closure.explorer.rootVBox.children.clear()
        // Let the results view take the remaining vertical space.
        VBox.setVgrow(uiRC.root, Priority.ALWAYS)
        closure.explorer.rootVBox.children += uiRC.root
    }
}
