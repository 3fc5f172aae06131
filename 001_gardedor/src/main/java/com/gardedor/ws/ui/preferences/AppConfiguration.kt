/*
 * Saves and restores the application's user settings with java.util.prefs under a "gardedor" user
 * node, which holds one child node per manager connection, keyed by its address. Settings shared
 * by all connections (logger, last storage location, update check, version) sit on shared nodes.
 * Layout, galaxies, agents, explorer colors and inspector metrics sit under the node chosen by
 * setConfigurationRoot. That call must come before any per-connection load, store or size access,
 * since those use the nullable roots through !!. Loading fills JavaFX properties, the galaxy
 * registry and the inspector metric list. Storing reads them back, often deleting a subtree first
 * so removed entries do not remain, then flushes.
 */
package com.gardedor.ws.ui.preferences

import com.gardedor.common.Version
import com.gardedor.ws.Defaults.DIR_LOCATION as DEFAULT_LOCATION
import com.gardedor.ws.ManagerConnection
import com.gardedor.ws.galaxiesRegistry
import com.gardedor.ws.misc.randomColor
import com.gardedor.ws.service.severe
import com.gardedor.ws.service.warn
import com.gardedor.ws.model.Galaxy
import com.gardedor.ws.model.agentsSet
import com.gardedor.ws.ui.inspector.UiKVMetrics
import com.gardedor.ws.ui.inspector.inspectorKVMetrics
import com.gardedor.ws.ui.online.onlineWindows
import com.gardedor.ws.ui.preferences.layout.Layout

import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.prefs.BackingStoreException
import java.util.prefs.Preferences

import javafx.beans.property.BooleanProperty
import javafx.beans.property.DoubleProperty
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleDoubleProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty
import javafx.beans.property.StringProperty
import javafx.scene.paint.Color

object AppConfiguration {

  /**
   * Set once in init from the stored "version" key, default "0.0.0". storeAppPreferences writes
   * Version.CURRENT there, so this is the version that last saved, not necessarily the running
   * one.
   */
  val version: String

  /**
   * Lower bounds for primaryStageSize: smaller saved sizes are raised to these.
   */
  private const val PRIMARY_STAGE_WIDTH_MIN = 900.0
  private const val PRIMARY_STAGE_HEIGHT_MIN = 800.0

  private val userRoot: Preferences = Preferences.userRoot().node("gardedor")

  /**
   * Each child is named by a connection address and holds that connection's NAME plus its
   * per-connection subtree.
   */
  private val rootConnections: Preferences = userRoot.node("CONNECTIONS")
  private val rootLogger: Preferences = userRoot.node("logger")
  /**
   * Stays null until setConfigurationRoot succeeds, and so do the five roots below it.
   */
  private var root: Preferences? = null
  private var rootLayout: Preferences? = null
  private var rootGalaxies: Preferences? = null
  private var rootDirectories: Preferences? = null
  private var rootAgents: Preferences? = null
  private var rootGalaxy: Preferences? = null
  /**
   * Assigned by the inspector load and store methods, not by setConfigurationRoot.
   */
  private var rootInspector: Preferences? = null

  var lastConfigurationExportLocation: File? = null
  var lastLocalStorageLocation: File? = null

  /**
   * Builds a new [width, height] array on each read. A saved width of 700 comes back as 900, and a
   * missing height comes back as 800.
   */
  val primaryStageSize: DoubleArray
    get() {
      val size =  DoubleArray(2)
      size[0] = rootLayout!!.getDouble("PRIMARY_STAGE_WIDTH", PRIMARY_STAGE_WIDTH_MIN).coerceAtLeast(PRIMARY_STAGE_WIDTH_MIN)
      size[1] = rootLayout!!.getDouble("PRIMARY_STAGE_HEIGHT", PRIMARY_STAGE_HEIGHT_MIN).coerceAtLeast(PRIMARY_STAGE_HEIGHT_MIN)
      return size
    }

  val soundFilePath: StringProperty = SimpleStringProperty("")
  val soundEnabled: BooleanProperty = SimpleBooleanProperty(true)
  val onlineMonitoringEnabled: BooleanProperty = SimpleBooleanProperty(false)

