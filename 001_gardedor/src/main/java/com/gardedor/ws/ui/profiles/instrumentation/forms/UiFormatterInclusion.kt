/*
 * Shows a dialog for adding or editing a formatted instrumentation rule, which pairs a class and
 * method signature with either the standard formatter or a custom formatter method. Values reach
 * the text entries from an existing rule, from the secondary constructor's class and method, or
 * from the imported-formatter combo box. `initialize` then places the entries into the FXML layout
 * and wires the buttons. The accept handler checks every field, builds or updates a rule, passes
 * it to `onAddRule` and closes the dialog. Errors are shown beside the fields and keep the dialog
 * open.
 */
package com.gardedor.ws.ui.profiles.instrumentation.forms

import com.gardedor.common.rules.FormattedRule
import com.gardedor.common.rules.Rule
import com.gardedor.ws.extensions.getClassNamePart
import com.gardedor.ws.extensions.getPackagePart
import com.gardedor.ws.extensions.humanReadableMethod as methodHumanReadable
import com.gardedor.ws.service.ClassScanner
import com.gardedor.ws.service.severe
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.humanReadableMethod
import com.gardedor.ws.ui.common.pickupFile
import com.gardedor.ws.ui.components.TextEntry
import com.jfoenix.controls.JFXComboBox
import com.jfoenix.controls.JFXDialog
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.RadioButton
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.Parent
import org.objectweb.asm.commons.Method

internal val scanner = ClassScanner()

/**
 * When `rule` is null the dialog adds a new rule. Otherwise it edits that instance in place, and
 * the instance itself is excluded from the duplicate check.
 */
