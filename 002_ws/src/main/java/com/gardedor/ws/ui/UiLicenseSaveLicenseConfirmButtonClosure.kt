/*
 * When invoked, closes the confirmation alert it was built with.
 */
package com.gardedor.ws.ui

import com.gardedor.ws.ui.common.UiAlert

class UiLicenseSaveLicenseConfirmButtonClosure(private val confirm: UiAlert) : () -> Unit {
  override fun invoke() {
    confirm.close()
  }
}
