/*
 * A JavaFX view that lists the MBean object names of a profile's draft and edits them. Each
 * removal changes both `profile.draft.mBeans` and the list view items, so the two stay in step,
 * and `reload` rebuilds the list from the draft. The threshold property holds seconds and writes
 * milliseconds into `draft.jmxPeriod`. `findSimilar` and `matchKeys` do JMX object name pattern
 * matching for `removeSimilarAction`. Importing and name transforms go to controllers that are
 * created on first use.
 */
package com.gardedor.ws.ui.profiles.jmx

import com.gardedor.ws.i18Bundle
import com.gardedor.ws.model.Profile
import com.gardedor.ws.model.SuperProfile
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.EmptyPane
import com.gardedor.ws.ui.common.UiAlert
import com.gardedor.ws.ui.common.showError
import java.util.concurrent.TimeUnit
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.value.ChangeListener
import javafx.collections.ListChangeListener
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.ListView
import javafx.scene.control.SelectionMode
import javafx.scene.layout.StackPane
import javax.management.ObjectName

class UiJMX(val profile: SuperProfile, private val parentStackPane: StackPane) :
    View("configurations/JMX") {

    @FXML
    lateinit var uiMBeans: ListView<ObjectName>

    @FXML
    lateinit var mbeansStackPane: StackPane
    /**
     * Holds seconds, starting at `JMX_PERIOD_MIN` divided by 1000 with integer division, so any
     * remainder below a full second is dropped.
     */
    private val thresholdValue = SimpleIntegerProperty(Profile.JMX_PERIOD_MIN.toInt() / 1000)

    override val root: Parent by fxml()

    private val objectNameTransformController by lazy(UiJMXObjectNameTransformControllerClosure2(this))
    private val importMBeansController by lazy {
        UiImportMBeans(profile, UiJMXImportMBeansControllerClosure2x1(this), parentStackPane)
    }

    override fun initialize() {
        uiMBeans.placeholder = EmptyPane("NO MBEANS").root
        uiMBeans.selectionModel.selectionMode = SelectionMode.MULTIPLE

        // Converts seconds to milliseconds on every change, for example 30 becomes 30000 in the
        // draft.
        thresholdValue.addListener(ChangeListener<Number> { _, _, new ->
            profile.draft.jmxPeriod = TimeUnit.MILLISECONDS.convert(new.toLong(), TimeUnit.SECONDS)
        })

        uiMBeans.items.addListener(ListChangeListener { c ->
            var changed = false
            while (c.next() && !changed) {
                if (c.wasAdded() || c.wasRemoved()) {
                    changed = true
                }
            }
        })
    }


    // Returns the names matching the given object name, which may be a pattern
    fun findSimilar(on: ObjectName, ons: List<ObjectName>): MutableList<ObjectName> {
        // A plain name matches only entries with an equal canonical name, so duplicates of it are
        // all returned.
        if (!on.isPattern)
            return ons.filter { it.canonicalName == on.canonicalName }.toMutableList()

        val out = mutableListOf<ObjectName>()

        ons.forEach { name ->
            val domainPattern = on.isDomainPattern
            // A domain pattern is checked with `wildmatch`, taking the candidate's domain first
            // and the pattern's domain second. Any other domain must be equal exactly.
            val domainMatches = if (domainPattern) {
                val found = JMXUtils.wildmatch(name.domain, on.domain)
                found
            } else {
                var found = on.domain == name.domain
                found
            }

            if (domainMatches && matchKeys(on, name)) {
                out.add(name)
            }
        }
        return out
    }

    private fun matchKeys(on: ObjectName, name: ObjectName): Boolean {
        val pvPattern = on.isPropertyValuePattern
        val plPattern = on.isPropertyListPattern

        val keys = mutableListOf<String>()
        val values = mutableListOf<String>()
        val properties = on.canonicalKeyPropertyListString

        on.keyPropertyList.forEach { k, v ->
            keys.add(k)
            values.add(v)
        }

        // A value pattern without a list pattern needs the same number of keys, so `type=*,name=*`
        // rejects a name that has three keys.
        if (pvPattern && !plPattern && name.keyPropertyList.size != keys.size) {
            return false
        }

        // With no key pattern (only the domain may be a pattern), the whole canonical key list
        // must be equal.
        if (!pvPattern && !plPattern) {
            return name.canonicalKeyPropertyListString == properties
        }

        // Every key of the pattern must be present in the candidate. Extra candidate keys pass
        // only when the count check above was skipped. Values are wildcard-matched only for keys
        // whose own value is a pattern and are compared exactly otherwise.
        for (i in keys.size - 1 downTo 0) {
            val idv = name.getKeyProperty(keys[i]) ?: return false

            if (pvPattern && on.isPropertyValuePattern(keys[i])) {
                val matches = JMXUtils.wildmatch(idv, values[i])
                if (!matches)
                    return false
            } else {
                if (idv != values[i])
                    return false
            }
        }

        return true
    }


    fun importMBeans() {
        val totalONSet: HashSet<ObjectName> = hashSetOf()

        // Importing needs at least one attached agent, or an error is shown and the controller is
        // never opened.
        if (profile.attachedAgents.isEmpty()) {
            val content = i18Bundle.getString("conf.tab.jmx.import.alert.content.noconagents")
            showError(parentStackPane, "Collect MBeans", content)
            return
        }

        // The controller gets a fresh empty set before `reset` and `show`.
        importMBeansController.set(totalONSet)
        importMBeansController.reset()
        importMBeansController.show()
    }

    @FXML
    fun removeSimilarAction() {
        val selected = uiMBeans.selectionModel.selectedItem ?: return

        profile.draft.let {
            val similar = findSimilar(selected, it.mBeans)
            // Only one occurrence of the selected name is dropped here, so the selection itself is
            // kept and only the other matches are removed.
            similar.remove(selected)

            if (similar.isNotEmpty()) {
                it.mBeans.removeAll(similar)
                uiMBeans.items.removeAll(similar)
            }
        }
    }

    @FXML
    fun jmxTransformMenuAction() {
        val on = uiMBeans.selectionModel.selectedItem ?: return
        objectNameTransformController.show(on)
    }

    @FXML
    fun removeMbeansAction() {
        val mbeans = uiMBeans.selectionModel.selectedItems ?: return
        if (mbeans.isEmpty()) return

        val alert = UiAlert(parentStackPane,
            "Remove MBeans",
            "Are you sure you want to remove the selected MBeans?",
            UiAlert.Type.Confirmation,
            "No"
        )
        // Nothing is removed unless the user confirms with Yes. The draft is changed before the
        // visible items.
        alert.addAction("Yes") {
            profile.draft.mBeans.removeAll(mbeans)
            uiMBeans.items.removeAll(mbeans)
        }

        alert.show()
    }

    fun listView(): ListView<ObjectName> = uiMBeans

    /**
     * The draft is the source: the items are cleared and then refilled from `draft.mBeans` in its
     * order.
     */
    fun reload() {
        uiMBeans.items.clear()
        profile.draft.let {
            uiMBeans.items.addAll(it.mBeans)
        }
    }
}
