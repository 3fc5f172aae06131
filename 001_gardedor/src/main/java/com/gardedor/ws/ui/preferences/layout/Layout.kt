/*
 * Owns one instance of each section layout, keyed by its id, and saves or restores them all
 * against one Preferences root. store lets each layout create its own child node. load walks the
 * root's existing children and hands each matching child node to its layout.
 */
package com.gardedor.ws.ui.preferences.layout

import com.gardedor.ws.service.severe
import com.gardedor.ws.service.warn

import java.util.prefs.BackingStoreException
import java.util.prefs.Preferences

class Layout(private val root: Preferences) {

    val superInvocationStageLayout = SuperInvocationStageLayout()
    val explorerTableLayout = ExplorerTableLayout()
    private val layouts = HashMap<String, AppLayout>()

    init {
        layouts[superInvocationStageLayout.getId()] = superInvocationStageLayout
        layouts[explorerTableLayout.getId()] = explorerTableLayout
    }

    fun store() {
        for (appLayout in layouts.values)
            appLayout.store(root)
    }

    fun load() {
        try {
            for (layoutId in root.childrenNames()) {
                val appLayout = layouts[layoutId]
                if (appLayout != null) {
                    val preferences = root.node(layoutId)
                    appLayout.load(preferences)
                } else {
                    // Stored nodes with no registered layout are only logged. Sections with no
                    // stored node keep their defaults.
                    warn("No such settings for $layoutId")
                }
            }
        } catch (e: BackingStoreException) {
            // If the children cannot be listed, no section is loaded and all keep their current
            // values.
            severe(e = e)
        }

    }
}
