/*
 * Keeps the application's settings in java.util.prefs under a "gardedor" user node, split into
 * global keys, a logger node, a CONNECTIONS node with one child per address, and child nodes for
 * each connection. setConfigurationRoot must run first for a connection: it records the
 * connection, points the nullable node fields at that connection's children, and loads their
 * values into the JavaFX properties, the inspector metric list and Session.nodesAliases.
 * storeAppPreferences writes those values back. exportAll does the same and then dumps the whole
 * subtree to a file. Most failures are caught and passed to severe rather than thrown.
 */
package com.gardedor.ws

import com.gardedor.api.SymbolType
import com.gardedor.common.Version
import com.gardedor.ws.model.Symbol
import com.gardedor.ws.service.severe
import com.gardedor.ws.ui.inspector.UiKVMetrics
import com.gardedor.ws.ui.inspector.inspectorKVMetrics
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.prefs.BackingStoreException
import java.util.prefs.Preferences
import javafx.beans.property.BooleanProperty
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty
import javafx.beans.property.StringProperty

object AppConfiguration {
    const val PRIMARY_STAGE_WIDTH_MIN = 1100.0
    const val PRIMARY_STAGE_HEIGHT_MIN = 800.0

    private val userRoot: Preferences = Preferences.userRoot().node("gardedor")
    private val rootConnections = userRoot.node("CONNECTIONS")
    private val rootLogger: Preferences = userRoot.node("logger")
    /**
     * Read once when the object is first initialised, so it holds the value from the previous run;
     * storeAppPreferences later overwrites the key with Version.CURRENT, and "0.0.0" appears only
     * when nothing was ever stored.
     */
    val version = userRoot.get("version", "0.0.0")
    /**
     * These per-connection nodes stay null until setConfigurationRoot assigns them, and every
     * member that dereferences them with !! needs that call to have happened first.
     */
    private var root: Preferences? = null
    private var rootLayout: Preferences? = null
    private var rootDirectories: Preferences? = null
    private var rootNodeAliases: Preferences? = null
    private var rootOnline: Preferences? = null
    private var rootInspector: Preferences? = null

    var lastConfigurationExportLocation: File? = null
    var lastLocalStorageLocation: File? = null

    val soundFilePath: StringProperty = SimpleStringProperty("")
    val adminModeSelected: BooleanProperty = SimpleBooleanProperty(false)


    /**
     * Stored sizes below the minimums are raised to them: a saved width of 900 yields 1100, and a
     * missing height yields 800.
     */
    val primaryStageSize: DoubleArray get() {
        return doubleArrayOf(
            rootLayout!!.getDouble("PRIMARY_STAGE_WIDTH", PRIMARY_STAGE_WIDTH_MIN).coerceAtLeast(PRIMARY_STAGE_WIDTH_MIN),
            rootLayout!!.getDouble("PRIMARY_STAGE_HEIGHT", PRIMARY_STAGE_HEIGHT_MIN).coerceAtLeast(PRIMARY_STAGE_HEIGHT_MIN)
        )
    }

    val soundEnabled: BooleanProperty = SimpleBooleanProperty(true)

    val onlineMonitoringEnabled: BooleanProperty = SimpleBooleanProperty(false)

    val connections = mutableListOf<ManagerConnection>()

    val MAX_DURATION_SECS = TimeUnit.SECONDS.convert(0xFFFFFF, TimeUnit.MILLISECONDS).toInt()

    val currentConnection: StringProperty = SimpleStringProperty("unknown")
    val autoCheckForUpdates: BooleanProperty = SimpleBooleanProperty(false)
    var currentManagerConnection: ManagerConnection? = null

    val loggerDirectory: StringProperty = SimpleStringProperty()
    val loggerLevel: ObjectProperty<Level> = SimpleObjectProperty<Level>()


    /**
     * If storeConnection fails it returns null, and this method returns without changing the
     * current root or the loaded settings.
     */
    fun setConfigurationRoot(connectionID: String, connectionIP: String) {
        val rootConnection = storeConnection(connectionID, connectionIP) ?: return

        root = rootConnection
        root!!.put("ADDRESS", connectionIP)
        rootOnline = root!!.node("online")
        rootLayout = root!!.node("layout")
        rootDirectories = root!!.node("directories")
        rootNodeAliases = root!!.node("nodealiases")

        // Runs only after rootOnline and rootNodeAliases are set, because loading reads from both.
        loadAppPreferences()

        // Matched by address; stays null if connections holds no entry with that address.
        currentManagerConnection = connections.firstOrNull { it.address == connectionIP }
    }

