/*
 * Holds the editable server settings as JavaFX properties for an admin screen. reload fetches the
 * server's setting map and copies each present entry into its property on the JavaFX application
 * thread; save turns every property back into strings and uploads the whole map. The is...Invalid
 * checks only read current values; save does not call them.
 */
package com.gardedor.ws.ui.admin

import com.gardedor.ws.model.ArchivePolicy
import com.gardedor.ws.model.ServerSetting
import com.gardedor.ws.service
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.time.LocalTime
import javafx.application.Platform
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty
import javafx.beans.property.StringProperty

class SettingsViewModel {
    val dataAddress: StringProperty = SimpleStringProperty("")
    val uiAddress: StringProperty = SimpleStringProperty("")

    var sslServer: StringProperty = SimpleStringProperty("")
    var sslServerKey: StringProperty = SimpleStringProperty("")

    var archPolicy: ObjectProperty<ArchivePolicy> = SimpleObjectProperty<ArchivePolicy>(ArchivePolicy.none)
    var archSchedule: ObjectProperty<LocalTime> = SimpleObjectProperty<LocalTime>(LocalTime.of(0,0))
    var archRetentionTime: StringProperty = SimpleStringProperty("")
    var archRetentionSize: StringProperty = SimpleStringProperty("")

    fun isDataAddressInvalid() = parseAddress(dataAddress.get()) == null


    fun isUiAddressInvalid() = parseAddress(uiAddress.get()) == null
    /**
     * A value must parse as an Int and be non-negative: "30" passes, while "-1", "1.5" and "abc"
     * fail; the second toInt only runs after the first succeeded.
     */
    fun isArchRetentionTimeInvalid() = runCatching { archRetentionTime.get().toInt() }.isFailure || archRetentionTime.get().toInt() < 0
    fun isArchRetentionSizeInvalid() = runCatching { archRetentionSize.get().toInt() }.isFailure || archRetentionSize.get().toInt() < 0
    /**
     * Whitespace-only text counts as missing.
     */
    fun isSslServerInvalid() = sslServer.get().isNullOrBlank()
    fun isSslServerKeyInvalid() = sslServerKey.get().isNullOrBlank()

    fun reload() {
        service.getServerSettings { _, settings ->
            Platform.runLater {
                // Keys absent from the map leave the property's current value in place.
                settings[ServerSetting.DataAddress]?.let { dataAddress.set(it) }
                // The UI address is read from, and saved to, the SslAddress key.
                settings[ServerSetting.SslAddress]?.let { uiAddress.set(it) }
                settings[ServerSetting.SslCertificate]?.let { sslServer.set(it) }
                settings[ServerSetting.SslCertificateKey]?.let { sslServerKey.set(it) }
                // schedule is stored as "hour:minute"
                settings[ServerSetting.ArchiveSched]?.let { sched ->
                    val time = sched.split(":")
                    // Only a two-part value is applied, e.g. "7:5" becomes 07:05; any other shape
                    // keeps the previous schedule.
                    if(time.size == 2) {
                        val hour = time[0].toInt()
                        val minute = time[1].toInt()
                        archSchedule.set(LocalTime.of(hour, minute))
                    }
                }

                settings[ServerSetting.ArchiveRetentionTime]?.let { archRetentionTime.set(it) }
                settings[ServerSetting.ArchiveRetentionSize]?.let { archRetentionSize.set(it) }
                // Matching is by exact enum name; an unrecognised or differently cased name falls
                // back to none.
                settings[ServerSetting.ArchivePolicy]?.let { policy ->
                    val archivePolicy = when(policy) {
                        ArchivePolicy.archive.name -> ArchivePolicy.archive
                        ArchivePolicy.drop.name -> ArchivePolicy.drop

                        else -> ArchivePolicy.none

                    }
                    archPolicy.set(archivePolicy)
                }
            }
        }
    }

    fun save(onResult: (Boolean) -> Unit) {
        val settings = mutableMapOf<ServerSetting, String>()

        settings[ServerSetting.DataAddress] = dataAddress.get()
        settings[ServerSetting.SslAddress] = uiAddress.get()
        settings[ServerSetting.SslCertificate] = sslServer.get()
        settings[ServerSetting.SslCertificateKey] = sslServerKey.get()
        settings[ServerSetting.ArchivePolicy] = archPolicy.get().name
        // Written without zero padding, so 07:05 is stored as "7:5", the same shape reload splits
        // apart.
        settings[ServerSetting.ArchiveSched] = "${archSchedule.get().hour}:${archSchedule.get().minute}"
        settings[ServerSetting.ArchiveRetentionSize] = archRetentionSize.get()
        settings[ServerSetting.ArchiveRetentionTime] = archRetentionTime.get()

        service.uploadServerSettings(settings, SettingsViewModelSaveClosure(onResult))
    }

    // expects "host:port"
    private fun parseAddress(string: String): SocketAddress? {
        // Splitting on every colon means a host containing colons, such as an IPv6 literal, yields
        // more than two parts and is rejected; "example.org:8080" passes.
        val decomposed = string.split(":")
        if(decomposed.size != 2) return null

        return runCatching {
            // A non-numeric port, or one outside 0..65535, throws here and becomes null.
            InetSocketAddress(decomposed[0], decomposed[1].toInt())
        }.getOrNull()
    }
}
