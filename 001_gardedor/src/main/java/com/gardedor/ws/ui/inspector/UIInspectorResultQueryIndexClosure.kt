/*
 * Handles index query results by filling the index panel with either a no-data view or a preview
 * of the returned grid sections.
 */
package com.gardedor.ws.ui.inspector

import com.gardedor.ws.fdbc.database.GridSection
import com.gardedor.ws.fdbc.database.ResponseResult
import javafx.application.Platform

class UIInspectorResultQueryIndexClosure(private val inspector: UIInspectorResult): (ResponseResult, List<GridSection>) -> Unit {
    override fun invoke(responseResult: ResponseResult, indices: List<GridSection>) {
        // The work runs on the JavaFX thread, and the nested runLater queues the display and
        // onResize as a later event, after the preview's size has been set.
        Platform.runLater {
            if (indices.isEmpty()) {
                inspector.indexView.setNoDataView()
                return@runLater
            }
            val idxPreview = inspector.index.getIndexPreview(indices)
            idxPreview.width = defaultPreviewWidth
            idxPreview.height = defaultPreviewHeight
            Platform.runLater {
                inspector.indexView.setView(idxPreview)
                idxPreview.onResize()
            }
        }
    }
}
