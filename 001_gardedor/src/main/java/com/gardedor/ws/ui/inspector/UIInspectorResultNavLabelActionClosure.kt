/*
 * Navigation label action whose invocation has no effect.
 */
package com.gardedor.ws.ui.inspector

object UIInspectorResultNavLabelActionClosure: () -> Unit {
    override fun invoke() {
        // NO-OP
    }

}
