/*
 * Closes the captured alert each time it is invoked.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.ui.common.UiAlert

class DraftProfileViewOnDeployClickedButtonClosure1x1(private val alert: UiAlert) : () -> Unit {
    override fun invoke() {
        alert.close()
    }
}
