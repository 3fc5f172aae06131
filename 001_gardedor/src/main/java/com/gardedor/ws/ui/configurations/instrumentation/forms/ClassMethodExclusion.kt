/*
 * A JavaFX dialog controller for entering one pattern that excludes classes or methods, or ignores
 * an exception, either creating a rule or editing the one passed in. After the FXML loads,
 * initialize wires the controls. show opens the dialog over rootPane. Accept runs save, which
 * hands the result to onAddRule and closes the dialog. Title and description come from rType, but
 * the saved type comes from the edited rule when there is one.
 */
package com.gardedor.ws.ui.configurations.instrumentation.forms

import com.gardedor.core.protocol.rules.Rule
import com.gardedor.ws.i18Bundle
import com.gardedor.ws.ui.ViewController
import com.jfoenix.controls.JFXDialog
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.StackPane

class ClassMethodExclusion(private val rootPane: StackPane,
                           private val rule: Rule? = null,
                           private val rType: Rule.TYPE,
                           private val currentRules: List<Rule>,
                           private val onAddRule: (Rule?, List<Rule>) -> Boolean
) : ViewController("configurations/ExclusionForm") {

    @FXML private lateinit var dialog: JFXDialog
    @FXML private lateinit var cancelButton: Button
    @FXML private lateinit var acceptButton: Button
    @FXML private lateinit var pattern: TextField
    @FXML private lateinit var description: Label
    @FXML private lateinit var title: Label

    /**
     * Prefers the edited rule's type, so editing a CLASS_NAME rule opened with rType
     * CLASS_EXCEPTION still saves as CLASS_NAME.
     */
    private val ruleType = rule?.type ?: rType

    override val root: Parent by fxml()

    override fun initialize() {
        dialog.transitionType = JFXDialog.DialogTransition.TOP
        // Because whitespace is stripped as it is typed, a field holding only spaces becomes empty
        // and keeps Accept disabled.
        acceptButton.disableProperty().bind(pattern.textProperty().isEmpty)

        // Whitespace is not allowed in a pattern, strip it as it is typed
        pattern.textProperty().addListener(object : ChangeListener<String> {
            override fun changed(observable: ObservableValue<out String>?, oldValue: String?, newValue: String) {
                // Setting the text fires this listener again, but the second pass finds no
                // whitespace and stops; "com. foo" becomes "com.foo".
                if (newValue.contains("\\s".toRegex())) {
                    pattern.text = newValue.replace("\\s".toRegex(), "")
                }
            }
        })

        title.text = when(rType) {
            Rule.TYPE.CLASS_NAME -> "Exclude classes"
            Rule.TYPE.CLASS_EXCEPTION -> "Ignore exception"
            else -> "Exclude methods"
        }

        description.text = when(rType) {
            Rule.TYPE.CLASS_NAME -> i18Bundle.getString("pattern.dialog.info.ClassExclusion")
            Rule.TYPE.CLASS_EXCEPTION -> i18Bundle.getString("pattern.dialog.info.ExceptionExclusion")
            else -> i18Bundle.getString("pattern.dialog.info.MethodExclusion")
        }

        // When editing, the field is prefilled, which also passes the stored pattern through the
        // whitespace listener.
        rule?.let {
            pattern.text = it.pattern
        }

        acceptButton.setOnAction { save(ruleType) }
        cancelButton.setOnAction { dialog.close() }

    }


    fun show() {
        dialog.show(rootPane)
    }


    private fun save(ruleType: Rule.TYPE) {
        // A null text becomes an empty string, and characters up to a space are trimmed from both
        // ends.
        val patternText = pattern.text?.trim { it <= ' ' } ?: ""

        if (rule != null) {
            val withError = currentRules
                    .filterNot { it === rule }
                    .any { it.pattern == patternText && !it.isExclusion && it.type == ruleType }

        }

        // A matching existing rule is updated in place; otherwise a fresh Rule is built with the
        // flag set to true.
        val newRule =
                if (rule != null && rule.type == ruleType) {
                    rule.pattern = patternText
                    rule
                }
                else Rule(patternText, true, ruleType)


        // Receives the original rule (null when creating) and a one-element list; the Boolean
        // result is ignored, so the dialog closes either way.
        onAddRule(rule, listOf(newRule))
        dialog.close()
    }
}
