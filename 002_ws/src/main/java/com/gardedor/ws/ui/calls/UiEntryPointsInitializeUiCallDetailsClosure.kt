/*
 * Forwards a chosen parameter name to UiEntryPoints.showParameterValue.
 */
package com.gardedor.ws.ui.calls

internal class UiEntryPointsInitializeUiCallDetailsClosure(private val uiEntryPoints: UiEntryPoints) :
    (String) -> Unit {
    override fun invoke(p: String) {
        uiEntryPoints.showParameterValue(p)
    }
}
