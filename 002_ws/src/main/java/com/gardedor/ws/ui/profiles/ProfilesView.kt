/*
 * Checks that a profile has rules, keeps only the formatted rules whose formatter is not
 * "standard", and asks the user for a parent directory. It then creates a new directory there and
 * passes the filtered rules to the Gradle or Maven exporter chosen by the project argument. Each
 * empty-input case shows an error on the given stack pane and returns early. The export result is
 * reported as an info or error message.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.common.rules.FormattedRule
import com.gardedor.common.rules.Rule
import com.gardedor.ws.export.ExportProjectType
import com.gardedor.ws.export.Exporter
import com.gardedor.ws.i18Bundle
import com.gardedor.ws.ui.common.pickupDirectory
import com.gardedor.ws.ui.common.showError
import com.gardedor.ws.ui.common.showInfo
import java.io.File
import java.nio.file.Files
import javafx.application.Platform
import javafx.scene.layout.StackPane

fun generateFormatters(parentStackPane: StackPane, profileLabel: String, rules: List<Rule>, project: ExportProjectType) {
    if (rules.isEmpty()) {
        showError(parentStackPane, "Generate Project", "No rules defined.")
        return
    }

    // Plain rules and "standard" formatters are dropped; for example, a plain Rule, a
    // FormattedRule with "standard" and one with "x" leave a one-element list.
    val list = rules.filterIsInstance<FormattedRule>().filter { it.formatter != "standard" }
    if (list.isEmpty()) {
        showError(parentStackPane, "Generate Formatters", "No rules with custom formatters defined.")
        return
    }

    pickupDirectory(parentStackPane.scene.window, "Export Formatters") { parent ->
        // The project directory is created and exported on the JavaFX application thread.
        Platform.runLater {
            // profileLabel is only a prefix; a random suffix is appended, so repeated exports into
            // the same parent never reuse an existing folder.
            val newDirectory = Files.createTempDirectory(parent.toPath(), profileLabel).toFile()

            // The when must stay exhaustive over ExportProjectType, so a new project type needs
            // its own exporter branch here.
            val ret = when (project) {
                ExportProjectType.GRADLE -> Exporter.exportToGradle(newDirectory, list)
                ExportProjectType.MAVEN -> Exporter.exportToMaven(newDirectory, list)
            }

            if (ret) {
                showInfo(
                    parentStackPane,
                    "Export Formatters",
                    "Project created successfully in ${newDirectory.absolutePath}"
                )
            } else {
                showError(
                    parentStackPane, "Export Formatters",
                    i18Bundle.getString("alert.header.conf.gen.formatters.failure")
                )
            }
        }
    }
}

const val ruleCellHeight = 120.0