  /**
   * storeConnection saves the name and returns the address node, or null on a backing-store
   * failure, in which case no state changes. The layout must be built before loadAppPreferences,
   * because that method calls layout!!.load().
   */
  fun setConfigurationRoot(connectionID: String, connectionIP: String) {
    storeConnection(connectionID, connectionIP)?.let {
      root = it
      val address = connectionIP
      root!!.put("ADDRESS", address)
      rootLayout = root!!.node("layout")
      rootGalaxies = root!!.node("galaxies")
      rootDirectories = root!!.node("directories")
      rootGalaxy = root!!.node("galaxy")
      rootAgents = root!!.node("agents")
      layout = Layout(rootLayout!!)

      loadAppPreferences()

      // This is usually the entry storeConnection just renamed or added. It stays null if the
      // address node already existed but loadConnections had skipped it because its name parsed as
      // a UUID.
      currentManagerConnection = AppConfiguration.connections.firstOrNull { it.address == address }
    }
  }

  val connections: MutableList<ManagerConnection> = ArrayList()

  /**
   * TimeUnit.convert truncates, so 0xFFFFFF ms (16,777,215) becomes 16,777 seconds.
   */
  val MAX_DURATION_SECS = TimeUnit.SECONDS.convert(0xFFFFFF, TimeUnit.MILLISECONDS).toInt()

  val currentConnection: StringProperty = SimpleStringProperty("unknown")
  val currentUser: StringProperty = SimpleStringProperty("unknown")

  val autoCheckForUpdates: BooleanProperty = SimpleBooleanProperty(false)

  /**
   * Foreground and selection colors are null until loadExplorerGalaxySettings runs.
   * storeExplorerGalaxySettings dereferences them with !!.
   */
  var explorerGalaxyBg: Color = Color.BLACK
  var explorerGalaxyFg: Color? = null
  var explorerGalaxySelBg: Color? = null
  val explorerGalaxySplitDividerPosition: DoubleProperty = SimpleDoubleProperty()

  var currentManagerConnection: ManagerConnection? = null

  val loggerDirectory: StringProperty = SimpleStringProperty()
  val loggerLevel: ObjectProperty<Level> = SimpleObjectProperty()

  /**
   * Keyed by agent ID and filled by loadAgentsData. Entries are overwritten by the same ID and
   * never removed here.
   */
  val agentsDefaultColors: MutableMap<Long, Color> = mutableMapOf()

  /**
   * Saves the in-memory state first, so the export matches the screen. Then it writes the whole
   * "gardedor" tree, every connection included. The target file is opened and truncated before
   * that save, and use closes it even if the save or export throws.
   */
  @Throws(Exception::class)
  fun exportAll(selectedFile: File) {
    FileOutputStream(selectedFile).use { fos ->
      storeAppPreferences()
      userRoot.exportSubtree(fos)
    }
  }

  /**
   * Created only by setConfigurationRoot, bound to that connection's layout node.
   */
  var layout: Layout? = null
    private set

  /**
   * Not flushed here. The values persist when storeAppPreferences flushes root, whose subtree
   * contains rootLayout.
   */
  fun storePrimaryStageSize(w: Double, h: Double) {
    rootLayout!!.putDouble("PRIMARY_STAGE_WIDTH", w)
    rootLayout!!.putDouble("PRIMARY_STAGE_HEIGHT", h)
  }

  /**
   * Clears and rebuilds the list from the stored nodes. An address node with no NAME is skipped.
   */
  fun loadConnections() {
    try {
      connections.clear()
      val ss = rootConnections.childrenNames()
      for (address in ss) {
        val connNode = rootConnections.node(address)
        val name = connNode.get("NAME", null) ?: continue
        // Connections named with a bare UUID are not listed.
        try {
          UUID.fromString(name)
        } catch (tx: Throwable) {
          connections.add(ManagerConnection(name, address))
        }
      }
    } catch (ex: BackingStoreException) {
      severe(null, ex)
    }
  }

  /**
   * The unbraced if/else adds a list entry only when no node exists yet for the address. Otherwise
   * it renames the matching entry, if one is listed. Storing the same address twice under
   * different names keeps one entry with the newer name.
   */
  fun storeConnection(connName: String, address: String): Preferences? {
    try {
      if (rootConnections.nodeExists(address))
      connections.firstOrNull { it.address == address }?.apply {
        name = connName
      }
      else connections.add(ManagerConnection(connName, address))

      val connNode = rootConnections.node(address)
      connNode.put("NAME", connName)
      // Flushed at once so the connection survives even if storeAppPreferences never runs.
      connNode.flush()
      return connNode
    } catch (ex: BackingStoreException) {
      severe(null, ex)
    }
    return null
  }

  /**
   * Deletes only the stored node. The in-memory connections list keeps its entry until the next
   * loadConnections.
   */
  internal fun removeConnection(address: String) {
    try {
      if (rootConnections.nodeExists(address)) {
        val node = rootConnections.node(address)
        node.removeNode()
        rootConnections.flush()
      }
    } catch (ex: BackingStoreException) {
      severe(null, ex)
    }
  }

