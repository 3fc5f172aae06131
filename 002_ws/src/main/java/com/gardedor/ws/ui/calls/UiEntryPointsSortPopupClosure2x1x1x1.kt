/*
 * Applies a chosen sort, updating the sort control's text and the current sort property.
 */
package com.gardedor.ws.ui.calls

internal class UiEntryPointsSortPopupClosure2x1x1x1(
    private val uiEntryPoints: UiEntryPoints,
    private val sortBy: UiEntryPoints.SortBy
) :
    () -> Unit {
    override fun invoke() {
        uiEntryPoints.uiSort.setText(sortBy.display)
        uiEntryPoints.currentSort.set(sortBy)
    }
}
