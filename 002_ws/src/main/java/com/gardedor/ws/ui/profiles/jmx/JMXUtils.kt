package com.gardedor.ws.ui.profiles.jmx

/**
 * Object name pattern helpers.
 */
object JMXUtils {

    /**
     * Matches [str] against the wildcard [pattern] of an object name domain or key value:
     * '*' stands for any run of characters, '?' for any single character.
     */
    fun wildmatch(str: String, pattern: String): Boolean {
        var s = 0
        var p = 0
        var starP = -1
        var starS = 0
        while (s < str.length) {
            if (p < pattern.length && (pattern[p] == '?' || pattern[p] == str[s])) {
                s++
                p++
            } else if (p < pattern.length && pattern[p] == '*') {
                starP = p++
                starS = s
            } else if (starP >= 0) {
                p = starP + 1
                s = ++starS
            } else {
                return false
            }
        }
        while (p < pattern.length && pattern[p] == '*') p++
        return p == pattern.length
    }
}
