package com.gardedor.ws.export

/**
 * Build tool of a project the formatters are exported to.
 */
enum class ExportProjectType {
    GRADLE, MAVEN
}
