/*
 * Wraps one instrumentation profile for the JavaFX UI: a ProfileInfo with its metadata, an
 * editable draft Profile and the optional active Profile, mirrored in observable properties for
 * binding. An instance built from a ProfileInfo counts as persisted and gets its draft and active
 * profiles only through download, while one built from a Profile is new and local until saved.
 * Label and application edits change only local state until the profile is persisted, and after
 * that go through the service. save and activate copy the bound property values into the draft
 * before calling the service, and activate saves before it requests activation. The validation
 * methods check the draft's rules and mark conflicting rules through each rule's RuleExtension.
 */
package com.gardedor.ws.model

import com.gardedor.common.rules.FormattedRule
import com.gardedor.common.rules.Rule
import com.gardedor.ws.Session
import com.gardedor.ws.extensions.name
import com.gardedor.ws.extensions.toTimeDateString
import com.gardedor.ws.service
import com.gardedor.ws.service.fine
import com.gardedor.ws.service.severe
import com.gardedor.ws.ui.profiles.RuleExtension
import javafx.application.Platform
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty
import javafx.beans.property.StringProperty
import javafx.collections.FXCollections
import javafx.collections.ObservableSet
import javafx.collections.SetChangeListener
import org.objectweb.asm.commons.Method
import java.util.concurrent.TimeUnit

class SuperProfile {
    /**
     * Its id is the key passed to every service call, and save writes the edited label and
     * application back into it.
     */
    val profileInfo: ProfileInfo
    /**
     * Set by a successful download or by the constructor for new profiles; once true, download
     * returns without a service call.
     */
    var downloaded = false
        private set
    var active: Profile? = null
        private set
    /**
     * Holds an empty Profile when built from a ProfileInfo, until download replaces it with the
     * server's copy.
     */
    var draft: Profile
        private set

    private var loaded = false
    val attachedAgentsSize = SimpleIntegerProperty(0)
    /**
     * The listener copies the set's size into attachedAgentsSize on every add or remove, so the UI
     * can bind to a count.
     */
    val attachedAgents: ObservableSet<WSAgent> = FXCollections.observableSet<WSAgent>().apply {
        addListener(SetChangeListener<WSAgent> { change ->
            if (change?.wasAdded() == true || change?.wasRemoved() == true) {
                attachedAgentsSize.set(change.set.size)
            }
        })
    }

    val label = SimpleStringProperty("new profile")
    val threshold = SimpleObjectProperty<Int>(0)
    /**
     * Held in seconds; save and activate convert it to milliseconds for jmxPeriod, so 5 becomes
     * 5000.
     */
    val period = SimpleObjectProperty<Int>(0)
    val cpuEnabled = SimpleBooleanProperty(false)
    val netProfilingEnabled = SimpleBooleanProperty(false)

    val editor = SimpleStringProperty()
    val editDate = SimpleStringProperty()
    val activator = SimpleStringProperty("-")
    val activateDate = SimpleStringProperty("-")
    val isPersisted = SimpleBooleanProperty(false)
    val hasActiveProfile = SimpleBooleanProperty(false)
    val application = SimpleObjectProperty<Application>()

    val creator: String
        get() = profileInfo.author

    fun labelProperty(): StringProperty = label
    fun editorProperty(): StringProperty = editor
    fun editDateProperty(): StringProperty = editDate
    fun applicationProperty(): ObjectProperty<Application> = application

    constructor(ci: ProfileInfo) {
        profileInfo = ci
        label.set(ci.label)
        editor.set(ci.editor)
        editDate.set(ci.editDate.toTimeDateString())
        draft = Profile()
        isPersisted.set(true)
        // active is still null here, so the flag follows profileInfo.active alone.
        hasActiveProfile.set(profileInfo.active || active != null)
        application.set(profileInfo.application)
        fine("Profile loaded: ${ci.id.name()}")
    }

    /**
     * isPersisted stays false here, so update and delete act only on local state until the profile
     * is saved.
     */
    constructor(c: Profile = Profile(), label: String = "new profile", app: Application? = null) {
        draft = c
        loaded = true
        downloaded = true
        this.label.set(label)
        // The new ProfileInfo shares the draft's id and records the current session user as
        // author.
        profileInfo = ProfileInfo(
                        draft.id,
                    label,
                    Session.user.get().username)

        editor.set(profileInfo.editor)
        editDate.set(profileInfo.editDate.toTimeDateString())
        hasActiveProfile.set(false)
        application.set(app)
    }

