/*
 * Lists the spectrum rows for a call set, building a SpectrumCellView for each
 * SpectrumCellViewModel in viewModel.cells. Every row gets the shared root pane and
 * viewModel.totalCalls as the denominator for its share bar. Single selection lets a key release
 * copy the selected row's class and full method name through copyEvent.
 */
package com.gardedor.ws.ui.calls.stage.spectrum

import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.copyEvent
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.ContentDisplay
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.SelectionMode
import javafx.scene.layout.StackPane

class SpectrumView(internal val rootPane: StackPane, internal val viewModel: SpectrumViewModel): View("calls/RootCallSpectrum") {

    @FXML
    private lateinit var listView: ListView<SpectrumCellViewModel>

    override val root: Parent by fxml()

    override fun initialize(){
        listView.selectionModel.selectionMode = SelectionMode.SINGLE
        listView.setCellFactory {
            object: ListCell<SpectrumCellViewModel>(){
                override fun updateItem(item: SpectrumCellViewModel?, empty: Boolean) {
                    super.updateItem(item, empty)
                    // ListView reuses cells, so the old row's graphic is cleared first, which
                    // leaves empty cells blank.
                    graphic = null
                    contentDisplay = ContentDisplay.GRAPHIC_ONLY
                    if(item != null){
                        // A new row view is built on every update, so it always reflects the item
                        // it now holds.
                        graphic = SpectrumCellView(rootPane, item, viewModel.totalCalls).root
                    }
                }
            }
        }
        listView.setOnKeyReleased {
            // If nothing is selected, the key release is ignored.
            val rc = listView.selectionModel.selectedItem ?: return@setOnKeyReleased
            it.copyEvent { rc.className + "\n" + rc.humanReadableMethod }
        }
        listView.items.addAll(viewModel.cells)
    }
}
