/*
 * Builds a SelectedRecord from the table's selected call: agent id, class, method, signature and
 * root call timestamp. It assumes a row is selected.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.model.RootCallWrapper
import javafx.scene.control.TableView

internal class UIRootCallsInitializeClosure5x1(private val view: TableView<RootCallWrapper>) : () -> SelectedRecord {

    override fun invoke(): SelectedRecord {
        val s = view.selectionModel.selectedItem
        return SelectedRecord(s.agentId, s.className, s.methodName, s.methodSignature, s.rootCall.timestamp)
    }
}
