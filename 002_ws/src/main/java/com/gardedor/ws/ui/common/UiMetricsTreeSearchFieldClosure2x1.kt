/*
 * Rebuilds the metrics tree's top-level items from its current symbols when the search text
 * changes, keeping all symbols for blank text and otherwise matching the trimmed text
 * case-insensitively.
 */
package com.gardedor.ws.ui.common

class UiMetricsTreeSearchFieldClosure2x1(private val tree: UiMetricsTree) :
    (String?) -> Unit {
    override fun invoke(newValue: String?) {
        tree.rootItem.children.clear()

        if (newValue.isNullOrBlank()) {

            tree.currentSymbols.forEach(tree::decomposeSymbol)

        } else {
            // keep symbols whose own name or any child's name matches the search text
            tree.currentSymbols.filter {
                it.name.contains(newValue.trim(), true) ||
                it.children?.any { child -> child.name.contains(newValue.trim(), true) } ?: false
            }.forEach(tree::decomposeSymbol)
        }

        // Expands each rebuilt top-level item so that matching children show at once.
        tree.rootItem.children.forEach { it.isExpanded = true }
    }
}
