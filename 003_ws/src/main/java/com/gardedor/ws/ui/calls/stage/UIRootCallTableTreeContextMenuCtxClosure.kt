/*
 * Supplies a SelectedRecord built from the tree table's selected call plus the root call's agent
 * id.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.model.CallWrapper
import com.gardedor.ws.ui.calls.SelectedRecord

internal class UIRootCallTableTreeContextMenuCtxClosure(private val rootCall: UIRootCall) : Function0<SelectedRecord>
{
    override fun invoke(): SelectedRecord
    {
        rootCall.treeTable.selectionModel.selectedItem
                .let {
                    // The selected tree item's value must be a CallWrapper; otherwise the cast
                    // throws.
                    val s=it.value as CallWrapper

                    return SelectedRecord(
                            rootCall.superInvocationWrapper.agentId,
                            s.className,
                            s.methodName,
                            s.signature)
                }
    }
}
