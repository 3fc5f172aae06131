/*
 * Loads the root call into the table view, then puts that view into the spectrum tab only if the
 * tab does not already hold it.
 */
package com.gardedor.ws.ui.calls.stage

internal class UIRootCallInitializeClosure2x1(private val owner: UIRootCallInitialize2) : Runnable
{
    override fun run()
    {
        owner.rootCall.tableUI.loadData(
                owner.rootCall.superInvocationWrapper)
        if (owner.rootCall.spectrumTab.getContent()!=owner.rootCall.tableUI.root)
        {
            owner.rootCall.spectrumTab.setContent(owner.rootCall.tableUI.root)
        }
    }
}
