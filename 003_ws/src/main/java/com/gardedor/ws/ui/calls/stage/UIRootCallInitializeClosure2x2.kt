/*
 * Puts the flame graph view into its tab if the tab does not already hold it, then loads the root
 * call into that view.
 */
package com.gardedor.ws.ui.calls.stage

internal class UIRootCallInitializeClosure2x2(private val owner: UIRootCallInitialize2) : Runnable
{
    override fun run()
    {
        if (owner.rootCall.fgTab.getContent()!=owner.rootCall.flameGraphUI.root)
        {
            owner.rootCall.fgTab.setContent(owner.rootCall.flameGraphUI.root)
        }
        owner.rootCall.flameGraphUI.loadData(
                owner.rootCall.superInvocationWrapper)
    }
}
