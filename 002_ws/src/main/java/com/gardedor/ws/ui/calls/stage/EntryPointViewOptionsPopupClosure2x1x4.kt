/*
 * Options-menu action that starts the view's stack export.
 */
package com.gardedor.ws.ui.calls.stage

internal class EntryPointViewOptionsPopupClosure2x1x4(private val view: EntryPointView) : ()->Unit {
    override fun invoke() {
        view.exportStack()
    }

}
