/*
 * Callback that is run with a chosen jar file. It scans the jar for formatters and merges them
 * into the owning UiFormatterInclusion's list. An empty scan shows an error dialog, and any
 * exception is logged.
 */
package com.gardedor.ws.ui.profiles.instrumentation.forms

import com.gardedor.ws.service.severe
import com.gardedor.ws.ui.common.showError
import javafx.application.Platform
import java.io.File

internal class UiFormatterInclusionBrowseClosure1x1(
        private val owner: UiFormatterInclusion
) : (File) -> Unit {
    override fun invoke(file: File) {
        try {
            val jarPath = file.absolutePath
            val foundFormatters = scanner.scanJarForFormatters(jarPath)

            if (foundFormatters.isNotEmpty()) {
                owner.importedFormattersSet.addAll(foundFormatters)
                // The visible items are rebuilt from the whole accumulated set in sorted order,
                // not only from the newly found formatters.
                owner.importedFormatters.items.clear()
                owner.importedFormatters.items.addAll(owner.importedFormattersSet.sorted())
            } else {
                Platform.runLater {
                    showError(owner.rootPane, "Import Formatters", "No valid formatters found.")
                }
            }
        } catch (ex: Exception) {
            severe(ex = ex)
        }
    }
}
