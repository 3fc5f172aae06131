package com.gardedor.ws.ui.calls.stage

internal class UIRootCallInitializeClosure2x2(private val owner: UIRootCallInitialize2) : Runnable
{
    override fun run()
    {
        if (owner.rootCall.fgTab.getContent()!=owner.rootCall.flameGraphUI.getRoot())
        {
            owner.rootCall.fgTab.setContent(owner.rootCall.flameGraphUI.getRoot())
        }
        owner.rootCall.flameGraphUI.loadData(
                owner.rootCall.superInvocationWrapper)
    }
}
