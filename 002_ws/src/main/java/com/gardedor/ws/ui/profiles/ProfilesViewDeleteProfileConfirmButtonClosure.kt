/*
 * Closes the given alert when invoked, as a confirm-button action.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.ui.common.UiAlert

internal class ProfilesViewDeleteProfileConfirmButtonClosure(private val confirm: UiAlert) : () -> Unit {
    override fun invoke() = confirm.close()
}
