package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.model.CallWrapper
import javafx.scene.control.TreeItem

internal class UIRootCallInitializeClosure3x1 internal constructor(
        private val selectedItem: TreeItem<CallWrapper>)
    : Function0<String>
{
    // The selected call's class and method, as copied to the clipboard
    override fun invoke(): String
    {
        val cw = selectedItem.value
        return "${cw.className}\n${cw.methodHumanReadable}"
    }
}
