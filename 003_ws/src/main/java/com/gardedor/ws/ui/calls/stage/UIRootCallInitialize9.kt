package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.model.CallWrapper
import javafx.scene.control.TreeTableCell
import javafx.scene.control.TreeTableColumn
import javafx.util.Callback

internal class UIRootCallInitialize9(internal val rootCall: UIRootCall) : Callback<TreeTableColumn<CallWrapper, String>, TreeTableCell<CallWrapper, String>>
{
    override fun call(column: TreeTableColumn<CallWrapper, String>?): TreeTableCell<CallWrapper, String>
    {
        return UIRootCallInitializeClosure9x1(this)
    }
}
