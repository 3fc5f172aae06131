package com.gardedor.ws.ui.calls

import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.profiles.DraftProfileView

// Adds the invocation's method, with a formatter, to the profile draft once it is shown.
internal class InvocationActionMenuViewAddWithFormatterClosure1x1(
        private val menuView: InvocationActionMenuView) : (View) -> Unit {
    override fun invoke(initialTab: View) {
        val uiDraft = initialTab as DraftProfileView
        uiDraft.addToProfile(menuView.viewModel.className, menuView.viewModel.methodName, menuView.viewModel.methodSignature)
    }
}
