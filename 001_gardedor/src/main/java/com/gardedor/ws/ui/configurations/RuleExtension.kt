/*
 * Pairs a Rule with a readable explanation and a conflict flag. The public constructor fills info
 * once from the rule, and toString returns that text.
 */
package com.gardedor.ws.ui.configurations

import com.gardedor.core.protocol.rules.FormattedRule
import com.gardedor.core.protocol.rules.Rule

class RuleExtension private constructor() {
    var inConflict: Boolean = false
    var info: String = ""

    constructor(rule: Rule) : this() {
        info = getDetails(rule)
    }

    private fun getDetails(r: Rule): String {
        // A rule with no type yields "error", and so does a METHOD_FORMATTER rule that is not a
        // FormattedRule.
        val type = r.type ?: return "error"
        return when (type) {
            Rule.TYPE.METHOD_FORMATTER ->
                if (r is FormattedRule) {
                    val sb = StringBuilder("Method name and signature must match this pattern. ")
                    if (r.className != "*") {
                        // The class requirement is added in front unless className is the
                        // wildcard, so className Foo gives "Class name must match Foo . Method
                        // name and signature must match this pattern. ".
                        sb.insert(0, "Class name must match " + r.className + " . ")
                    }
                    sb.toString()
                } else {
                    "error"
                }
            Rule.TYPE.METHOD_NAME -> "Method name must match this pattern."
            Rule.TYPE.METHOD_EXCEPTION -> "Method must throw this exception."
            Rule.TYPE.METHOD_ACCESS -> "Method access modifier must match this one."
            Rule.TYPE.CLASS_INTERFACE -> "Class must implement this interface."
            Rule.TYPE.CLASS_ANNOTATION -> "Class must be annotated with this annotation."
            Rule.TYPE.CLASS_EXCEPTION -> "Exception will not be reported."
            Rule.TYPE.CLASS_NAME -> "Class name must match this pattern."
            Rule.TYPE.METHOD_ACCESSOR -> "Method must be a getter/setter."
            // Positive flags select the whole-hierarchy wording, and zero or negative flags mean
            // the direct superclass only.
            Rule.TYPE.CLASS_SUPER -> if (r.flags > 0)
                "Class must extend at least one of the entire inheritance hierarchy."
            else
                "Class must extend this super class directly."
        }
    }

    override fun toString() = info
}
