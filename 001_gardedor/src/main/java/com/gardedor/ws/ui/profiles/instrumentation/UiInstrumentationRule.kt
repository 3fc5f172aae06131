/*
 * Renders one instrumentation Rule as a row loaded from an FXML layout. initialize fills the tag,
 * title and description from the rule and its RuleExtension user object, colours the tag for
 * inclusion or exclusion, then calls redraw. Clicking the actions icon builds a popup menu whose
 * items call the constructor callbacks or flip the rule's enabled flag. redraw keeps the title and
 * description styles in step with that flag.
 */
package com.gardedor.ws.ui.profiles.instrumentation

import com.gardedor.common.rules.FormattedRule
import com.gardedor.common.rules.Rule
import com.gardedor.ws.extensions.humanReadableMethodPreview
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.UiAlert
import com.gardedor.ws.ui.components.PopupMenu
import com.gardedor.ws.ui.profiles.RuleExtension
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import org.objectweb.asm.commons.Method

class UiInstrumentationRule(
    private val parentStackPane: StackPane,
    val rule: Rule,
    internal val onRuleRemove: (() -> Unit)? = null,
    private val onClone: (() -> Unit)? = null,
    private val onRuleEdit: (() -> Unit)? = null
) : View("configurations/InstrumentationRule") {
    @FXML
    private lateinit var title: Label

    @FXML
    private lateinit var description: Label

    @FXML
    private lateinit var rootBox: HBox

    @FXML
    private lateinit var tag: VBox

    @FXML
    private lateinit var actionsBox: VBox

    @FXML
    private lateinit var tagLabel: Label

    override val root: Parent by fxml()

    override fun initialize() {
        // The cast requires userObject to be a RuleExtension, otherwise it throws
        // ClassCastException; its toString becomes the description.
        val re = rule.userObject as RuleExtension
        description.text = re.toString()

        // Read-only rules (no remove callback) get no actions menu
        if (onRuleRemove == null) {
            rootBox.children.remove(actionsBox)
        }

        // For example, a METHOD_FORMATTER rule whose formatter is "standard" shows STANDARD, any
        // other formatter shows FORMATTER, and unlisted types fall through to METHOD.
        tagLabel.text = when (rule.type) {
            Rule.TYPE.CLASS_NAME -> "CLASS"
            Rule.TYPE.CLASS_EXCEPTION -> "EXCEPTION"
            Rule.TYPE.CLASS_INTERFACE -> "INTERFACE"
            Rule.TYPE.CLASS_SUPER -> "SUPER CLASS"
            Rule.TYPE.CLASS_ANNOTATION -> "ANNOTATION"
            Rule.TYPE.METHOD_FORMATTER -> {
                // Assumes every METHOD_FORMATTER rule is a FormattedRule instance.
                val r = rule as FormattedRule
                if (r.formatter != "standard") {
                    "FORMATTER"
                } else {
                    "STANDARD"
                }
            }

            else -> {
                "METHOD"
            }
        }

        // Formatted rules parse methodSignaturePattern with ASM's Method.getMethod, which throws
        // IllegalArgumentException on text it cannot parse; other rules show the raw pattern.
        title.text = if (rule is FormattedRule) {
            val method = Method.getMethod(rule.methodSignaturePattern)
            humanReadableMethodPreview(method)
        } else rule.pattern

        // These tag classes are added once here, so a later change to isExclusion is not
        // reflected.
        tag.styleClass.add(if (rule.isExclusion) "ruleTagXCss" else "ruleTagICss")
        tagLabel.styleClass.add(if (rule.isExclusion) "ruleTagLabelXCss" else "ruleTagLabelICss")

        redraw()
    }

    @FXML
    fun showRuleActions(ev: MouseEvent) {
        // The event source must be the StackPane icon, because the menu is anchored to its left.
        val icon = ev.source as StackPane
        val menu = PopupMenu(120.0)

        // Edit appears only when an edit callback was supplied.
        onRuleEdit?.let { onRuleEdit ->
            menu.addMenuItem(
                "Edit...",
                "streamline-icon-file-code-edit-1@32x32.png",
                action = UiInstrumentationRuleShowRuleActionsClosure1x1x1(onRuleEdit)
            )
        }

        // Clone is offered only for formatted rules, and clicking it does nothing when onClone is
        // null.
        if (rule is FormattedRule) {
            menu.addMenuItem(
                "Clone...",
                "streamline-icon-common-file-double-2g@32x32.png"
            ) {
                onClone?.invoke()
            }
        }

        // The menu is rebuilt on every click, so this label matches the rule's current state.
        val switchActionTitle = if (rule.isEnabled) {
            "Disable"
        } else "Enable"
        val switchActionIcon =
            if (rule.isEnabled) "streamline-icon-view-off@32x32.png" else "streamline-icon-view-1@32x32.png"

        menu.addMenuItem(
            switchActionTitle,
            switchActionIcon
        ) {
            // Mutates the shared Rule in place; only this row's styles are refreshed, and no owner
            // callback is made.
            rule.isEnabled = !rule.isEnabled
            redraw()
        }

        menu.addMenuItem(
            "Remove...",
            "streamline-icon-bin@32x32.png"
        ) {
            val alert = UiAlert(
                parentStackPane,
                "Remove rule",
                "Are you sure you want to remove this rule?",
                UiAlert.Type.Confirmation
            )
            alert.addAction(
                "Yes",
                action = UiInstrumentationRuleShowRuleActionsClosure1x4x1x1(this)
            )
            alert.show()
        }
        menu.show(icon, PopupMenu.HPosition.LEFT)
    }

    /**
     * Removing both classes first keeps repeated calls from stacking duplicates; a disabled rule
     * gets both inactive styles, an enabled one gets neither.
     */
    private fun redraw() {
        title.styleClass.remove("ruleTitleXCss")
        description.styleClass.remove("ruleDescInactiveCss")

        if (!rule.isEnabled) {
            description.styleClass.add("ruleDescInactiveCss")
            title.styleClass.add("ruleTitleXCss")
        }
    }
}
