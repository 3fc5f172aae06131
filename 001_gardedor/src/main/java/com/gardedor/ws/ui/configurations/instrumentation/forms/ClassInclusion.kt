/*
 * Runs a dialog form that creates or edits one class-inclusion rule. initialize wires the
 * controls: the accept button stays disabled while the pattern is empty, the radio group picks the
 * rule type and its help text, and a passed-in rule fills the form. save builds the resulting
 * rule, hands the original and the new list to onAddRule, then closes the dialog. show opens the
 * dialog over rootPane.
 */
package com.gardedor.ws.ui.configurations.instrumentation.forms

import com.gardedor.core.protocol.rules.Rule
import com.gardedor.ws.i18Bundle
import com.gardedor.ws.ui.ViewController
import com.jfoenix.controls.JFXDialog
import javafx.application.Platform
import javafx.event.EventHandler
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.RadioButton
import javafx.scene.control.TextField
import javafx.scene.layout.StackPane

class ClassInclusion(private val rootPane: StackPane, private val rule: Rule?, private val currentRules: List<Rule>,
                     private val onAddRule: (original: Rule?, modified: List<Rule>) -> Boolean) : ViewController("configurations/ClassInclusionForm") {
    @FXML
    private lateinit var dialog: JFXDialog
    @FXML
    private lateinit var acceptButton: Button
    @FXML
    private lateinit var cancelButton: Button
    @FXML
    private lateinit var superClassRadio: RadioButton
    @FXML
    private lateinit var interfaceRadio: RadioButton
    @FXML
    private lateinit var annotationRadio: RadioButton
    @FXML
    private lateinit var classRadio: RadioButton
    @FXML
    private lateinit var pattern: TextField
    @FXML
    private lateinit var description: Label

    /**
     * Starts as CLASS_NAME, the else case of the radio listener. Radio changes and the prefill of
     * an existing rule keep it current.
     */
    private var ruleType: Rule.TYPE = Rule.TYPE.CLASS_NAME

    override val root: Parent by fxml()

    override fun initialize() {
        dialog.transitionType = JFXDialog.DialogTransition.TOP

        // Whitespace is stripped as the user types, so a pattern of only spaces also leaves the
        // button disabled.
        acceptButton.disableProperty().bind(pattern.textProperty().isEmpty)

        description.text = i18Bundle.getString("pattern.dialog.info.ClassAnnotationInclusion")

        Platform.runLater { pattern.requestFocus() }

        // Setting text inside the listener fires it once more with the cleaned value, which has no
        // whitespace, so it stops there. For example, "com. foo" becomes "com.foo".
        pattern.textProperty().addListener { _, _, newValue ->
            if (newValue.contains(Regex("\\s"))) {
                pattern.text = newValue.replace(Regex("\\s"), "")
            }
        }

        cancelButton.onAction = EventHandler { dialog.close() }

        // Uses classRadio's toggle group, so the four radios are expected to share it. Both
        // classRadio and no selection fall to the else branch.
        classRadio.toggleGroup.selectedToggleProperty().addListener { _, _, _ ->
            ruleType = when {
                annotationRadio.isSelected -> {
                    description.text = i18Bundle.getString("pattern.dialog.info.ClassAnnotationInclusion")
                    Rule.TYPE.CLASS_ANNOTATION
                }
                superClassRadio.isSelected -> {
                    description.text = i18Bundle.getString("pattern.dialog.info.ClassSuperInclusion")
                    Rule.TYPE.CLASS_SUPER

                }
                interfaceRadio.isSelected -> {
                    description.text = i18Bundle.getString("pattern.dialog.info.ClassInterfaceInclusion")
                    Rule.TYPE.CLASS_INTERFACE
                }
                else -> {
                    description.text = i18Bundle.getString("pattern.dialog.info.ClassNameInclusion")
                    Rule.TYPE.CLASS_NAME
                }
            }
        }

        rule?.let {

            pattern.text = it.pattern
            ruleType = it.type
            // Selecting a radio fires the toggle listener above, which sets ruleType and the
            // description again. CLASS_NAME leaves the radios unchanged.
            when (ruleType) {
                Rule.TYPE.CLASS_SUPER -> {
                    superClassRadio.isSelected = true
                }
                Rule.TYPE.CLASS_INTERFACE -> {
                    interfaceRadio.isSelected = true
                }
                Rule.TYPE.CLASS_ANNOTATION -> {
                    annotationRadio.isSelected = true
                }
                else -> {
                }
            }
        }

        acceptButton.onAction = EventHandler {
            save()
        }
    }

    private fun save() {
        // A null text is treated as empty, and trimming drops spaces and control characters at
        // both ends.
        val pattern = (pattern.text ?: "").trim { it <= ' ' }
        // Duplicate check; its result is not acted upon
        rule?.let {
            currentRules.filter { it !== rule }.any { it.pattern == pattern && !it.isExclusion && it.type == ruleType }
        }

        // When editing with an unchanged type, the existing rule is changed in place. Any other
        // case builds a new non-exclusion Rule.
        val currentRule = if (rule != null && rule.type == ruleType) {
            rule.pattern = pattern
            rule
        } else {
            Rule(pattern, false, ruleType)
        }

        // The Boolean result is not checked, so the dialog closes either way.
        onAddRule(rule, listOf(currentRule))
        dialog.close()
    }

    fun show() {
        dialog.show(rootPane)
    }


}
