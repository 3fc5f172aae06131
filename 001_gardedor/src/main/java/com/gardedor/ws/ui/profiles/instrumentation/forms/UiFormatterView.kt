/*
 * Shows a read-only dialog describing a FormattedRule: its class and method signature pattern, two
 * flags drawn as coloured dots, and the formatter split into class and method names. Everything is
 * filled in once during initialize, and the only button closes the dialog.
 */
package com.gardedor.ws.ui.profiles.instrumentation.forms

import com.gardedor.common.rules.FormattedRule
import com.gardedor.ws.ui.View
import com.jfoenix.controls.JFXDialog
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.scene.shape.Circle

class UiFormatterView(
  private val rootPane: StackPane,
  private val rule: FormattedRule
): View("configurations/FormatterView") {

  @FXML private lateinit var dialog: JFXDialog
  @FXML private lateinit var cancelButton: Button

  @FXML private lateinit var ignoreCheck: Label
  @FXML private lateinit var exitCheck: Label
  @FXML private lateinit var className: Label
  @FXML private lateinit var formatterClassName: Label
  @FXML private lateinit var formatterMethodName: Label
  @FXML private lateinit var methodName: Label

  override val root: Parent by fxml()

  override fun initialize() {
    dialog.transitionType = JFXDialog.DialogTransition.CENTER

    cancelButton.setOnAction { dialog.close() }

    className.text = rule.className
    methodName.text = rule.methodSignaturePattern

    val grey = Color.web("#dddddd")
    val green = Color.GREEN

    // A set flag shows as a green dot and an unset one as light grey. Each flag gets its own
    // Circle because a JavaFX node can have only one parent.
    val ignoreThresholdColor = if (rule.isIgnoreThreshold) green else grey
    val instrOnExitColor = if(rule.isInstrumentOnExit) green else grey
    ignoreCheck.graphic = createCircle(ignoreThresholdColor)
    exitCheck.graphic = createCircle(instrOnExitColor)

    // The formatter is read as a dotted class path ending in a method name. For example,
    // com.x.Fmt.format gives class com.x.Fmt and method format. A value with no dot appears whole
    // in both labels, and standard leaves both labels untouched.
    if (rule.formatter != "standard") {
      formatterClassName.text = rule.formatter.substringBeforeLast('.')
      formatterMethodName.text = rule.formatter.substringAfterLast('.')
    }

  }

  /**
   * A radius of 8.0 makes a 16-pixel dot, used as the label's graphic.
   */
  private fun createCircle(color: Color) = Circle().apply {
      radius = 8.0
      fill = color
  }

  fun show() = dialog.show(rootPane)
}
