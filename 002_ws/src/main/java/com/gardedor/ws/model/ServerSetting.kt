package com.gardedor.ws.model

/**
 * Manager settings an administrator can change; [key] names the setting on the wire.
 */
enum class ServerSetting(val key: String, val description: String) {
    DataAddress("data.address", "Data address (agents)"),
    SslAddress("ssl.address", "SSL address (Workstations)"),
    SslCertificate("ssl.certificate", "SSL certificate file"),
    SslCertificateKey("ssl.certificate.key", "SSL certificate key file"),
    ArchivePolicy("archive.policy", "Archive policy"),
    ArchiveSched("archive.schedule", "Archive schedule"),
    ArchiveRetentionTime("archive.retention.time", "Retention time (days)"),
    ArchiveRetentionSize("archive.retention.size", "Retention size (GB)")
}
