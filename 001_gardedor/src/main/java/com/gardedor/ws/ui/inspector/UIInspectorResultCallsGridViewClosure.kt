/*
 * Switches the inspector to the calls grid view and rebinds its navigation label, then asks the
 * grid to show its main content.
 */
package com.gardedor.ws.ui.inspector

class UIInspectorResultCallsGridViewClosure(internal val inspector: UIInspectorResult): () -> Unit {

    override fun invoke() {
        inspector.currentView.set("Calls Grid")
        inspector.setMainView(inspector.callsGrid.root)
        inspector.navLabelAction = UIInspectorResultCallsGridViewClosure1x1(this)
        inspector.callsGrid.showMain()
    }


}