  /**
   * JavaFX components are all in 0..1, so they round-trip through readColor unchanged.
   */
  private fun storeColor(p: Preferences, c: Color) {
    p.putDouble("RED", c.red)
    p.putDouble("GREEN", c.green)
    p.putDouble("BLUE", c.blue)
    p.putDouble("OPACITY", c.opacity)
  }

  /**
   * -1.0 serves as a "missing" marker. If any one of the four keys is absent, for example OPACITY,
   * the whole default color is returned.
   */
  private fun readColor(p: Preferences, defaultColor: Color): Color {
    val r = p.getDouble("RED", -1.0)
    val g = p.getDouble("GREEN", -1.0)
    val b = p.getDouble("BLUE", -1.0)
    val o = p.getDouble("OPACITY", -1.0)
    return if (r < 0 || g < 0 || b < 0 || o < 0) {
      defaultColor
    } else Color.color(r, g, b, o)
  }

  /**
   * Deleting and recreating the node drops agents that are no longer in agentsSet(). Each agent
   * gets a child named by its identifier, holding its ID and a COLOR node.
   */
  private fun storeAgentsData() {
    if (null != rootAgents) {
      try {
        rootAgents!!.removeNode()
        rootAgents = root!!.node("agents")
        for (a in agentsSet()) {
          val agentNode = rootAgents!!.node(a.identifier)
          agentNode.putLong("ID", a.id)

          val colorNode = agentNode.node("COLOR")
          AppConfiguration.storeColor(colorNode, a.defaultColor.get())
        }
        rootAgents!!.flush()
      } catch (ex: BackingStoreException) {
        severe(null, ex)
      }
    }
  }

  /**
   * Children without an ID are skipped with a warning. Incomplete colors fall back to
   * randomColor(Color.AZURE), called once per child.
   */
  private fun loadAgentsData() {
    rootAgents?.let { agentsNode ->
      try {
        for (g in agentsNode.childrenNames()) {
          val node = agentsNode.node(g)
          val id = node.getLong("ID", -1)
          if (-1L == id) {
            warn("Missing agent identifier.")
            continue
          }

          val colorNode = node.node("COLOR")
          val c = readColor(colorNode, randomColor(Color.AZURE))
          agentsDefaultColors[id] = c
        }
      } catch (ex: BackingStoreException) {
        severe(null, ex)
      }
    }
  }

  /**
   * The subtree is rebuilt from galaxiesRegistry, so deleted galaxies disappear. Sound settings
   * and the ONLINE flag go on the galaxies node itself, which is where loadGalaxies reads them.
   */
  private fun storeGalaxies() {
    try {
      rootGalaxies!!.removeNode()
      rootGalaxies = root!!.node("galaxies")

      storeSoundPreferences(rootGalaxies!!)
      rootGalaxies!!.putBoolean("ONLINE", onlineMonitoringEnabled.get())

      for (g in galaxiesRegistry) {
        val gstage = onlineWindows[g]
        // The node name is the galaxy id as a string, which loadGalaxies parses back with
        // UUID.fromString.
        val galaxyNode = rootGalaxies!!.node(g.id.toString())
        galaxyNode.put("LABEL", g.identifier.get())
        galaxyNode.putInt("ALARM_EXC_SHARE", g.alarmExcShare.get())
        galaxyNode.putInt("ALARM_THRESHOLD", g.alarmThreshold.get())
        galaxyNode.putInt("ALARM_THRESHOLD_DUR", g.alarmThresholdDuration.get())
        galaxyNode.putInt("LEVEL_0", g.level0.get())
        galaxyNode.putInt("LEVEL_1", g.level1.get())

        // An open online window's current size wins. Without one, the galaxy's last known
        // stageSize is saved.
        galaxyNode.putDouble("STAGE_WIDTH", gstage?.width ?: g.stageSize[0])
        galaxyNode.putDouble("STAGE_HEIGHT", gstage?.height ?: g.stageSize[1])
        galaxyNode.putBoolean("AUTOSTART", g.launchAtStart)

        val snapshotNode = galaxyNode.node("snapshot")
        snapshotNode.putBoolean("GRID_VISIBLE", g.leftGridVisible)

        val leftBG  = snapshotNode.node("snapshot-bg-color")
        storeColor(leftBG, g.leftBackground)
        val leftFG = snapshotNode.node("snapshot-fg-color")
        storeColor(leftFG, g.leftForeground)
        val leftCallsBG  = snapshotNode.node("load-calls-color")
        storeColor(leftCallsBG, g.callsBackground)

        val snapshotSelectionNode = snapshotNode.node("snapshot-selection-color")
        storeColor(snapshotSelectionNode, g.snapshotSelection)

        val agents = galaxyNode.node("agents")
        for (agent in g.agents) {
          val ap = agents.node(agent.identifier)
          storeColor(ap, agent.color)
          ap.putBoolean("DISPLAYED", agent.displayed.get())
        }
      }
      rootGalaxies!!.flush()
    } catch (ex: BackingStoreException) {
      severe(null, ex)
    }
  }

