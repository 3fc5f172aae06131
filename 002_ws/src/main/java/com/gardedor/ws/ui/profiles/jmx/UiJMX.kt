/*
 * JavaFX view for editing the JMX MBean object names in a profile's draft. Every add or remove is
 * applied both to the draft's mBeans list and to the list view's items, so the two stay in step. A
 * user can transform or remove selected names, prune names matched by a pattern, or import names
 * from attached agents through dialogs that are created lazily on first use. findSimilar and
 * matchKeys do the pattern matching using ObjectName's domain and key-property pattern flags, and
 * reload rebuilds the view from the draft.
 */
package com.gardedor.ws.ui.profiles.jmx

import com.gardedor.ws.i18Bundle
import com.gardedor.ws.model.Profile
import com.gardedor.ws.model.SuperProfile
import com.gardedor.ws.service.severe
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.EmptyPane
import com.gardedor.ws.ui.common.UiAlert
import com.gardedor.ws.ui.common.showError
import javafx.beans.property.SimpleIntegerProperty
import javafx.collections.ListChangeListener
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.ListView
import javafx.scene.control.SelectionMode
import javafx.scene.layout.StackPane
import java.util.HashSet
import java.util.concurrent.TimeUnit
import javax.management.MalformedObjectNameException
import javax.management.ObjectName

class UiJMX(val profile: SuperProfile, private val parentStackPane: StackPane) : View("configurations/JMX") {

    @FXML
    lateinit var uiMBeans: ListView<ObjectName>

    @FXML
    lateinit var mbeansStackPane: StackPane

    /**
     * The minimum period is divided by 1000 as an integer, so milliseconds below a whole second
     * are dropped from the starting value.
     */
    private val thresholdValue = SimpleIntegerProperty(Profile.JMX_PERIOD_MIN.toInt() / 1000)

    override val root: Parent by fxml()

    /**
     * With removeSimilar, every draft entry matched by the new name is replaced by it and the view
     * is re-sorted. Otherwise the edited name is swapped for the new one only if the canonical
     * name changed. Either way, the selection ends on the new name.
     */
    private val objectNameTransformController: UiObjectNameTransform by lazy {
        UiObjectNameTransform(mbeansStackPane) { removeSimilar, objectName ->
            val canonicalName = currentObjectName?.canonicalName
            val draft = profile.draft
            if (removeSimilar) {
                val similar = findSimilar(objectName, draft.mBeans)
                draft.mBeans.removeAll(similar)
                uiMBeans.items.removeAll(similar)
                draft.mBeans.add(objectName)
                uiMBeans.items.add(objectName)
                uiMBeans.items.sort()
            } else if (objectName.canonicalName != canonicalName) {
                // The index is read before removal so that the replacement lands at the old
                // position in the view.
                val index = uiMBeans.items.indexOf(currentObjectName)
                draft.mBeans.remove(currentObjectName)
                uiMBeans.items.remove(currentObjectName)
                draft.mBeans.add(objectName)
                uiMBeans.items.add(index, objectName)
            }
            uiMBeans.selectionModel.clearSelection()
            uiMBeans.selectionModel.select(objectName)
        }
    }

    private val importMBeansController: UiImportMBeans by lazy {
        // Each imported string is parsed on its own, and names already in the draft are skipped. A
        // malformed string is logged and skipped, so the rest of the list is still imported.
        UiImportMBeans(profile, { list ->
            list.forEach { o ->
                try {
                    val on = ObjectName(o)
                    if (!profile.draft.mBeans.contains(on)) {
                        profile.draft.mBeans.add(on)
                        uiMBeans.items.add(on)
                    }
                } catch (e: MalformedObjectNameException) {
                    severe(null, e)
                }
            }
        }, parentStackPane)
    }

    override fun initialize() {

        uiMBeans.placeholder = EmptyPane("NO MBEANS").root

        uiMBeans.selectionModel.selectionMode = SelectionMode.MULTIPLE

        // The property holds seconds and the draft stores milliseconds, so a value of 30 becomes
        // 30000.
        thresholdValue.addListener { observable, oldValue, newValue -> profile.draft.jmxPeriod = TimeUnit.MILLISECONDS.convert(newValue.toLong(), TimeUnit.SECONDS) }

        uiMBeans.items.addListener(ListChangeListener {
            var atLeastOne = false
            while (it.next() && !atLeastOne) {
                if (it.wasAdded() || it.wasRemoved()) {
                    atLeastOne = true
                }
            }
        })
    }

