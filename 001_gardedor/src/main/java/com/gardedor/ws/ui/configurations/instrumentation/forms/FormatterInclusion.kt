/*
 * Dialog controller that creates or edits a FormattedRule. The primary constructor edits the given
 * rule, and the secondary one starts a new rule with the class and method fields already filled.
 * On accept, save validates the fields, builds or updates the rule and passes it to onAddRule. The
 * dialog closes only when save returns null. FormatterInclusionBrowseClosure scans jars through
 * the shared scanner and fills importedFormattersSet and the importedFormatters combo box.
 */
package com.gardedor.ws.ui.configurations.instrumentation.forms

import org.objectweb.asm.commons.Method
import com.gardedor.core.protocol.rules.FormattedRule
import com.gardedor.core.protocol.rules.Rule
import com.gardedor.ws.misc.humanReadableMethod
import com.gardedor.ws.ui.ViewController
import com.jfoenix.controls.JFXComboBox
import com.jfoenix.controls.JFXDialog
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.layout.StackPane
import com.gardedor.ws.misc.ClassScanner

/**
 * Shared top-level scanner, used by FormatterInclusionBrowseClosure to list the formatters found
 * in a chosen jar.
 */
internal val scanner = ClassScanner()

/**
 * rule is null for a new rule; otherwise it is updated in place. onAddRule receives the original
 * rule (or null) and a one-element list holding the resulting rule, and its Boolean result is not
 * read here.
 */
class FormatterInclusion(internal val rootPane: StackPane, private val rule: Rule?, private val currentRules: List<Rule>, internal val importedFormattersSet: MutableSet<String> = LinkedHashSet(), private val onAddRule: ((Rule?, List<Rule>) -> Boolean)? = null) : ViewController("configurations/FormatterForm") {

    // Starts a new rule, filling the class field and a readable form of the method name and
    // descriptor produced by humanReadableMethod.
    constructor(clazz: String, mName: String, mSignature: String, rootPane: StackPane, currentRules: List<Rule>, importedFormattersSet: MutableSet<String> = LinkedHashSet(), onAddRule: ((Rule?, List<Rule>) -> Boolean)? = null)
            : this(rootPane, null, currentRules, importedFormattersSet, onAddRule) {
        className.text = clazz
        methodName.text = humanReadableMethod(mName, mSignature)
    }

    @FXML
    private lateinit var dialog: JFXDialog

    @FXML
    private lateinit var acceptButton: Button

    @FXML
    private lateinit var cancelButton: Button

    @FXML
    private lateinit var anyClass: CheckBox

    @FXML
    private lateinit var ignoreCheck: CheckBox

    @FXML
    private lateinit var exitCheck: CheckBox

    @FXML
    private lateinit var errorText: Label

    @FXML
    private lateinit var className: TextField

    @FXML
    private lateinit var formatterClassName: TextField

    @FXML
    private lateinit var formatterMethodName: TextField

    @FXML
    private lateinit var methodName: TextArea

    // Created in code rather than injected from FXML; FormatterInclusionBrowseClosure replaces its
    // items with the sorted imported names.
    internal val importedFormatters = JFXComboBox<String>()

    override val root: Parent by fxml()

    override fun initialize() {
        dialog.transitionType = JFXDialog.DialogTransition.TOP

        // While "any class" is checked, the class field is disabled and save stores "*" as the
        // class name.
        className.disableProperty().bind(anyClass.selectedProperty())

        cancelButton.setOnAction { dialog.close() }
        acceptButton.styleClass.add("primButton")

        // Strip any whitespace typed into the class name
        className.textProperty().addListener { _, _, newValue ->
            if ("\\s".toRegex().containsMatchIn(newValue))
                className.text = newValue.replace("\\s".toRegex(), "")
        }

        // Prefills the fields from the rule being edited, which is cast to FormattedRule. A
        // formatter such as "com.x.Fmt.format" is split at its last dot into class "com.x.Fmt" and
        // method "format", the reverse of how save joins them; the value "standard" leaves both
        // fields empty.
        if (rule != null) {
            val r: FormattedRule = rule as FormattedRule
            className.text = r.getClassName()
            anyClass.isSelected = r.getClassName() == "*"
            methodName.text = r.getMethodSignaturePattern()
            ignoreCheck.isSelected = r.isIgnoreThreshold
            exitCheck.isSelected = r.isInstrumentOnExit
            if(r.getFormatter() != "standard") {
                formatterClassName.text = r.getFormatter()!!.substringBeforeLast('.')
                formatterMethodName.text = r.getFormatter()!!.substringAfterLast('.')
            }
        }

        acceptButton.setOnAction {
            val error = save()
            showError(error)
            if(error == null) {
                dialog.close()
            }
        }
    }

