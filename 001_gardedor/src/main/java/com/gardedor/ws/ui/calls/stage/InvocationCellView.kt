/*
 * Fills an FXML invocation row from an InvocationCellViewModel. initialize adds an action menu for
 * the class, method and signature, and sizes the duration and CPU bars as fractions of their
 * boxes. It also copies the text fields and binds the method label to the eposition flag, so the
 * label switches form without rebuilding the row.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.calls.InvocationActionMenuView
import com.gardedor.ws.ui.calls.InvocationActionMenuViewModel
import com.gardedor.ws.ui.common.makeIcon
import javafx.beans.binding.Bindings
import javafx.beans.property.BooleanProperty
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import java.util.concurrent.Callable

class InvocationCellView(
    private val parentStackPane: StackPane,
    private val viewModel: InvocationCellViewModel,
    private val eposition: BooleanProperty
) : View("calls/InvocationCell") {

    override val root: Parent by fxml()

    @FXML
    private lateinit var uiClassName: Label

    @FXML
    private lateinit var uiMethodName: Label

    @FXML
    private lateinit var uiParamsPreview: Label

    @FXML
    private lateinit var uiCount: Label

    @FXML
    private lateinit var uiCpu: Label

    @FXML
    private lateinit var uiDuration: Label

    @FXML
    private lateinit var uiTime: Label

    @FXML
    private lateinit var uiDepth: Label

    @FXML
    private lateinit var uiDurationBox: StackPane

    @FXML
    private lateinit var uiCpuBox: StackPane

    @FXML
    private lateinit var uiActionBox: HBox

    @FXML
    private lateinit var uiDurationUsage: HBox

    @FXML
    private lateinit var uiCpuUsage: HBox

    override fun initialize() {
        viewModel.iconPath?.also { makeIcon(it) }
        val invocationActionMenuViewModel =
            InvocationActionMenuViewModel(viewModel.className, viewModel.methodName, viewModel.methodSignature)
        uiActionBox.children.add(
            InvocationActionMenuView(
                parentStackPane,
                viewModel.application,
                viewModel.applicationInstanceId,
                invocationActionMenuViewModel
            )
        )
        // The bar's max width tracks its box width times the usage fraction, so a durUsage of 0.25
        // in a 400-pixel box caps the bar at 100 pixels, and the bar rescales when the box
        // resizes.
        uiDurationUsage.maxWidthProperty().bind(uiDurationBox.widthProperty().multiply(viewModel.durUsage))
        uiCpuUsage.maxWidthProperty().bind(uiCpuBox.widthProperty().multiply(viewModel.cpuUsage))
        uiTime.text = viewModel.time
        uiDepth.text = viewModel.treeDepth
        uiDuration.text = viewModel.durationElapsedTime
        uiCpu.text = viewModel.cpuElapsedTime
        uiClassName.text = viewModel.className
        // The binding depends on eposition, so toggling it recomputes the label as either
        // displayWithPosition or display.
        uiMethodName.textProperty()
            .bind(Bindings.createStringBinding(Callable { if (eposition.get()) viewModel.displayWithPosition else viewModel.display }, eposition))
        uiParamsPreview.text = viewModel.paramsPreview
        // A null or blank preview hides the label instead of showing an empty line.
        uiParamsPreview.isVisible = !viewModel.paramsPreview.isNullOrBlank()
        uiCount.text = viewModel.selfCount
    }
}