class UiFormatterInclusion(
    internal val rootPane: StackPane,
    private val rule: FormattedRule?,
    private val currentRules: List<Rule>,
    internal val importedFormattersSet: MutableSet<String> = mutableSetOf(),
    private val onAddRule: (Rule) -> Unit
) : View("configurations/FormatterForm") {

    @FXML
    private lateinit var dialog: JFXDialog

    @FXML
    private lateinit var formattersSection: VBox

    @FXML
    private lateinit var formatterEntries: VBox

    @FXML
    private lateinit var classMethodEntries: VBox

    @FXML
    private lateinit var acceptButton: Button

    @FXML
    private lateinit var cancelButton: Button

    @FXML
    private lateinit var ignoreCheck: CheckBox

    @FXML
    private lateinit var exitCheck: CheckBox

    @FXML
    internal lateinit var importedFormatters: JFXComboBox<String>

    @FXML
    private lateinit var uiStandardFormatter: RadioButton

    @FXML
    private lateinit var uiCustomFormatter: RadioButton

    // The entries are created with the object, before the FXML is loaded, so the secondary
    // constructor can fill them before `initialize` attaches their `ui` nodes.
    private val formatterClassEntry = TextEntry("CLASS", true, "Fully qualified class name required.")
    private val formatterMethodEntry = TextEntry("METHOD NAME", true)
    private val methodEntry = TextEntry("METHOD NAME AND SIGNATURE", true, type = TextEntry.EntryType.TextArea)
    private val classEntry = TextEntry("CLASS", true, "Specify a fully qualified class name or * to match any class.")

    override val root: Parent by fxml()

    // Prefills the class and method fields for a known method in add mode. The raw name and
    // descriptor are turned into the readable form that the accept handler later parses.
    constructor(
        clazz: String,
        mName: String,
        mSignature: String,
        rootPane: StackPane,
        currentRules: List<Rule>,
        importedFormattersSet: MutableSet<String> = mutableSetOf(),
        onAddRule: (Rule) -> Unit
    ) : this(rootPane, null, currentRules, importedFormattersSet, onAddRule) {
        classEntry.setEntry(clazz)
        methodEntry.setEntry(humanReadableMethod(mName, mSignature))
    }

    override fun initialize() {
        acceptButton.text = if (rule != null) "Save" else "Add"
        cancelButton.setOnAction { dialog.close() }

        // While the standard formatter is selected, the whole custom-formatter section is
        // disabled.
        formattersSection.disableProperty().bind(uiStandardFormatter.selectedProperty())

        // Picking an imported formatter fills both formatter fields and clears their old errors.
        // The class-name part of the value goes into the method field and the package part into
        // the class field.
        importedFormatters.selectionModel.selectedItemProperty().addListener { _, _, newValue ->
            if (!newValue.isBlank()) {
                formatterClassEntry.clearError()
                formatterMethodEntry.clearError()
                formatterMethodEntry.setEntry(newValue.getClassNamePart())
                formatterClassEntry.setEntry(newValue.getPackagePart())
            }
        }
        acceptButton.styleClass.add("primButton")
        // Index 1 places the class entry after the first child already defined in the FXML
        // section. The method entry is appended last.
        classMethodEntries.children.add(1, classEntry.ui)
        classMethodEntries.children.add(methodEntry.ui)
        methodEntry.ui.style += "-fx-max-height: 140;"
        formatterEntries.children.addAll(formatterClassEntry.ui, formatterMethodEntry.ui)
        HBox.setHgrow(formatterClassEntry.ui, Priority.ALWAYS)
        formatterMethodEntry.ui.style += "-fx-min-width: 180;"

        rule?.let { r ->
            classEntry.setEntry(r.className)
            methodEntry.setEntry(r.methodSignaturePattern)
            ignoreCheck.isSelected = r.isIgnoreThreshold
            exitCheck.isSelected = r.isInstrumentOnExit
            // Any formatter other than "standard" is treated as "class.method" and split at the
            // last dot, so "a.b.Fmt.format" gives class "a.b.Fmt" and method "format".
            if (r.formatter != "standard") {
                uiCustomFormatter.isSelected = true
                formatterClassEntry.setEntry(r.formatter.substringBeforeLast('.'))
                formatterMethodEntry.setEntry(r.formatter.substringAfterLast('.'))
            } else {
                uiStandardFormatter.isSelected = true
            }
        }

        // Every check runs and sets `hasError` instead of returning early, so all invalid fields
        // are flagged in one click.
        acceptButton.setOnAction {
            val mi = methodEntry.entry
            val ci = classEntry.entry
            val fi = formatterClassEntry.entry
            val formatterName = formatterMethodEntry.entry
            var hasError = false

            // Clears errors left over from the previous attempt before checking again.
            formatterMethodEntry.clearError()
            formatterClassEntry.clearError()
            methodEntry.clearError()
            classEntry.clearError()

            if (mi.isBlank()) {
                methodEntry.displayError("Value is required.")
                hasError = true
            }

            if (ci.isBlank()) {
                classEntry.displayError("Value is required.")
                hasError = true
            }

            // ASM's `Method.getMethod` parses a declaration such as "void run(int)" and throws on
            // malformed text. In that case `normalizedMethod` becomes an empty string.
            val normalizedMethod = runCatching {
                val method = Method.getMethod(mi, true)

                if (uiStandardFormatter.isSelected) {
                    // The standard formatter needs the method to have at least one argument.
                    if (method.argumentTypes.isEmpty()) {
                        methodEntry.displayError("The method must have at least one argument.")
                        hasError = true
                    }
                }
                method.methodHumanReadable()
            }.getOrElse {
                methodEntry.displayError("Invalid method signature.")
                hasError = true
                ""
            }
            // Whitespace is removed only for the comparison below, so "void f(int, long)" and
            // "void f(int,long)" both give "voidf(int,long)".
            val np = normalizedMethod.replace("\\s".toRegex(), "")

            // Another formatted rule on the same class (or any class) with the same signature, ignoring whitespace
            val sameClassRules = currentRules
                    .filter { it !== rule && it is FormattedRule && (it.className == ci || ci == "*") }
                    .any { (it as FormattedRule).methodSignaturePattern.replace("\\s".toRegex(), "") == np }

            // A class of "*" compares against formatted rules on every class, and `!==` skips the
            // rule being edited so saving it unchanged is not reported as a duplicate.
            if (sameClassRules) {
                methodEntry.displayError("Another rule for this method already exists.")
                hasError = true
            }

            // For a custom formatter the stored value is "class.method". It is still built when a
            // field is blank, but `hasError` then prevents its use.
            val formatterValue = if (uiCustomFormatter.isSelected) {
                if (formatterName.isBlank()) {
                    formatterMethodEntry.displayError("Value is required.")
                    hasError = true
                }

                if (fi.isBlank()) {
                    formatterClassEntry.displayError("Value is required.")
                    hasError = true
                } else {
                    // The class name is only checked when it is not blank. A thrown exception is
                    // turned into a field error.
                    runCatching { Rule.checkClassName(fi) }
                            .onFailure {
                                formatterClassEntry.displayError("Invalid class name.")
                                hasError = true
                            }
                }
                fi + '.' + formatterName
            } else {
                null
            }

            if (!hasError) {
                // A fresh rule is built even in edit mode, so the values pass through
                // `createFormattedRule` first. If it throws, the failure is logged and the dialog
                // stays open.
                val newRule = runCatching {
                    when (formatterValue) {
                        // Only the standard branch passes the exit flag at creation. The `apply`
                        // block below sets the same flags on both kinds.
                        null -> Rule.createFormattedRule(ci, normalizedMethod, FormattedRule.STANDARD, if (exitCheck.isSelected) FormattedRule.FLAG_INSTRUMENT_ON_EXIT.toInt() else 0)
                        else -> Rule.createFormattedRule(ci, normalizedMethod, formatterValue)
                    }.apply {
                        isInstrumentOnExit = exitCheck.isSelected
                        isIgnoreThreshold = ignoreCheck.isSelected
                        isIgnoreException = false
                    }
                }.getOrElse {
                    severe(exception = it)
                    return@setOnAction
                }

                // In edit mode the existing rule is updated field by field and passed on as the
                // same instance, and `newRule` is dropped. A null formatter is stored as
                // "standard", which is what `initialize` checks for.
                val r = rule?.apply {
                    className = ci
                    methodSignaturePattern = normalizedMethod
                    formatter = formatterValue ?: "standard"
                    isInstrumentOnExit = exitCheck.isSelected
                    isIgnoreException = false
                    isIgnoreThreshold = ignoreCheck.isSelected
                } ?: newRule

                // The callback gets the rule before the dialog closes.
                onAddRule(r)
                dialog.close()
            }
        }
    }

    fun show() {
        // Shows the dialog over `rootPane`.
        dialog.show(rootPane)
    }

    @FXML
    fun browse() {
        // The file picker is opened on a later run of the JavaFX thread, with
        // `UiFormatterInclusionBrowseClosure1x1` receiving this dialog for the selected file.
        Platform.runLater {
            pickupFile(
                title = "Import Formatters",
                onSelectedFile = UiFormatterInclusionBrowseClosure1x1(this)
            )
        }
    }
}
