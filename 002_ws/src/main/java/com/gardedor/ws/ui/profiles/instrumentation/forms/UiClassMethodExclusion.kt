/*
 * Dialog form that creates or edits one exclusion Rule from a single pattern entry, for class
 * names, ignored exceptions or, for any other type, method names. The caller builds it with the
 * current rules and an onAddRule callback, then calls show. initialize fills the labels and
 * pre-fills the pattern when an existing rule is passed. Accept runs save, which checks the
 * pattern, either updates the passed rule in place or builds a new one through a Rule factory, and
 * then hands the result to onAddRule before closing the dialog.
 */
package com.gardedor.ws.ui.profiles.instrumentation.forms

import com.gardedor.common.rules.Rule
import com.gardedor.ws.i18Bundle
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.components.TextEntry
import com.jfoenix.controls.JFXDialog
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

/**
 * rule is the rule being edited, or null to add a new one; rType picks the title, the help text
 * and the factory used for a new rule.
 */
class UiClassMethodExclusion(
    private val rootPane: StackPane,
    private val rule: Rule? = null,
    private val rType: Rule.TYPE,
    private val currentRules: List<Rule>,
    private val onAddRule: (Rule) -> Unit,
) : View("configurations/ExclusionForm") {

    @FXML
    private lateinit var dialog: JFXDialog

    @FXML
    private lateinit var cancelButton: Button

    @FXML
    private lateinit var acceptButton: Button

    @FXML
    private lateinit var description: Label

    @FXML
    private lateinit var title: Label

    @FXML
    private lateinit var patternBox: VBox

    /**
     * An edited rule's own type takes precedence over rType, so save compares against the type the
     * rule already has.
     */
    private val ruleType = rule?.type ?: rType

    private val patternEntry = TextEntry("PATTERN", true)

    override val root: Parent by fxml()

    override fun initialize() {
        patternBox.children.add(patternEntry.ui)
        dialog.transitionType = JFXDialog.DialogTransition.CENTER
        acceptButton.text = if (rule != null) "Save" else "Add"
        title.text = when (rType) {
            Rule.TYPE.CLASS_NAME -> "Exclude Classes"
            Rule.TYPE.CLASS_EXCEPTION -> "Exception to Ignore"
            else -> "Exclude Methods"
        }
        description.text =
            when (rType) {
                Rule.TYPE.CLASS_NAME -> i18Bundle.getString("pattern.dialog.info.ClassExclusion")
                Rule.TYPE.CLASS_EXCEPTION -> i18Bundle.getString("pattern.dialog.info.ExceptionExclusion")
                else -> i18Bundle.getString("pattern.dialog.info.MethodExclusion")
            }

        // Editing pre-fills the entry with the existing pattern.
        if (rule != null) {
            patternEntry.entry = rule.pattern
        }

        acceptButton.setOnAction { save(ruleType) }
        cancelButton.setOnAction {
            dialog.close()
        }
    }

    fun show() {
        dialog.show(rootPane)
    }

    private fun save(ruleType: Rule.TYPE) {
        val pattern = patternEntry.entry
        // Errors from an earlier attempt are cleared first, so only the current failure is shown.
        patternEntry.clearError()
        // Empty or whitespace-only input stops here and leaves the dialog open.
        if (pattern.isBlank()) {
            patternEntry.displayError("Value is required.")
            return
        }

        // The result of this duplicate check is not used.
        rule?.let {
            currentRules
                .filter { it !== rule }
                .any { it.pattern == pattern && !it.isExclusion && it.type == ruleType }
        }

        runCatching {
            when {
                // When editing, the same Rule object is changed and passed back, so the caller
                // receives the instance it already holds rather than a copy.
                rule != null && rule.type == ruleType -> {
                    rule.pattern = pattern
                    rule
                }

                else -> when (rType) {
                    // For a new rule the factory follows rType; for example, CLASS_EXCEPTION
                    // builds an ignore-exception rule.
                    Rule.TYPE.CLASS_NAME -> Rule.createClassNameExclusionRule(pattern)
                    Rule.TYPE.CLASS_EXCEPTION -> Rule.createIgnoreExceptionRule(pattern)
                    else -> Rule.createMethodNameExclusionRule(pattern)
                }
            }
        }.onSuccess {
            onAddRule(it)
            dialog.close()
        }.onFailure {
            patternEntry.displayError("Value is invalid.")

        }
    }
}