  /**
   * Child names must be UUID strings, as storeGalaxies writes them. Missing values take the
   * defaults shown: alarm share 50, threshold 50, duration 30, levels 6 and 12.
   */
  private fun loadGalaxies() {
    try {
      onlineMonitoringEnabled.set(rootGalaxies!!.getBoolean("ONLINE", false))
      loadSoundPreferences(rootGalaxies!!)

      for (g in rootGalaxies!!.childrenNames()) {
        val galaxyNode = rootGalaxies!!.node(g)
        val s = galaxyNode.get("LABEL", "UNKNOWN")
        val galaxy = Galaxy(s, UUID.fromString(galaxyNode.name()))

        galaxy.stageSize[0] = galaxyNode.getDouble("STAGE_WIDTH", galaxy.stageSize[0])
        galaxy.stageSize[1] = galaxyNode.getDouble("STAGE_HEIGHT", galaxy.stageSize[1])
        galaxy.launchAtStart = galaxyNode.getBoolean("AUTOSTART", false)

        galaxy.alarmExcShare.set(galaxyNode.getInt("ALARM_EXC_SHARE", 50))
        galaxy.alarmThreshold.set(galaxyNode.getInt("ALARM_THRESHOLD", 50))
        galaxy.alarmThresholdDuration.set(galaxyNode.getInt("ALARM_THRESHOLD_DUR", 30))

        galaxy.level0.set(galaxyNode.getInt("LEVEL_0", 6))
        galaxy.level1.set(galaxyNode.getInt("LEVEL_1", 12))

        // Registered before its colors and agents are read, so those are set on the object already
        // in the registry.
        galaxiesRegistry.add(galaxy)

        val snapshotNode = galaxyNode.node("snapshot")
        var preferences = snapshotNode.node("snapshot-bg-color")
        galaxy.leftBackground = readColor(preferences, DefaultAppSettings.galaxyBackground)

        preferences = snapshotNode.node("snapshot-fg-color")
        galaxy.leftForeground = readColor(preferences, DefaultAppSettings.galaxyForeground)
        preferences = snapshotNode.node("load-calls-color")
        galaxy.callsBackground = readColor(preferences, DefaultAppSettings.galaxyLoad)

        preferences = snapshotNode.node("snapshot-selection-color")
        galaxy.snapshotSelection = readColor(preferences, DefaultAppSettings.galaxySelection)

        val agents = galaxyNode.node("agents")
        for (aid in agents.childrenNames()) {
          val ap = agents.node(aid)
          // An agent with no stored color gets randomColor(null). DISPLAYED defaults to true.
          val c = readColor(ap, randomColor(null))
          galaxy.attachAgent(aid, c, ap.getBoolean("DISPLAYED", true))
        }
      }
    } catch (ex: BackingStoreException) {
      severe(null, ex)
    }
  }

  /**
   * Requires loadExplorerGalaxySettings to have run, otherwise the !! on the null colors throws.
   */
  private fun storeExplorerGalaxySettings() {
    run {
      val fg = rootGalaxy!!.node("fg-color")
      storeColor(fg, explorerGalaxyFg!!)
    }
    run {
      val bg = rootGalaxy!!.node("bg-color")
      storeColor(bg, explorerGalaxyBg)
    }
    run {
      val selectionBG = rootGalaxy!!.node("sel-bg-color")
      storeColor(selectionBG, explorerGalaxySelBg!!)
    }
    explorerGalaxySplitDividerPosition.get().let {
      rootGalaxy!!.putDouble("SPLIT_DIVIDER_POSITION", it)
    }
  }

  private fun loadExplorerGalaxySettings() {
    explorerGalaxyFg = readColor(rootGalaxy!!.node("fg-color"), DefaultAppSettings.galaxyForeground)
    explorerGalaxyBg = readColor(rootGalaxy!!.node("bg-color"), DefaultAppSettings.galaxyBackground)
    explorerGalaxySelBg = readColor(rootGalaxy!!.node("sel-bg-color"), DefaultAppSettings.galaxySelection)
    explorerGalaxySplitDividerPosition.set(rootLayout!!.getDouble("SPLIT_DIVIDER_POSITION", 0.75))
  }

