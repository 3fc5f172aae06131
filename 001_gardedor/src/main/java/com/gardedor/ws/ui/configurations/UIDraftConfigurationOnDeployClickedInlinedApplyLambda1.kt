/*
 * A no-argument callback that tells the configuration's parent to deploy.
 */
package com.gardedor.ws.ui.configurations

internal class UIDraftConfigurationOnDeployClickedInlinedApplyLambda1(private val configuration: UIDraftConfiguration) : () -> Unit {
    override fun invoke() {
        this.configuration.parent.deploy()
    }
}
