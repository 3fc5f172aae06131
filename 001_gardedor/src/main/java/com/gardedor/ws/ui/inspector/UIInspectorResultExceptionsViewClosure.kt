/*
 * Shows the errors view under the name Exceptions and makes the navigation label action show that
 * same view again.
 */
package com.gardedor.ws.ui.inspector

class UIInspectorResultExceptionsViewClosure(private val inspector: UIInspectorResult): () -> Unit {

    override fun invoke() {
        inspector.currentView.set("Exceptions")
        inspector.setMainView(inspector.errors.root)
        inspector.navLabelAction = {
            inspector.setMainView(inspector.errors.root)
        }

    }


}