  /**
   * KVS is deleted and recreated so that removed metrics vanish. Children are named by list
   * position. There is no catch here, so BackingStoreException reaches storeAppPreferences.
   */
  private fun storeInspectorKVs() {
    rootInspector = root!!.node("INSPECTOR")
    var kvsNode = rootInspector!!.node("KVS")
    kvsNode.removeNode()
    kvsNode = rootInspector!!.node("KVS")
    for (s in inspectorKVMetrics.withIndex()) {
      val preferences = kvsNode.node(s.index.toString())
      preferences.putBoolean("ENABLED", s.value.enabled.get())
      preferences.putBoolean("ABSOLUTE", s.value.isAbsolute.get())
      preferences.put("NAME", s.value.name)
    }
    kvsNode.flush()
  }

  /**
   * Entries with a missing or empty NAME are skipped. Flags default to false. Metrics are appended
   * to inspectorKVMetrics without clearing it first.
   */
  private fun loadInspectorKVs() {
    rootInspector = root!!.node("INSPECTOR")
    val kvsNode = rootInspector!!.node("KVS")
    for (childName in kvsNode.childrenNames()) {
      val kv = kvsNode.node(childName)
      val enabled = kv.getBoolean("ENABLED", false)
      val absolute = kv.getBoolean("ABSOLUTE", false)
      val name = kv.get("NAME", "")
      if (name.isNotEmpty()) {
        val kvm = UiKVMetrics.KVMetric(name, SimpleBooleanProperty(enabled))
        kvm.isAbsolute.set(absolute)
        inspectorKVMetrics.add(kvm)
      }
    }
  }

  /**
   * Reads only the shared logger node, so it can run before setConfigurationRoot. Level.parse
   * accepts a level name or number and throws IllegalArgumentException for anything else.
   */
  fun loadLoggerPreferences() {
    var level = Level.INFO
    val levelName = rootLogger.get("LEVEL", level.name)
    loggerLevel.set(Level.parse(levelName))
    val directory = rootLogger.get("DIRECTORY", DEFAULT_LOCATION)
    loggerDirectory.set(directory)
  }

  /**
   * loggerLevel must be set, normally by loadLoggerPreferences, before this runs.
   */
  private fun storeLoggerPreferences() {
    rootLogger.put("LEVEL", loggerLevel.get().name)
    rootLogger.put("DIRECTORY", loggerDirectory.get())
  }

  private fun storeSoundPreferences(node: Preferences) {
    node.putBoolean("SOUND_ENABLED", soundEnabled.get())
    node.put("SOUND_FILE", soundFilePath.get())
  }

  private fun loadSoundPreferences(node: Preferences) {
    soundEnabled.set(node.getBoolean("SOUND_ENABLED", true))
    soundFilePath.set(node.get("SOUND_FILE", ""))
  }

  /**
   * Falls back to the default directory when no location was saved.
   */
  fun loadLastLocations() {
    lastLocalStorageLocation = File(userRoot.get("LAST_LOCAL_STORAGE", DEFAULT_LOCATION))
  }

  /**
   * A null location is stored as the default directory, so loadLastLocations always finds a path.
   */
  private fun storeLastLocations() {
    val absolutePath = lastLocalStorageLocation?.absolutePath ?: DEFAULT_LOCATION
    userRoot.put("LAST_LOCAL_STORAGE", absolutePath)
  }

  /**
   * Called only from setConfigurationRoot, after the layout and per-connection roots exist.
   */
  private fun loadAppPreferences() {
    autoCheckForUpdates.set(userRoot.getBoolean("AUTOCHECK_FOR_UPDATES", false))
    layout!!.load()
    loadGalaxies()
    loadAgentsData()
    loadInspectorKVs()
    loadExplorerGalaxySettings()
  }

  /**
   * Needs setConfigurationRoot, loadLoggerPreferences and the explorer color load to have run
   * first. The final root.flush covers the per-connection subtree. Keys on userRoot and the logger
   * node sit outside it.
   */
  fun storeAppPreferences() {
    try {
      userRoot.putBoolean("AUTOCHECK_FOR_UPDATES", autoCheckForUpdates.get())
      userRoot.put("version", Version.CURRENT.name)

      layout!!.store()

      storeLoggerPreferences()
      storeLastLocations()
      storeGalaxies()
      storeInspectorKVs()
      storeAgentsData()
      storeExplorerGalaxySettings()
      root!!.flush()
    } catch (ex: BackingStoreException) {
      severe(null, ex)
    }
  }

  /**
   * Runs after all property initializers above, so userRoot already exists.
   */
  init {
    version = userRoot.get("version", "0.0.0")
  }
}
