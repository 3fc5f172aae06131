/*
 * Wraps one stored configuration's summary info and its editable draft, and adds JavaFX properties
 * that a UI can bind to and a live list of attached agents. An instance comes from stored info, so
 * it is persisted but its draft is an empty placeholder until fetched, or from a new or given
 * draft, so it is loaded and downloaded but not yet persisted. Remote work goes through
 * managerService with callbacks, and persist and activate first copy threshold, period and
 * cpuEnabled into the draft. Validation checks the draft's instrumentation rules for completeness
 * and for inclusion/exclusion collisions, flagging each conflicting rule through its RuleExtension
 * user object.
 */
package com.gardedor.ws.model

import org.objectweb.asm.commons.Method
import com.gardedor.core.protocol.rules.FormattedRule
import com.gardedor.core.protocol.rules.Rule
import com.gardedor.ws.configurationsRegistry
import com.gardedor.ws.controllersRegistry
import com.gardedor.ws.fdbc.manager.Configuration
import com.gardedor.ws.fdbc.manager.ConfigurationInfo
import com.gardedor.ws.managerService
import com.gardedor.ws.service.fine
import com.gardedor.ws.misc.name
import com.gardedor.ws.service.severe
import com.gardedor.ws.ui.UiMain
import com.gardedor.ws.ui.configurations.RuleExtension
import com.gardedor.ws.ui.configurations.UIConfigurations
import com.gardedor.ws.ui.preferences.AppConfiguration
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.TimeUnit
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty
import javafx.collections.FXCollections
import javafx.collections.ListChangeListener

class SuperConfiguration {

    /**
     * Replaced by download and loadConfiguration, and after a successful activation active refers
     * to this same object.
     */
    internal var draft: Configuration
    private val ci: ConfigurationInfo
    /**
     * Only loadConfiguration reads and sets this flag, and download does not set it, so a load
     * after a download fetches again.
     */
    private var loaded: Boolean = false
    internal var persisted: Boolean = false
    internal var downloaded: Boolean = false
    internal var active: Configuration? = null

    val uuid: UUID
        get() = ci.id

    val attachedAgentsSize = SimpleIntegerProperty(0)

    val attachedAgents = FXCollections.observableArrayList<WSAgent>()

    val label = SimpleStringProperty()
    val threshold = SimpleObjectProperty<Int>(0)
    /**
     * Held in seconds and stored in the draft as milliseconds, so 5 becomes a jmxPeriod of 5000.
     */
    val period = SimpleObjectProperty<Int>(0)
    val cpuEnabled = SimpleBooleanProperty(false)

    /**
     * Starts from stored info, so the draft stays empty until download or loadConfiguration
     * replaces it with the fetched one.
     */
    constructor(ci: ConfigurationInfo) {
        this.label.set(ci.label)
        this.draft = Configuration()
        this.ci = ci
        this.persisted = true
        init()
        fine("Configuration loaded: " + ci.id.name())
    }

    /**
     * The info takes its id from the draft and its owner from the current user, which the cast
     * requires to be a String.
     */
    constructor(c: Configuration? = null, label: String) {
        this.draft = c ?: Configuration()
        this.loaded = true
        this.downloaded = true
        this.label.set(label)
        ci = ConfigurationInfo(this.draft.id, label, AppConfiguration.currentUser.get() as String)
        persisted = false
        init()
    }

    /**
     * Keeps attachedAgentsSize equal to the list size so UI bindings can follow agent count
     * changes.
     */
    private fun init(){
        attachedAgents.addListener(ListChangeListener<WSAgent> { c ->
            var changed = false
            while(c.next() && !changed){
                if(c.wasAdded() || c.wasRemoved()){
                    changed = true
                }
            }

            // Runs for every change event whatever the scan found, since changed is never read
            // after the loop.
            attachedAgentsSize.set(attachedAgents.size)
        })
    }

    fun getPersisted(): Boolean {
        return this.persisted
    }

    fun getDownloaded(): Boolean {
        return this.downloaded
    }

    fun getDraft(): Configuration {
        return draft
    }

    fun getActive(): Configuration? {
        return active
    }

    /**
     * If already downloaded this returns at once and neither callback runs; on success the fields
     * are updated before onSuccess is called.
     */
    fun download(onSuccess: (() -> Unit), onError: (() -> Unit)){
        if(downloaded){
            return
        }

        managerService.downloadConfiguration(ci.id, { downloadedActive, downloadedDraft ->
            downloaded = true
            this.active = downloadedActive
            this.draft = downloadedDraft
            onSuccess()
        }, SuperConfigurationDownloadClosure2(onError))
    }