    fun show() = dialog.show(rootPane)

    private fun showError(text: String? = null) {
        errorText.isVisible = text != null
        errorText.text = text ?: ""
    }

    // Checks run in a fixed order, and the first failure's message is returned: empty method,
    // empty class without "any class", unparsable signature, formatter class or method given
    // alone, duplicate pattern, then rule validity.
    private fun save(): String? {
        val methodToInstrument = methodName.text?.trim() ?: ""
        val classToInstrument = className.text?.trim() ?: ""
        val classFormatter = formatterClassName.text?.trim() ?: ""
        val methodFormatter = formatterMethodName.text?.trim() ?: ""

        if (methodToInstrument.isEmpty()) {
            return "No method to instrument specified."
        }
        if (!anyClass.isSelected && classToInstrument.isEmpty()) {
            return "No class name specified."
        }
        val normalizedPattern = validateMethodToInstrument(methodToInstrument)
        if (normalizedPattern != null) {
            if(classFormatter.isNotBlank() && methodFormatter.isBlank()) {
                return "No formatter method specified."
            }
            if(methodFormatter.isNotBlank() && classFormatter.isBlank()) {
                return "No formatter class specified."
            }
            val formatterValue = if(classFormatter.isNotBlank() && methodFormatter.isNotBlank()) "$classFormatter.$methodFormatter" else null
            // Duplicates are compared with all whitespace removed, against every other
            // FormattedRule (the edited rule is excluded by identity), and class names are not
            // compared, so "foo(int, long)" and "foo(int,long)" clash.
            val np = normalizedPattern.replace("\\s".toRegex(), "")
            if (currentRules
                    .filter { it !== rule && it is FormattedRule }
                    .any { (it as FormattedRule).getMethodSignaturePattern().replace("\\s".toRegex(), "") == np }) {
                return "Similar rule already exists."
            }

            // nr is always built so that isRuleValid can be checked; when editing, nr is discarded
            // and the existing rule receives the same values in place.
            val nr = FormattedRule(
                    if (anyClass.isSelected) "*" else classToInstrument,
                    normalizedPattern,
                    formatterValue,
                    exitCheck.isSelected,
                    ignoreCheck.isSelected,
                    false)
            if(!nr.isRuleValid) {
                return "Unsupported rule definition for standard formatter."
            }
            val r:FormattedRule = (rule as? FormattedRule)?.apply {
                className = if (anyClass.isSelected) "*" else classToInstrument
                methodSignaturePattern = normalizedPattern
                formatter = formatterValue
                isInstrumentOnExit = exitCheck.isSelected
                isIgnoreException = false
                isIgnoreThreshold = ignoreCheck.isSelected
            } ?: nr

            onAddRule?.invoke(rule, listOf(r))
        }else {
            return "Invalid method signature."
        }
        return null
    }

    @FXML
    fun browse() {
        Platform.runLater(FormatterInclusionBrowseClosure(this))
    }

    // Parses the text with ASM's Method.getMethod and returns it reformatted by
    // humanReadableMethod; any Throwable yields null, which save reports as an invalid signature.
    private fun validateMethodToInstrument(methodToInstrument: String): String? {
        return try {
            val m = Method.getMethod(methodToInstrument, true)
            humanReadableMethod(m)
        } catch (tx: Throwable) {
            null
        }
    }
}
