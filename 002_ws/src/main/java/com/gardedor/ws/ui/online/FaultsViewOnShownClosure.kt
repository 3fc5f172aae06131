/*
 * Response handler that stores each received fault setting in the session alerts map by
 * application id. If the session lists an online app with that id, it also pushes the setting into
 * that app's alertSetting property.
 */
package com.gardedor.ws.ui.online

import com.gardedor.ws.Session
import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.FaultSetting

internal object FaultsViewOnShownClosure : (ResponseResult, List<FaultSetting>) -> Unit {
    override fun invoke(responseResult: ResponseResult, list: List<FaultSetting>) {
        for (setting in list) {
            // A later setting with the same application id overwrites an earlier one.
            Session.alerts[setting.applicationId] = setting
            Session.onlineApps.firstOrNull { it.application.id == setting.applicationId }?.let {
                it.alertSetting.set(setting)
            }
        }
    }
}
