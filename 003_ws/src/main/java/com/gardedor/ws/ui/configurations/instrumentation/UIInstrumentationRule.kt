/*
 * Shows one instrumentation Rule as a row with a title, a description, a type tag and optional
 * enable and remove controls, taken from an FXML layout. initialize fills the labels from the rule
 * and its RuleExtension user object. It drops the remove box when no callback is given and the
 * toggle when read-only, and colours the tag by whether the rule is an exclusion. Toggling writes
 * isEnabled back to the rule, and redraw then reapplies the inactive styles from that flag.
 */
package com.gardedor.ws.ui.configurations.instrumentation

import com.gardedor.core.protocol.rules.FormattedRule
import com.gardedor.core.protocol.rules.Rule
import com.gardedor.ws.ui.ViewController
import com.gardedor.ws.ui.configurations.RuleExtension
import com.jfoenix.controls.JFXToggleButton
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox

/**
 * readOnly defaults to true, so a row built from just a rule gets no toggle, and a null
 * onRuleRemoveRequest also removes the remove control.
 */
class UIInstrumentationRule(val rule: Rule, private val readOnly: Boolean = true, private val onRuleRemoveRequest: (() -> Unit)? = null): ViewController("configurations/InstrumentationRule") {
    override val root: Parent by fxml()
    @FXML private lateinit var title: Label
    @FXML private lateinit var description: Label
    @FXML private lateinit var rootBox: HBox
    @FXML private lateinit var enableToggle: JFXToggleButton
    @FXML private lateinit var tag: VBox
    @FXML private lateinit var removeBox: VBox
    @FXML private lateinit var tagLabel: Label

    override fun initialize() {
        // The cast throws if userObject is not a RuleExtension, null included.
        val re = rule.userObject as RuleExtension
        description.text = re.toString()

        if (onRuleRemoveRequest == null) {
            rootBox.children.remove(removeBox)
        }

        if (readOnly) {
            rootBox.children.remove(enableToggle)
        }
        else {
            enableToggle.selectedProperty().addListener { _, _, newValue ->
                rule.isEnabled = newValue
                redraw()
            }
        }
        // This runs after the listener is attached, so a change here writes the same value back to
        // the rule and redraws.
        enableToggle.isSelected = rule.isEnabled

        // Any type not listed here falls through to METHOD.
        val s = when (rule.type) {
            Rule.TYPE.CLASS_NAME      -> "CLASS"
            Rule.TYPE.CLASS_EXCEPTION -> "EXCEPTION"
            Rule.TYPE.CLASS_INTERFACE -> "INTERFACE"
            Rule.TYPE.CLASS_SUPER     -> "SUPER CLASS"
            Rule.TYPE.CLASS_ANNOTATION -> "ANNOTATION"
            Rule.TYPE.METHOD_FORMATTER -> {
                                           val r = rule as FormattedRule
                                           // Only the formatter name "standard" shows STANDARD;
                                           // any other name shows FORMATTER.
                                           if (r.formatter != "standard") "FORMATTER" else "STANDARD"
                                       }
            else                      -> "METHOD"
        }
        tagLabel.text = s
        // A FormattedRule shows its method signature pattern instead of the plain pattern.
        title.text = if (rule is FormattedRule) rule.methodSignaturePattern else rule.pattern

        tag.styleClass.add(if (rule.isExclusion) "ruleTagXCss" else "ruleTagICss")
        tagLabel.styleClass.add(if (rule.isExclusion) "ruleTagLabelXCss" else "ruleTagLabelICss")

        redraw()
    }

    @FXML
    fun removeRule() {
        onRuleRemoveRequest?.invoke()
    }

    private fun redraw() {
        // Both classes are removed first, so repeated toggles never stack duplicate entries in the
        // style lists.
        title.styleClass.remove("ruleTitleXCss")
        description.styleClass.remove("ruleDescInactiveCss")

        if (!rule.isEnabled) {
            description.styleClass.add("ruleDescInactiveCss")
            title.styleClass.add("ruleTitleXCss")
        }
    }
}
