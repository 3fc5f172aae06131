/*
 * Holds the admin server settings as JavaFX properties that a form can bind to, with per-field
 * checks the form can query before saving. reload fetches the settings map from the service and
 * copies each entry it finds into the matching property on the JavaFX thread. save turns the
 * properties back into a map and reports the upload result on the JavaFX thread. The properties
 * are the only shared state, so each check reads whatever reload or the user wrote last.
 */
package com.gardedor.ws.ui.admin

import com.gardedor.ws.comm.ResponseResult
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
    var archPolicy: ObjectProperty<ArchivePolicy> = SimpleObjectProperty(ArchivePolicy.none)
    var archSchedule: ObjectProperty<LocalTime> = SimpleObjectProperty(LocalTime.of(0,0))
    var archRetentionTime: StringProperty = SimpleStringProperty("")
    var archRetentionSize: StringProperty = SimpleStringProperty("")

    fun isDataAddressInvalid(): Boolean = parseAddress(dataAddress.get()) == null

    fun isUiAddressInvalid(): Boolean = parseAddress(uiAddress.get()) == null

    /**
     * The || short-circuits, so the second parse runs only after the first succeeded and cannot
     * throw; "" and "-1" are invalid, and "0" is valid.
     */
    fun isArchRetentionTimeInvalid(): Boolean = runCatching {
        Integer.parseInt(archRetentionTime.get())
    }.isFailure || Integer.parseInt(archRetentionTime.get()) < 0

    fun isArchRetentionSizeInvalid(): Boolean = runCatching {
        Integer.parseInt(archRetentionSize.get())
    }.isFailure || Integer.parseInt(archRetentionSize.get()) < 0

    /**
     * isNullOrBlank also covers a property that was set to null.
     */
    fun isSslServerInvalid(): Boolean = sslServer.get().isNullOrBlank()

    fun isSslServerKeyInvalid(): Boolean = sslServerKey.get().isNullOrBlank()

    fun reload() {
        // The result code is ignored. A key missing from the map leaves its property unchanged, so
        // reload merges into the current values instead of resetting them. Property writes are
        // posted to the JavaFX thread because bound controls may only change there.
        service.getServerSettings { _: ResponseResult, settings: Map<ServerSetting, String> ->
            Platform.runLater {
                settings[ServerSetting.DataAddress]?.let {
                    dataAddress.set(it)
                }
                settings[ServerSetting.SslAddress]?.let {
                    uiAddress.set(it)
                }
                settings[ServerSetting.SslCertificate]?.let {
                    sslServer.set(it)
                }
                settings[ServerSetting.SslCertificateKey]?.let {
                    sslServerKey.set(it)
                }
                // schedule is stored as "hour:minute"
                settings[ServerSetting.ArchiveSched]?.let { archiveTime ->
                    archiveTime.split(":").let { splitTimeStr ->
                        if (splitTimeStr.size == 2) {
                            // For "7:30" this sets 07:30. A non-numeric part or an out-of-range
                            // value such as "25:00" throws here, and the retention and policy
                            // assignments below are then skipped.
                            with(splitTimeStr) {
                                val hour = get(0).toInt()
                                val min = get(1).toInt()
                                archSchedule.set(LocalTime.of(hour, min))
                            }
                        }
                    }
                }
                settings[ServerSetting.ArchiveRetentionTime]?.let {
                    archRetentionTime.set(it)
                }
                settings[ServerSetting.ArchiveRetentionSize]?.let {
                    archRetentionSize.set(it)
                }
                // Matching uses the exact enum name, so any other text, including a different
                // letter case, becomes none.
                settings[ServerSetting.ArchivePolicy]?.let {
                    archPolicy.set(
                        when (it) {
                            ArchivePolicy.archive.name -> ArchivePolicy.archive
                            ArchivePolicy.drop.name -> ArchivePolicy.drop
                            else -> ArchivePolicy.none
                        }
                    )
                }
            }
        }
    }

    /**
     * Values are sent as entered, because save does not call the is…Invalid checks. The schedule
     * is not zero-padded: 07:05 becomes "7:5", which reload parses back to the same time.
     */
    fun save(onResult: (Boolean) -> Unit) {
        service.uploadServerSettings(
            linkedMapOf<ServerSetting, String>().apply {
                put(ServerSetting.DataAddress, dataAddress.get())
                put(ServerSetting.SslAddress, uiAddress.get())
                put(ServerSetting.SslCertificate, sslServer.get())
                put(ServerSetting.SslCertificateKey, sslServerKey.get())
                put(ServerSetting.ArchivePolicy, archPolicy.get().name)
                put(ServerSetting.ArchiveSched, "${archSchedule.get().hour}:${archSchedule.get().minute}")
                put(ServerSetting.ArchiveRetentionSize, archRetentionSize.get())
                put(ServerSetting.ArchiveRetentionTime, archRetentionTime.get())
            }) { _, success ->
            Platform.runLater {
                // The callback runs on the JavaFX thread, so it can update the UI directly.
                onResult(success)
            }
        }
    }

    /**
     * The text is split on every colon, so any string without exactly one colon returns null. A
     * port outside 0–65535 makes the constructor throw, and runCatching turns that into null.
     */
    private fun parseAddress(string: String): SocketAddress? {
        string.split(":").let {
            if (it.size != 2) {
                return null
            }
            it
        }.run {
            return kotlin.runCatching { InetSocketAddress(get(0), get(1).toInt()) }.getOrNull()
        }
    }
}
