/*
 * Builds a one-sentence, human-readable description of a Rule, chosen by its type, for display.
 * The text is computed once at construction, and toString returns it so the object can be shown
 * directly. inConflict is a mutable flag that starts false and that callers may set.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.common.rules.FormattedRule
import com.gardedor.common.rules.Rule

class RuleExtension(rule: Rule) {
    /**
     * The description is a String fixed at construction and is not recomputed afterwards.
     */
    val info = getDetails(rule)
    var inConflict = false

    /**
     * Yields "error" for a null type, or for a METHOD_FORMATTER rule that is not a FormattedRule.
     */
    private fun getDetails(r: Rule): String {
        return when (r.type) {
            Rule.TYPE.METHOD_NAME -> "Method name must match this pattern."
            Rule.TYPE.METHOD_EXCEPTION -> "Method must throw this exception."
            Rule.TYPE.METHOD_FORMATTER -> {
                if (r is FormattedRule) {
                    val sb = StringBuilder()
                    sb.append("Method name and signature must match this pattern. ")
                    // The class sentence goes in at index 0 so that it comes first; className
                    // "Foo" gives "Class name must match Foo . Method name and signature…", while
                    // "*" adds nothing.
                    if (r.className != ("*")) {
                        sb.insert(
                            0,
                            "Class name must match ${r.className} . "
                        )
                    }
                    sb.toString()
                } else {
                    "error"
                }
            }
            Rule.TYPE.METHOD_ACCESS -> "Method access modifier must match this one."
            Rule.TYPE.CLASS_INTERFACE -> "Class must implement this interface."
            Rule.TYPE.CLASS_ANNOTATION -> "Class must be annotated with this annotation."
            Rule.TYPE.CLASS_EXCEPTION -> "Exception will not be reported."
            Rule.TYPE.CLASS_NAME -> "Class name must match this pattern."
            Rule.TYPE.METHOD_ACCESSOR -> "Method must be a getter/setter."
            // Any positive flags value selects the whole-hierarchy wording; zero or a negative
            // value means the superclass must be direct.
            Rule.TYPE.CLASS_SUPER -> if (r.flags > 0)
                "Class must extend at least one of the entire inheritance hierarchy."
            else
                "Class must extend this super class directly."
            null -> "error"
        }
    }

    override fun toString(): String {
        return info
    }
}
