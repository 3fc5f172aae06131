/*
 * Runnable that lets the user pick a jar, scans it with the shared scanner and publishes the
 * formatters it finds to a FormatterInclusion dialog. An empty result shows an info message, and
 * any exception is logged through severe.
 */
package com.gardedor.ws.ui.configurations.instrumentation.forms

import com.gardedor.ws.misc.pickupFile
import com.gardedor.ws.service.severe
import com.gardedor.ws.primaryStage
import com.gardedor.ws.ui.common.showInfo

import javafx.application.Platform

class FormatterInclusionBrowseClosure(private val inclusion: FormatterInclusion) : Runnable {
    override fun run() {
        pickupFile(primaryStage, "Import Formatters") { file ->
            try {
                val jarPath = file.absolutePath
                val formatters = scanner.scanJarForFormatters(jarPath)
                if (formatters.isEmpty())
                    Platform.runLater {
                        showInfo(inclusion.rootPane, "Import formatters", "No valid formatters found.")
                    }
                else {
                    // Adding to the set drops duplicates; the combo box is then rebuilt from a
                    // sorted copy, so a set {b, a} shows as [a, b].
                    inclusion.importedFormattersSet.addAll(formatters)
                    inclusion.importedFormatters.items.clear()
                    inclusion.importedFormatters.items.addAll(inclusion.importedFormattersSet.sorted())
                }
            } catch (e: Exception) {
                severe(cause = e)
            }
        }
    }
}
