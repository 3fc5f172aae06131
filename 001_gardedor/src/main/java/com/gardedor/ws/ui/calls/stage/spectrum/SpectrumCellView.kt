/*
 * Builds one row of the call spectrum, showing a method's class, its short name with the full name
 * in a tooltip, its formatted call count, an action menu and a tinted bar for its share of all
 * calls. All data comes from the SpectrumCellViewModel, and the share is that model's callsCount
 * divided by the totalCnt passed in by the list that creates the row. A red tag beside the method
 * name shows how many exceptions were recorded, and clicking it opens a SpectrumExceptionView only
 * when there are any.
 */
package com.gardedor.ws.ui.calls.stage.spectrum

import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.calls.InvocationActionMenuView
import com.gardedor.ws.ui.calls.InvocationActionMenuViewModel
import com.gardedor.ws.ui.common.attachedNumberInListView
import javafx.beans.property.SimpleIntegerProperty
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.control.Tooltip
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

class SpectrumCellView(private val parentStackPane: StackPane,
                       private val viewModel: SpectrumCellViewModel,
                       private val totalCnt: Long): View("calls/SpectrumCell") {

    @FXML
    private lateinit var rootVBox: VBox

    @FXML
    private lateinit var className: Label

    @FXML
    private lateinit var methodName: Label

    @FXML
    private lateinit var count: Label

    @FXML
    private lateinit var shareBg: HBox

    @FXML
    private lateinit var rightBox: HBox

    override val root: Parent by fxml()

    override fun initialize(){
        // Background bar sized to this method's share of all calls
        shareBg.toBack()
        shareBg.style = "-fx-background-color: rgba(84,186,255,0.2)"
        // The ratio is computed once here, and only the row width is tracked by the binding. For
        // example, 25 calls out of 100 on a 400px row gives a bar capped at 100px, which grows
        // with the row.
        shareBg.maxWidthProperty()
                .bind(rootVBox.widthProperty()
                        .multiply(viewModel.callsCount.toDouble() / totalCnt))

        val invocationActionMenuViewModel = InvocationActionMenuViewModel(viewModel.className,
                viewModel.methodName,
                viewModel.methodSignature)
        // The menu gets the same host StackPane as this row, so anything it opens appears over the
        // shared pane.
        rightBox.children.add(InvocationActionMenuView(parentStackPane, viewModel.application, viewModel.applicationInstanceId, invocationActionMenuViewModel))

        className.text = viewModel.className
        methodName.text = viewModel.humanReadableMethodShort
        methodName.tooltip = Tooltip(viewModel.humanReadableMethod)

        // The tag shows the exception count, and the flag passed is true only when the list has
        // entries.
        val exceptionsTag = attachedNumberInListView(SimpleIntegerProperty(viewModel.exceptions.size), "#F56565", viewModel.exceptions.isNotEmpty())
        // The click handler is attached only for a non-empty list, so a tag showing zero does
        // nothing when clicked.
        if(viewModel.exceptions.isNotEmpty()){
            exceptionsTag.setOnMouseClicked {
                SpectrumExceptionView(parentStackPane, viewModel.humanReadableMethodShort, viewModel.exceptions).show()
            }
        }
        methodName.graphic = exceptionsTag

        count.text = viewModel.callsCountFormatted
    }
}