    /**
     * A plain name returns only entries with an equal canonical name. For a pattern, the domain
     * must wildcard-match when the domain is a pattern and be equal otherwise, and then matchKeys
     * checks the key properties.
     */
    fun findSimilar(pattern: ObjectName, list: List<ObjectName>): MutableList<ObjectName> {
        return if (!pattern.isPattern) { // a single mbean
            list.filter { it.canonicalName == pattern.canonicalName }.toMutableList()
        } else { // lets check if there are similar mbeans
            val out = ArrayList<ObjectName>()
            list.forEach { m ->
                if (pattern.isDomainPattern) {
                    if (JMXUtils.wildmatch(m.domain, pattern.domain)) {
                        if (matchKeys(pattern, m)) out.add(m)
                    }
                } else {
                    if (pattern.domain == m.domain) {
                        if (matchKeys(pattern, m)) out.add(m)
                    }
                }
            }
            out
        }
    }

    /**
     * A value pattern without a list pattern needs the same number of keys, so "d:type=*" rejects
     * "d:type=A,name=B" but accepts "d:type=A". When either pattern flag is set, each key in the
     * pattern must exist in the name, and the values are wildcard-matched or compared exactly.
     * With neither flag set, the two canonical key lists must be equal.
     */
    private fun matchKeys(pattern: ObjectName, name: ObjectName): Boolean {
        val isPropertyValuePattern = pattern.isPropertyValuePattern
        val isPropertyListPattern = pattern.isPropertyListPattern
        val entries = pattern.keyPropertyList.entries.toList()
        val keys = entries.map { it.key }
        val values = entries.map { it.value }

        val properties = pattern.canonicalKeyPropertyListString

        if (isPropertyValuePattern && !isPropertyListPattern && name.keyPropertyList.size != keys.size) {
            return false
        }

        if (isPropertyValuePattern || isPropertyListPattern) {
            for (i in keys.size - 1 downTo 0) {
                val v = name.getKeyProperty(keys[i]) ?: return false
                if (isPropertyValuePattern && pattern.isPropertyValuePattern(keys[i])) {
                    if (!JMXUtils.wildmatch(v, values[i])) {
                        return false
                    }
                } else {
                    if (v != values[i]) {
                        return false
                    }
                }
            }
            return true
        } else {
            return name.canonicalKeyPropertyListString == properties
        }
    }


    /**
     * Importing stops with an error if no agents are attached. Otherwise the dialog gets a fresh
     * empty set, is reset, and is shown.
     */
    fun importMBeans() {
        val totalONSet = HashSet<String>()

        if (profile.attachedAgents.isEmpty()) {
            val string = i18Bundle.getString("conf.tab.jmx.import.alert.content.noconagents")
            showError(parentStackPane, "Collect MBeans", string)
            return
        }

        importMBeansController.set(totalONSet)
        importMBeansController.reset()
        importMBeansController.show()
    }

    /**
     * The single selected name acts as the pattern. It is removed from the matches so that it
     * stays, and only the other matches are deleted from both lists.
     */
    @FXML
    fun removeSimilarAction() {
        val bean = uiMBeans.selectionModel.selectedItem ?: return
        val draft = profile.draft
        val list = findSimilar(bean, draft.mBeans)
        list.remove(bean)
        if (list.isNotEmpty()) {
            draft.mBeans.removeAll(list)
            uiMBeans.items.removeAll(list)
        }
    }

    @FXML
    fun jmxTransformMenuAction() {
        val bean = uiMBeans.selectionModel.selectedItem ?: return
        objectNameTransformController.show(bean)
    }

    @FXML
    fun removeMbeansAction() {
        val beans = uiMBeans.selectionModel.selectedItems ?: return
        if (beans.isEmpty()) return
        val alert = UiAlert(
                parentStackPane,
                "Remove MBeans",
                "Are you sure you want to remove the selected MBeans?",
                UiAlert.Type.Confirmation,"No")

        alert.addAction("Yes") {
            // The draft is updated first, while beans still reflects the selection, because
            // removing entries from the view changes the live selectedItems list.
            profile.draft.mBeans.removeAll(beans)
            uiMBeans.items.removeAll(beans)
        }

        alert.show()
    }

    fun listView(): ListView<ObjectName> = uiMBeans

    /**
     * The view is refilled in the draft's order, so any ordering held only by the view is lost.
     */
    fun reload() {
        uiMBeans.items.clear()
        val draft = profile.draft
        uiMBeans.items.addAll(draft.mBeans)
    }
}
