/*
 * Builds a UIIPackages view over the draft's rootStackPane and configuration, sending the new
 * rules it reports to addNewRules.
 */
package com.gardedor.ws.ui.configurations

import com.gardedor.ws.ui.configurations.instrumentation.UIIPackages

internal class UIDraftConfigurationPackagesListClosure2(private val configuration: UIDraftConfiguration) : () -> UIIPackages {
    override fun invoke(): UIIPackages {
        return UIIPackages(this.configuration.rootStackPane, this.configuration.configuration) { this.configuration.addNewRules(it) }
    }
}
