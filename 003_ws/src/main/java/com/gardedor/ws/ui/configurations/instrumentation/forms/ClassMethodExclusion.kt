/*
 * Shows a dialog where the user types a pattern for a class, method or exception rule, either
 * editing the given rule or creating a new one. After the view loads and initialize wires the
 * controls, show opens the dialog over rootPane. Accept builds the rule, hands it to onAddRule and
 * closes the dialog. Whitespace is stripped while typing, and accept stays disabled while the
 * field is empty.
 */
package com.gardedor.ws.ui.configurations.instrumentation.forms

import com.gardedor.core.protocol.rules.Rule
import com.gardedor.ws.i18Bundle
import com.gardedor.ws.ui.ViewController
import com.jfoenix.controls.JFXDialog
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.StackPane

/**
 * Dialog for entering an exclusion pattern for classes, methods or exceptions.
 */
class ClassMethodExclusion(
    private val rootPane: StackPane,
    private val rule: Rule? = null,
    private val rType: Rule.TYPE,
    private val currentRules: List<Rule>,
    private val onAddRule: (Rule?, List<Rule>) -> Boolean) : ViewController("configurations/ExclusionForm") {

    @FXML
    private lateinit var dialog: JFXDialog

    @FXML
    private lateinit var cancelButton: Button

    @FXML
    private lateinit var acceptButton: Button

    @FXML
    private lateinit var pattern: TextField

    @FXML
    private lateinit var description: Label

    @FXML
    private lateinit var title: Label

    /**
     * The existing rule's type takes precedence over rType, so editing a CLASS_NAME rule keeps
     * CLASS_NAME even if rType differs.
     */
    private val ruleType = rule?.type ?: rType

    override val root by fxml<Parent>()

    override fun initialize() {
        dialog.setTransitionType(JFXDialog.DialogTransition.TOP)

        acceptButton.disableProperty()
            .bind(pattern.textProperty()
                .isEmpty())

        // Setting the text inside the listener fires it again with the cleaned value, which has no
        // whitespace, so it stops after one pass; typing "a b" leaves "ab".
        pattern.textProperty().addListener { _, _, newValue ->
            if (newValue.contains(Regex("\\s")))
                pattern.text = newValue.replace(Regex("\\s"), "")
        }

        title.text = when (rType) {
            Rule.TYPE.CLASS_NAME -> "Exclude classes"
            Rule.TYPE.CLASS_EXCEPTION -> "Ignore exception"
            else -> "Exclude methods"
        }

        description.text = when (rType) {
            Rule.TYPE.CLASS_NAME -> i18Bundle.getString("pattern.dialog.info.ClassExclusion")
            Rule.TYPE.CLASS_EXCEPTION -> i18Bundle.getString("pattern.dialog.info.ExceptionExclusion")
            else -> i18Bundle.getString("pattern.dialog.info.MethodExclusion")
        }

        if (rule != null) {
            pattern.text = rule.pattern
        }

        acceptButton.setOnAction {
            save(ruleType)
        }
        cancelButton.setOnAction { dialog.close() }
    }

    fun show() {
        dialog.show(rootPane)
    }

    private fun save(ruleType: Rule.TYPE) {
        // A null text becomes an empty pattern.
        val pattern = pattern.text?.trim() ?: ""        // Evaluate duplication
        if (rule != null) {
            currentRules
                .filter { it !== this.rule }
                .any { it.pattern == pattern && !it.isExclusion() && it.type == ruleType }
        }

        val r: Rule
        // When editing, the same Rule object is changed in place and returned; otherwise a new
        // Rule is built with ruleType.
        if (rule != null && rule.type == ruleType) {
            rule.pattern = pattern
            r = rule
        } else
            r = Rule(pattern, true, ruleType)

        // The callback gets the original rule (null when creating) and a one-element list, and the
        // dialog closes whatever it returns.
        onAddRule(rule, listOf(r))
        dialog.close()
    }
}