    @Throws(Exception::class)
    fun exportAll(selectedFile: File) {
        FileOutputStream(selectedFile).use { fos ->
            storeAppPreferences()
            userRoot.exportSubtree(fos)
        }
    }

    fun storePrimaryStageSize(w: Double, h: Double) {
        rootLayout!!.putDouble("PRIMARY_STAGE_WIDTH", w)
        rootLayout!!.putDouble("PRIMARY_STAGE_HEIGHT", h)
    }

    /**
     * Rebuilds connections from scratch; a failure stops the scan and is logged, which can leave
     * the list partly filled.
     */
    fun loadConnections() {
        runCatching {
            connections.clear()
            rootConnections.childrenNames().forEach { childName ->
                val connNode = rootConnections.node(childName)
                connNode.get("NAME", null)?.let { name ->
                    try {
                        UUID.fromString(name)
                    }
                    catch (tx: Throwable) {
                        // not a uuid!
                        connections.add(ManagerConnection(name, childName))
                    }
                }
            }
        }.onFailure { severe(throwable = it) }
    }

    fun storeConnection(connName: String, address: String): Preferences? {
        return runCatching {
            // An existing address keeps its place in the list and only has its name updated; a new
            // one is appended. Calling storeConnection("lab", "host-a") and then
            // storeConnection("bench", "host-a") leaves one entry, named "bench".
            if (rootConnections.nodeExists(address)) {
                connections.firstOrNull { it.address == address }?.name = connName
            }
            else {
                connections.add(ManagerConnection(connName, address))
            }
            // Returns the connection node itself, which setConfigurationRoot uses as root; on
            // failure the whole call yields null.
            rootConnections.node(address).apply {
                put("NAME", connName)
                flush()
            }
        }.onFailure { severe(null, it) }.getOrNull()
    }

    /**
     * Removes only the stored node; the matching entry in connections is not touched here.
     */
    fun removeConnection(address: String) {
        runCatching {
            if (rootConnections.nodeExists(address)) {
                rootConnections.node(address).removeNode()
                rootConnections.flush()
            }
        }.onFailure { severe(throwable = it) }
    }

    private fun storeNodeAliases() {
        runCatching {
            rootNodeAliases = root!!.node("nodealiases")
            // Every old child is deleted first so aliases removed from the session do not survive;
            // entries are then rewritten under keys "0", "1", ... in list order.
            rootNodeAliases?.childrenNames()?.forEach { childName ->
                rootNodeAliases?.node(childName)?.removeNode()
            }
            Session.nodesAliases.forEachIndexed { index, pair ->
                rootNodeAliases!!.node(index.toString()).apply {
                    put("IP", pair.first)
                    put("ALIAS", pair.second)
                }
            }
            rootNodeAliases!!.flush()
        }.onFailure { severe(throwable = it) }

    }

    private fun loadNodeAliases() {
        runCatching {
            rootNodeAliases?.childrenNames()?.forEach { childName ->
                val childNode = rootNodeAliases!!.node(childName)
                val ip = childNode.get("IP", null)
                val alias = childNode.get("ALIAS", null)
                // Children lacking either IP or ALIAS are skipped rather than added with a null
                // half.
                if (ip != null && alias != null) {
                    Session.nodesAliases.add(Pair(ip, alias))
                }
            }
        }.onFailure { severe(throwable = it) }

    }

    /**
     * Global rather than per connection; falls back to Defaults.DIR_LOCATION when nothing was
     * stored.
     */
    fun loadLastLocations() {
        lastLocalStorageLocation = File(userRoot.get("LAST_LOCAL_STORAGE", Defaults.DIR_LOCATION))
    }

    fun loadLoggerPreferences() {
        // Level.parse throws IllegalArgumentException if the stored text is not a level name or
        // number, and nothing here catches it.
        val ll = rootLogger.get("LEVEL", Level.INFO.name)
        loggerLevel.set(Level.parse(ll))
        rootLogger.get("DIRECTORY", Defaults.DIR_LOCATION).apply {
            loggerDirectory.set(this)
        }
    }