    /**
     * Unlike download, an already loaded configuration still gets loadedCallback(null) at once; on
     * a fetch, loaded becomes true only after the callback returns.
     */
    fun loadConfiguration(loadedCallback: (String?) -> Unit) {
        if(loaded){
            loadedCallback(null)
            return
        }

        managerService.downloadConfiguration(ci.id, {downloadedActive, downloadedDraft ->
            this.active = downloadedActive
            this.draft = downloadedDraft
            loadedCallback(null)
            loaded = true
        }, SuperConfigurationLoadConfigurationClosure2(loadedCallback))
    }

    /**
     * Only the three draft-backed properties are unbound, so label keeps any binding it has.
     */
    fun reset(){
        if (threshold.isBound) {
            threshold.unbind()
        }

        if (period.isBound) {
            period.unbind()
        }

        if (cpuEnabled.isBound) {
            cpuEnabled.unbind()
        }
    }

    /**
     * An empty list returns without calling detachedCallback. On success only candidates whose id
     * is in the returned detached set are removed, lose their hot methods and configuration, and
     * are passed back; on failure the callback gets null.
     */
    fun detachAgents(detachCandidates: List<WSAgent>, detachedCallback: (List<WSAgent>?) -> Unit){

        if(detachCandidates.isEmpty()){
            return
        }

        managerService.reattachConfiguration(this, detachCandidates, false, {result, detached ->
            if(result){
                val success = ArrayList<WSAgent>()
                detachCandidates.filter { detached.contains(it.id) }
                        .forEach {
                            success.add(it)
                            attachedAgents.remove(it)
                            it.clearHotMethods()
                            it.configuration = null
                        }

                detachedCallback(success)
            }else{
                detachedCallback(null)
            }
        })
    }

    /**
     * An empty list returns without calling loadedCallback; otherwise the attach closure handles
     * the result.
     */
    fun attachAgents(agents: List<WSAgent>, loadedCallback: (List<WSAgent>?) -> Unit){

        if(agents.isEmpty()){
            return
        }

        managerService.reattachConfiguration(this, agents, callback = SuperConfigurationAttachAgentsClosure(this, agents, loadedCallback))
    }

    /**
     * Copies the bound properties into the draft and the label into the info before committing,
     * and persisted turns true only after persistedCallback(null) returns.
     */
    fun persistConfiguration(persistedCallback: (String?) -> Unit) {
        this.draft.threshold = this.threshold.get().toLong()
        this.draft.isCPUEnabled = this.cpuEnabled.get()
        this.draft.jmxPeriod = TimeUnit.MILLISECONDS.convert(this.period.get().toLong(), TimeUnit.SECONDS)
        ci.label = this.label.get()

        managerService.commitSaveAndCreate(draft, ci, { result ->
            if (result) {
                persistedCallback(null)
                persisted = true
            } else {
                persistedCallback("error")
            }
        })
    }

    /**
     * The label is not copied here. On success active becomes the draft object itself, so later
     * edits to the draft show through active until the draft is replaced.
     */
    fun activateConfiguration(activatedCallback: (String?) -> Unit) {
        this.draft.threshold = this.threshold.get().toLong()
        this.draft.isCPUEnabled = this.cpuEnabled.get()
        this.draft.jmxPeriod = TimeUnit.MILLISECONDS.convert(this.period.get().toLong(), TimeUnit.SECONDS)

        managerService.activateConfiguration(this, { result ->
            if (result) {
                active = draft
                activatedCallback(null)
            } else {
                activatedCallback("error")
            }
        })
    }

    /**
     * On success the configuration is removed from the registry and from the Profiles view, whose
     * registered controller must be a UIConfigurations for the cast to hold.
     */
    fun deleteConfiguration(removedCallback: (String?) -> Unit){

        managerService.removeConfiguration(ci.id, { result ->
            var message: String? = null
            if(result){
                configurationsRegistry.remove(ci.id)
                val ac = controllersRegistry.get(UiMain.VIEW.Profiles.baseName) as UIConfigurations
                ac.removeConfiguration(this)
            }else{
                message = "error"
            }

            removedCallback(message)
        })
    }

    fun hasActive(): Boolean {
        return ci.hasActive() || active != null
    }

    /**
     * validateCollisions always runs first and rewrites every rule's inConflict flag; completeness
     * is checked only when it finds no collision.
     */
    fun validateConfiguration(): Boolean {
        return !validateCollisions() && validateCompleteness()
    }

