/*
 * Closes the captured confirmation alert each time it is invoked.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.ui.common.UiAlert

class DraftProfileViewOnSaveClickedConfirmButtonClosure1x1(private val confirm: UiAlert) : () -> Unit {
    override fun invoke() {
        confirm.close()
    }
}
