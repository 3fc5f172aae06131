/*
 * Writes a profile as XML to the named file.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.model.Profile
import com.gardedor.ws.service.severe
import java.io.File

internal class ProfilesViewExportActionClosure1x1(private val profile: Profile, private val fileName: String) : () -> Unit {
    override fun invoke() {
        try {
            profile.exportToXML(File(fileName))
        } catch (ex: Exception) {
            severe(ex = ex)
        }

    }
}
