package com.gardedor.ws.ui.calls

import com.gardedor.ws.model.ApplicationInstance

internal class InvocationActionMenuViewPopupClosure2x1x1(
        private val menuView: InvocationActionMenuView,
        private val agentId: ApplicationInstance.Id) : () -> Unit {
    override fun invoke() {
        menuView.getClassBytes(agentId, menuView.viewModel.className)
    }
}
