package com.gardedor.ws.ui.calls

import com.gardedor.ws.model.Application

internal class InvocationActionMenuViewPopupClosure2x1x4(
        private val menuView: InvocationActionMenuView,
        private val application: Application) : () -> Unit {
    override fun invoke() {
        menuView.excludeClassFromProfile(application, menuView.viewModel.className)
    }
}
