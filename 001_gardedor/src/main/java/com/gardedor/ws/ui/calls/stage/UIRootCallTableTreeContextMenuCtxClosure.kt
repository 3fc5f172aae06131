/*
 * Builds a SelectedRecord from the tree table's selected row, pairing the root call's agentId with
 * the row's class name, method name and signature.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.ui.calls.SelectedRecord

internal class UIRootCallTableTreeContextMenuCtxClosure(private val rootCall: UIRootCall) : () -> SelectedRecord {

    override fun invoke(): SelectedRecord {
        val s = rootCall.treeTable.selectionModel.selectedItem.value
        return SelectedRecord(
            rootCall.superInvocationWrapper.agentId,
            s.className,
            s.methodName,
            s.signature
        )
    }
}
