/*
 * Uploads only the rows with a positive slot count as an application-to-slots map. It passes the
 * button, the map and the view to the upload callback.
 */
package com.gardedor.ws.ui

import com.gardedor.ws.service
import com.gardedor.ws.ui.components.FeedbackButton

class UiLicenseSaveLicenseClosure2(private val license: UiLicense, private val confirmButton: FeedbackButton) : () -> Unit {
  override fun invoke() {
    val newMapping = license.mapping.filter { it.slots > 0 }.associate { it.app to it.slots }
    service.uploadLicenseMapping(newMapping, callback = UiLicenseSaveLicenseClosure2x1(confirmButton, newMapping, license))
  }
}
