/*
 * Forwards a parameter string from the call details to the view's showParameterValue.
 */
package com.gardedor.ws.ui.calls.stage

internal class EntryPointViewInitializeUiCallDetailsClosure(private val view: EntryPointView) : (String)->Unit {
    override fun invoke(p: String) {
        view.showParameterValue(p)
    }

}
