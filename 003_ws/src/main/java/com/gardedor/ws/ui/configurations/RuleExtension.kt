/*
 * Turns a Rule into a one-sentence description of what it requires, and `toString` returns that
 * sentence so list or combo views display it. The public constructor computes `info` once, so
 * later changes to the rule are not reflected. `inConflict` starts false and is never changed
 * here.
 */
package com.gardedor.ws.ui.configurations

import com.gardedor.core.protocol.rules.FormattedRule
import com.gardedor.core.protocol.rules.Rule
import com.gardedor.core.protocol.rules.Rule.TYPE

class RuleExtension private constructor() {

    var inConflict: Boolean = false

    var info: String = ""

    constructor(rule: Rule) : this() {
        info = getDetails(rule)
    }

    private fun getDetails(r: Rule): String {
        return when (r.type) {

            TYPE.CLASS_SUPER -> {
                // Flags above zero accept any ancestor in the inheritance chain; zero or negative
                // demands the direct superclass.
                if (r.flags > 0)
                    "Class must extend at least one of the entire inheritance hierarchy."
                else
                    "Class must extend this super class directly."
            }
            TYPE.METHOD_ACCESSOR -> "Method must be a getter/setter."
            TYPE.CLASS_NAME -> "Class name must match this pattern."
            TYPE.CLASS_EXCEPTION -> "Exception will not be reported."
            TYPE.CLASS_ANNOTATION -> "Class must be annotated with this annotation."
            TYPE.CLASS_INTERFACE -> "Class must implement this interface."
            TYPE.METHOD_ACCESS -> "Method access modifier must match this one."
            TYPE.METHOD_EXCEPTION -> "Method must throw this exception."
            TYPE.METHOD_NAME -> "Method name must match this pattern."
            TYPE.METHOD_FORMATTER -> {

                if (r is FormattedRule) {
                    val sb = StringBuilder("Method name and signature must match this pattern. ")

                    // "*" counts as any class, so the class clause is prepended only for a named
                    // class, e.g. "Class name must match Foo . Method name and signature must
                    // match this pattern. ".
                    if (r.className != "*")
                        sb.insert(0, "Class name must match ${r.className} . ")

                    // Returns straight out of `getDetails` with the built sentence.
                    return sb.toString()
                } else "error"
            }

            // A rule with no type yields "error", as does a METHOD_FORMATTER rule that is not a
            // FormattedRule.
            null -> "error"

        }
    }

    override fun toString(): String = info
}