    /**
     * Exclusion rules are ignored, and an empty rule list yields false. Valid needs a class-level
     * rule that is enabled and a method-level rule that is enabled. A method FormattedRule whose
     * className is not "*" also sets classComplete, but classEnabledComplete still needs a
     * class-level rule.
     */
    fun validateCompleteness(): Boolean {
        var methodsComplete = false
        var classComplete = false
        var methodsEnabledComplete = false
        var classEnabledComplete = false

        for(r in draft.instrumentationRules){
            if(!r.isExclusion){
                if(r.isClassLevel){
                    classComplete = true
                    if(r.isEnabled){
                        classEnabledComplete = true
                    }
                }else{
                    methodsComplete = true
                    if(r.isEnabled){
                        methodsEnabledComplete = true
                    }
                    if(r is FormattedRule){
                        if(r.className != "*"){
                            classComplete = true
                        }
                    }
                }

                // Stops scanning once all four conditions hold, since later rules cannot change
                // the result.
                if(classComplete && methodsComplete && classEnabledComplete && methodsEnabledComplete){
                    break
                }
            }
        }

        return classComplete && methodsComplete && classEnabledComplete && methodsEnabledComplete
    }

    /**
     * Clears inConflict on every rule first, so each rule's userObject must be a RuleExtension,
     * then sorts the rules into the four lists by exclusion and class level.
     */
    fun validateCollisions(): Boolean {
        val classExclusions = ArrayList<Rule>()
        val methodExclusions = ArrayList<Rule>()
        val classInclusions = ArrayList<Rule>()
        val methodInclusions = ArrayList<Rule>()
        var conflicts = false

        draft.instrumentationRules.forEach {
            (it.userObject as RuleExtension).inConflict = false
            if(it.isExclusion){
                if(it.isClassLevel){
                    classExclusions.add(it)
                }else{
                    methodExclusions.add(it)
                }
            }else{
                if(it.isClassLevel){
                    classInclusions.add(it)
                }else{
                    methodInclusions.add(it)
                }
            }
        }

        if(!classInclusions.isEmpty()) {
            if (!classExclusions.isEmpty()) {
                for (re in classExclusions) {
                    val containsWildcard = re.pattern.contains("*")
                    // Every '*' is stripped and a prefix match is used, so exclusion "com.foo*"
                    // becomes "com.foo" and conflicts with inclusion "com.foo.Bar"; without a star
                    // only an exact match counts.
                    val pat: String = if (containsWildcard) {
                        re.pattern.replace("\\*".toRegex(), "")
                    } else {
                        re.pattern
                    }

                    // Only CLASS_NAME inclusions are compared, and each matching pair of inclusion
                    // and exclusion is flagged.
                    classInclusions.stream()
                            .filter { it.type == Rule.TYPE.CLASS_NAME }
                            .forEach { rule ->
                                //cyan vs cyan.abc OR cyan == cyan
                                val matches = (containsWildcard && rule.pattern.startsWith(pat)) || rule.pattern == pat
                                if(matches) {
                                    (rule.userObject as RuleExtension).inConflict = true
                                    (re.userObject as RuleExtension).inConflict = true
                                    conflicts = true
                                }
                            }
                }
            }
        }

        // Method exclusions are compared with the method name only, taken from each
        // METHOD_FORMATTER FormattedRule inclusion's signature by ASM's Method.getMethod.
        if(!methodExclusions.isEmpty()) {
            if (!methodInclusions.isEmpty()) {
                for (me in methodExclusions) {
                    val containsWildcard = me.pattern.contains("*")
                    val pat: String = if (containsWildcard) {
                        me.pattern.replace("\\*".toRegex(), "")
                    } else {
                        me.pattern
                    }

                    methodInclusions.stream()
                            .filter { it.type == Rule.TYPE.METHOD_FORMATTER }
                            .filter { it is FormattedRule }
                            .forEach { rule ->
                                (rule as FormattedRule).apply {
                                    try{
                                        val m = Method.getMethod(methodSignaturePattern, true)
                                        //cyan vs cyan.abc OR cyan == cyan
                                        val matches = (containsWildcard && m.name.startsWith(pat)) || m.name == pat
                                        if(matches) {
                                            (userObject as RuleExtension).inConflict = true
                                            (me.userObject as RuleExtension).inConflict = true
                                            conflicts = true
                                        }
                                    }catch (tx: Throwable){
                                        severe("Invalid method signature: $methodSignaturePattern", tx)
                                    }
                                }
                            }
                }
            }
        }

        // True if any pair collided, and every conflicting pair has been flagged, not just the
        // first.
        return conflicts
    }

}