    fun download(onSuccess: ()->Unit, onError: ()->Unit) {
        if (downloaded) { return }
        // On success the service supplies both the active profile, which may be null, and the
        // draft, and both replace the local ones before onSuccess runs.
        service.downloadProfile(profileInfo.id, { a, ia: Profile ->
            downloaded = true
            active = a
            draft = ia
            onSuccess()
        }, SuperProfileDownloadClosure2(onError))
    }

    /**
     * Only these four properties are unbound, so label, application and the other properties keep
     * any bindings they have.
     */
    fun reset() {
        if (threshold.isBound) threshold.unbind()
        if (period.isBound) period.unbind()
        if (cpuEnabled.isBound) cpuEnabled.unbind()
        if (netProfilingEnabled.isBound) netProfilingEnabled.unbind()
    }

    fun update(newLabel: String) {
        if (!isPersisted.get()) {
            this.label.set(newLabel)
            profileInfo.label = newLabel
            return
        }
        // For a persisted profile the local label changes only after the service callback runs.
        service.updateProfileLabel(newLabel, profileInfo.id, {
            // Applies the change on the JavaFX application thread, where properties bound to UI
            // controls are meant to be modified.
            Platform.runLater {
                this.label.set(newLabel)
                profileInfo.label = newLabel
            }
        })
    }

    fun update(newApplication: Application) {
        if (!isPersisted.get()) {
            application.set(newApplication)
            profileInfo.application = newApplication
            return
        }
        service.updateProfileApplication(newApplication, profileInfo.id, {
            Platform.runLater {
                application.set(newApplication)
                profileInfo.application = newApplication
            }
        })
    }

    fun save(persistedCallback: (String?)->Unit) {
        draft.threshold = threshold.get().toLong()
        draft.isCPUEnabled = cpuEnabled.get()
        draft.isNetEnabled = netProfilingEnabled.get()
        // Converts the period from seconds to milliseconds, so a period of 30 is stored as 30000.
        draft.jmxPeriod = TimeUnit.SECONDS.toMillis(period.get().toLong())
        profileInfo.label = label.get()
        profileInfo.application = application.get()

        // isPersisted tells the service whether to create the profile or to update an existing
        // one.
        service.createOrUpdate(draft, profileInfo, isPersisted.get(), SuperProfileSaveClosure(persistedCallback, this))
    }

    fun activate(activatedCallback: (String?)->Unit) {
        draft.threshold = threshold.get().toLong()
        draft.isCPUEnabled = cpuEnabled.get()
        draft.isNetEnabled = netProfilingEnabled.get()
        draft.jmxPeriod = TimeUnit.SECONDS.toMillis(period.get().toLong())
        // the draft is stored first: the Manager activates the stored draft
        save { saveError ->
            if (saveError != null) activatedCallback(saveError)
            else service.updateActivation(profileInfo.id, true, { r ->
                if (r) {
                    // active refers to the same object as draft rather than a copy, so later edits
                    // to draft fields also show through active.
                    active = draft
                    profileInfo.active = true
                    hasActiveProfile.set(true)
                    activatedCallback(null)
                } else {
                    // Callers get only the generic string "error", with no detail from the
                    // service.
                    activatedCallback("error")
                }
            })
        }
    }

    fun deactivate(activatedCallback: (String?) -> Unit) {
        service.updateActivation(profileInfo.id, false, { r ->
            if (r) {
                active = null
                hasActiveProfile.set(false)
                activatedCallback(null)
            } else {
                activatedCallback("error")
            }
        })
    }

    fun delete(removedCallback: (String?)->Unit) {
        // A profile that was never saved has nothing to remove on the server, so the call reports
        // success at once.
        if (!isPersisted.get()) {
            removedCallback(null)
            return
        }
        service.removeProfile(profileInfo.id, SuperProfileDeleteClosure(removedCallback))
    }

    /**
     * validateCollisions runs first and resets and sets each rule's conflict flag;
     * validateCompleteness runs only when validateCollisions returns true.
     */
    fun validateConfiguration(): Boolean = validateCollisions() && validateCompleteness()

