/*
 * Renders one entry point as a row loaded from FXML. It copies the preformatted strings of an
 * EntryPointCellViewModel into labels and appends an invocation action menu. All formatting
 * happens in the view model.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.makeIcon
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane

class EntryPointCellView(private val parentStackPane: StackPane, private val viewModel: EntryPointCellViewModel) :
  View("calls/EntryPointCell") {

  @FXML
  private lateinit var uiExceptions: Label

  @FXML
  private lateinit var uiMethodName: Label

  @FXML
  private lateinit var uiParamsPreview: Label

  @FXML
  private lateinit var uiCount: Label

  @FXML
  private lateinit var uiDate: Label

  @FXML
  private lateinit var uiCpu: Label

  @FXML
  private lateinit var uiDuration: Label

  @FXML
  private lateinit var uiTime: Label

  @FXML
  private lateinit var uiThreadName: Label

  @FXML
  private lateinit var uiClassName: Label

  @FXML
  private lateinit var uiActionBox: HBox

  override val root: Parent by fxml()

  override fun initialize() {
    // Only roots that threw get an icon; otherwise the graphic is left untouched.
    this.viewModel.methodIconPath?.also {
      uiMethodName.graphic = makeIcon(it)
    }

    // The menu targets the root method by class, name and signature, and targets the instance by
    // applicationInstanceId.
    val invocationActionMenuViewModel = InvocationActionMenuViewModel(
      className = viewModel.className,
      methodName = viewModel.methodName,
      methodSignature = viewModel.methodSignature
    )

    uiActionBox.children.add(
      InvocationActionMenuView(
        parentStackPane = parentStackPane,
        application = viewModel.application,
        agentId = viewModel.applicationInstanceId,
        viewModel = invocationActionMenuViewModel
      )
    )

    uiThreadName.text = viewModel.threadName
    uiThreadName.graphic = makeIcon(viewModel.threadIconPath)
    // viewModel.time holds the date string and viewModel.date the time of day, so each label gets
    // the matching value.
    uiDate.text = viewModel.time
    uiTime.text = viewModel.date
    uiDuration.text = viewModel.durationInElapsedTime
    uiCpu.text = viewModel.cpu
    uiMethodName.text = viewModel.humanReadableMethodShort
    uiExceptions.text = viewModel.exceptionsCount
    uiClassName.text = viewModel.className
    uiParamsPreview.text = viewModel.paramsPreview
    // Hidden rather than removed, so in JavaFX the label still takes layout space.
    uiParamsPreview.isVisible = viewModel.paramsPreview.isNotBlank()
    uiCount.text = viewModel.registeredCallsCount
  }
}
