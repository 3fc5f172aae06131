/*
 * Presents a dialog for adding or editing a class-inclusion rule, where the user picks one of four
 * match kinds with radio buttons and types a pattern. initialize wires the controls and, when a
 * rule is given, loads its pattern and kind. show opens the dialog over rootPane. On accept, save
 * checks the pattern, then either updates the given rule or builds a new one, passes the result to
 * onAddRule and closes. The selected kind is held in ruleType, which the toggle listener writes
 * and save reads.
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
import javafx.scene.control.RadioButton
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

/**
 * rule is null when adding and is the rule being edited otherwise; the accept label and save both
 * branch on it.
 */
class UiClassInclusion(
    private val rootPane: StackPane,
    private val rule: Rule?,
    private val currentRules: List<Rule>,
    private val onAddRule: (Rule) -> (Unit),
) : View("configurations/ClassInclusionForm") {

    @FXML private lateinit var dialog: JFXDialog
    @FXML private lateinit var acceptButton: Button
    @FXML private lateinit var cancelButton: Button
    @FXML private lateinit var superClassRadio: RadioButton
    @FXML private lateinit var interfaceRadio: RadioButton
    @FXML private lateinit var annotationRadio: RadioButton
    @FXML private lateinit var classRadio: RadioButton
    @FXML private lateinit var description: Label
    @FXML private lateinit var patternBox: VBox
    
    /**
     * Starts as CLASS_NAME, matching the description text set in initialize; the toggle listener
     * and an edited rule's type overwrite it.
     */
    private var ruleType = Rule.TYPE.CLASS_NAME
    private val entry =
        TextEntry(
            label = "PATTERN",
            multipleLines = true)

    override val root: Parent by fxml()

    override fun initialize() {
        dialog.transitionType = JFXDialog.DialogTransition.CENTER
        acceptButton.text = if(rule != null) "Save" else "Add"
        description.text = i18Bundle.getString("pattern.dialog.info.ClassNameInclusion")
        
        patternBox.children.add(entry.getUi())
        
        cancelButton.setOnAction {
            dialog.close()
        }
        
        // Listens on classRadio's toggle group; any selection other than the three checked radios,
        // including no selection, falls back to class-name matching.
        classRadio.toggleGroup.selectedToggleProperty().addListener {_, _, _ ->
            when {
                annotationRadio.isSelected -> {
                    description.text = i18Bundle.getString("pattern.dialog.info.ClassAnnotationInclusion")
                    ruleType = Rule.TYPE.CLASS_ANNOTATION
                }
                superClassRadio.isSelected -> {
                    description.text = i18Bundle.getString("pattern.dialog.info.ClassSuperInclusion")
                    ruleType = Rule.TYPE.CLASS_SUPER
                }
                interfaceRadio.isSelected -> {
                    description.text = i18Bundle.getString("pattern.dialog.info.ClassInterfaceInclusion")
                    ruleType = Rule.TYPE.CLASS_INTERFACE
                }
                else -> {
                    description.text = i18Bundle.getString("pattern.dialog.info.ClassNameInclusion")
                    ruleType = Rule.TYPE.CLASS_NAME
                }
            }
        }

        // Runs after the listener is attached, so selecting a radio here also updates description
        // and ruleType; other types leave the radios as loaded.
        if(this.rule != null) {
            entry.setEntry(rule.pattern)
            this.ruleType = rule.type
            when(ruleType) {
                Rule.TYPE.CLASS_SUPER -> superClassRadio.isSelected = true
                Rule.TYPE.CLASS_INTERFACE -> interfaceRadio.isSelected = true
                Rule.TYPE.CLASS_ANNOTATION -> annotationRadio.isSelected = true
                else -> { }
            }
        }

        acceptButton.setOnAction {
            save()
        }
    }

    private fun save() {
        val pattern = entry.getEntry()
        
        // Cleared first so a retry that passes does not keep a stale message.
        entry.clearError()

        if (pattern.isBlank()) {
            entry.displayError("The pattern is required.")
            return
        }
        
        if(rule != null) {
            // Result is computed but not acted upon
            val exists = 
                currentRules
                    .filter { r -> r !== rule }
                    .any { r -> r.pattern == pattern && !r.isExclusion && r.type == this.ruleType }
        }
        
        // Any exception from the pattern setter or a factory is turned into the invalid-pattern
        // error, and the dialog stays open.
        runCatching {
            // With an unchanged kind, the existing object is mutated and returned. Changing the
            // kind builds a new Rule instead: editing a CLASS_NAME rule after choosing the
            // interface radio yields createInterfaceRule(pattern) and leaves the old object as it
            // was.
            if(rule != null && rule.type == this.ruleType) {
                rule.pattern = pattern
                rule
            } else {
                when (this.ruleType) {
                    Rule.TYPE.CLASS_SUPER -> Rule.createSuperClassRule(pattern)
                    Rule.TYPE.CLASS_INTERFACE -> Rule.createInterfaceRule(pattern)
                    Rule.TYPE.CLASS_ANNOTATION -> Rule.createClassAnnotationRule(pattern)
                    else -> Rule.createClassNameRule(pattern)
                }
            }
        }.onSuccess { r ->
            onAddRule(r)
            dialog.close()
        }.onFailure {
            entry.displayError("The pattern is invalid.")
        }
    }

    
    /**
     * Only opens the dialog; nothing reaches onAddRule until accept succeeds.
     */
    fun show() {
        dialog.show(rootPane)
    }
}
