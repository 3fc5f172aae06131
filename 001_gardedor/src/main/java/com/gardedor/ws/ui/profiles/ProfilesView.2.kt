package com.gardedor.ws.ui.profiles

import com.gardedor.common.rules.FormattedRule
import com.gardedor.common.rules.Rule
import com.gardedor.ws.i18Bundle
import com.gardedor.ws.export.ExportProjectType
import com.gardedor.ws.export.Exporter
import com.gardedor.ws.ui.common.pickupDirectory
import com.gardedor.ws.ui.common.showError
import com.gardedor.ws.ui.common.showInfo
import java.nio.file.Files
import javafx.application.Platform
import javafx.scene.layout.StackPane

const val ruleCellHeight = 120.0

fun generateFormatters(parentStackPane: StackPane, profileLabel: String, rules: List<Rule>, project: ExportProjectType) {
    if (rules.isEmpty()) {
        showError(parentStackPane, "Generate Project", "No rules defined.")
        return
    }
    val targetRules = rules.filter { it is FormattedRule && it.formatter != "standard" }.map { it as FormattedRule }
    if (targetRules.isEmpty()) {
        showError(parentStackPane, "Generate Formatters", "No rules with custom formatters defined.")
        return
    }
    val window = parentStackPane.scene.window
    pickupDirectory(window, "Export Formatters") { file ->
        Platform.runLater {
            val newDir = Files.createTempDirectory(file.toPath(), profileLabel).toFile()
            val ret = when (project) {
                ExportProjectType.GRADLE -> Exporter.exportToGradle(newDir, targetRules)
                ExportProjectType.MAVEN -> Exporter.exportToMaven(newDir, targetRules)
            }
            if (ret) showInfo(parentStackPane, "Export Formatters", "Project created successfully in ${newDir.absolutePath}")
            else showError(parentStackPane, "Export Formatters", i18Bundle.getString("alert.header.conf.gen.formatters.failure"))
        }
    }
}