    // True once the non-exclusion rules contain enabled class-level and method-level rules.
    fun validateCompleteness(): Boolean {
        // The flags build up across the rules, and the loop returns as soon as all four hold. For
        // example, an enabled class-level rule followed by an enabled method rule returns true on
        // the second rule, while an empty rule list returns false.
        var methodRuleExists = false
        var classRuleExists = false
        var methodsEnabledComplete = false
        var classEnabledComplete = false

        draft.instrumentationRules.filterNot { it.isExclusion }.forEach { rule ->
            if (rule.isClassLevel) {
                classRuleExists = true
                if (rule.isEnabled) {
                    classEnabledComplete = true
                }
            } else {
                methodRuleExists = true
                if (rule.isEnabled) {
                    methodsEnabledComplete = true
                }
                // A method rule naming a concrete class also counts as a class rule, but only an
                // enabled class-level rule sets classEnabledComplete.
                if (rule is FormattedRule && rule.className != "*") {
                    classRuleExists = true
                }
            }

            if (classRuleExists && methodRuleExists && classEnabledComplete && methodsEnabledComplete) {
                return true
            }
        }
        return false
    }

    // Flags inclusion rules matched by an exclusion rule as conflicting; returns true if any conflict was found.
    fun validateCollisions(): Boolean {
        val classExclusions = mutableListOf<Rule>()
        val methodExclusions = mutableListOf<Rule>()

        val classInclusions = mutableListOf<Rule>()
        val methodInclusions = mutableListOf<Rule>()
        var conflicts = false

        // Every rule's flag is cleared before the checks run again, and the cast requires each
        // rule's userObject to be a RuleExtension, or a ClassCastException is thrown.
        draft.instrumentationRules.forEach { r ->
            (r.userObject as RuleExtension).inConflict = false
            if (r.isExclusion) {
                if (r.isClassLevel) {
                    classExclusions.add(r)
                } else {
                    methodExclusions.add(r)
                }
            } else {
                if (r.isClassLevel) {
                    classInclusions.add(r)
                } else {
                    methodInclusions.add(r)
                }
            }
        }

        if (classInclusions.isNotEmpty() && classExclusions.isNotEmpty()) {
            classExclusions.forEach { re ->
                val startsWith = re.pattern.contains("*")
                val pat = if (startsWith) {
                    re.pattern.replace("\\*".toRegex(), "")
                } else {
                    re.pattern
                }

                // Only CLASS_NAME inclusions are compared, so other class-level rule types never
                // conflict.
                classInclusions.filter { it.type == Rule.TYPE.CLASS_NAME }.forEach { inclusion ->
                    if ((startsWith && inclusion.pattern.startsWith(pat)) || inclusion.pattern == pat) {
                        (inclusion.userObject as RuleExtension).inConflict = true
                        (re.userObject as RuleExtension).inConflict = true
                        conflicts = true
                    }
                }
            }
        }

        if (methodExclusions.isNotEmpty() && methodInclusions.isNotEmpty()) {
            methodExclusions.forEach { me ->
                val startsWith = me.pattern.contains("*")
                val pat = if (startsWith) {
                    me.pattern.replace("\\*".toRegex(), "")
                } else {
                    me.pattern
                }

                // Inclusions are compared by method name only: ASM's Method.getMethod parses a
                // declaration such as "void run(int)" and m.name yields "run".
                methodInclusions.filter { it.type == Rule.TYPE.METHOD_FORMATTER && it is FormattedRule }.forEach { inclusion ->
                    val mi = inclusion as FormattedRule
                    try {
                        val m = Method.getMethod(mi.methodSignaturePattern, true)
                        if ((startsWith && m.name.startsWith(pat)) || m.name == pat) {
                            (mi.userObject as RuleExtension).inConflict = true
                            (me.userObject as RuleExtension).inConflict = true
                            conflicts = true
                        }
                    } catch (tx: Throwable) {
                        // A signature that cannot be parsed is logged and skipped, so that
                        // inclusion is never marked as conflicting.
                        severe("Invalid method signature: ${mi.methodSignaturePattern}", tx)
                    }
                }
            }
        }

        return conflicts
    }

}