    /**
     * Needs setConfigurationRoot first, since root and rootOnline are dereferenced with !!. Only
     * BackingStoreException is caught; any other exception reaches the caller.
     */
    fun storeAppPreferences() {
        try {
            userRoot.putBoolean("AUTOCHECK_FOR_UPDATES", autoCheckForUpdates.get())
            userRoot.put("version", Version.CURRENT.name)
            rootOnline!!.putBoolean("AUTO_SUBSCRIBE", onlineMonitoringEnabled.get())
            storeLoggerPreferences()
            storeLastLocations()
            storeInspectorKVs()
            storeNodeAliases()
            storeSoundPreferences(rootOnline!!)
            root!!.flush()
        }
        catch (ex: BackingStoreException) {
            severe(throwable = ex)
        }
    }

    /**
     * Each metric goes under its list index with its absolute flag, symbol id and display name, so
     * a later load sees the entries keyed by their list position.
     */
    private fun storeInspectorKVs() {
        rootInspector = root!!.node("INSPECTOR")
        // drop previously stored entries so removed metrics don't come back
        rootInspector!!.node("KVS").removeNode()
        val kvsNode = rootInspector!!.node("KVS")
        inspectorKVMetrics.forEachIndexed { index, s ->
            val kv = kvsNode.node(index.toString())
            kv.putBoolean("ABSOLUTE", s.isAbsolute.get())
            kv.putLong("ID", s.key.id.value)
            kv.put("NAME", s.displayName)
        }
        kvsNode.flush()
    }

    /**
     * rootInspector is resolved from root again here, so loading does not depend on an earlier
     * store.
     */
    private fun loadInspectorKVs() {
        rootInspector = root!!.node("INSPECTOR")
        val kvsNode = rootInspector!!.node("KVS")
        kvsNode.childrenNames().forEach { childName ->
            val kv = kvsNode.node(childName)
            val absolute = kv.getBoolean("ABSOLUTE", false)
            val id = kv.getLong("ID", 0)
            var s = kv.get("NAME", "")
            s = s.replace('/', 31.toChar())
            // Missing keys read back as the defaults "" and 0, so this check drops incomplete
            // children instead of creating metrics with no name or id.
            if (s.isNotEmpty() && id != 0L) {
                val symbol = Symbol(id, SymbolType.KEY, s)
                val kvm = UiKVMetrics.KVMetric(symbol)
                kvm.isAbsolute.set(absolute)
                inspectorKVMetrics.add(kvm)
            }
        }
    }

    /**
     * Writes go to the global logger node shared by all connections, unlike the sound and
     * auto-subscribe values.
     */
    private fun storeLoggerPreferences() {
        rootLogger.put("LEVEL", loggerLevel.get().name)
        rootLogger.put("DIRECTORY", loggerDirectory.get())
    }

    /**
     * Called with rootOnline, so sound settings are kept per connection.
     */
    private fun storeSoundPreferences(node: Preferences) {
        node.putBoolean("SOUND_ENABLED", soundEnabled.get())
        node.put("SOUND_FILE", soundFilePath.get())
    }


    private fun loadSoundPreferences(node: Preferences) {
        soundEnabled.set(node.getBoolean("SOUND_ENABLED", true))
        soundFilePath.set(node.get("SOUND_FILE", ""))
    }

    /**
     * A null location is stored as Defaults.DIR_LOCATION, matching the fallback in
     * loadLastLocations.
     */
    private fun storeLastLocations() {
        userRoot.put("LAST_LOCAL_STORAGE", lastLocalStorageLocation?.absolutePath ?: Defaults.DIR_LOCATION)
    }

    /**
     * autoCheckForUpdates comes from the global node; the rest come from the current connection's
     * nodes. Sound defaults to enabled and auto-subscribe to off.
     */
    private fun loadAppPreferences() {
        autoCheckForUpdates.set(userRoot.getBoolean("AUTOCHECK_FOR_UPDATES", false))
        loadInspectorKVs()
        loadNodeAliases()
        loadSoundPreferences(rootOnline!!)
        onlineMonitoringEnabled.set(rootOnline!!.getBoolean("AUTO_SUBSCRIBE", false))
    }


}
