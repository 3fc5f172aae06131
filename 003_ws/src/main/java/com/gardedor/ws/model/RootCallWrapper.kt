/*
 * Wraps one stored root call for display: its numeric figures are copied once into JavaFX
 * properties at construction, while names, thread and parameters are read from the wrapped call on
 * each access. The agent is resolved lazily and falls back to an unspecified agent. convertToXML
 * walks the call tree recursively, emitting one call element per node with its details, its
 * parameters and a callee element holding its children.
 */
package com.gardedor.ws.model

import com.gardedor.api.AgentId
import com.gardedor.asm.commons.Method
import com.gardedor.ws.managerService
import com.gardedor.ws.fdbc.database.Call
import com.gardedor.ws.fdbc.database.RootCall
import com.gardedor.ws.fdbc.manager.UserPermission
import com.gardedor.ws.misc.humanReadableMethod
import com.gardedor.ws.misc.humanReadableMethodPreview
import com.gardedor.ws.ui.preferences.preciseFormatDateTime

import java.util.Date

import javafx.beans.property.IntegerProperty
import javafx.beans.property.LongProperty
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleLongProperty
import javafx.beans.property.SimpleStringProperty
import javafx.beans.property.StringProperty

import org.jdom2.Document
import org.jdom2.Element

class RootCallWrapper(val originDatabase: String, val rootCall: RootCall) {

    private val duration: LongProperty = SimpleLongProperty(rootCall.duration)
    private val cpu: LongProperty = SimpleLongProperty(rootCall.cpuTime)
    private val errors: IntegerProperty = SimpleIntegerProperty(rootCall.exceptionsCount)
    /**
     * Counts exceptions raised below the root: when the root itself threw, one of the counted
     * exceptions is its own, so 3 exceptions with a thrown root give 2.
     */
    private val errorsInside: IntegerProperty = SimpleIntegerProperty(if (rootCall.isExceptionThrown) rootCall.exceptionsCount - 1 else rootCall.exceptionsCount)
    private val registeredCalls: IntegerProperty = SimpleIntegerProperty(rootCall.registeredCallsCount)
    private val totalCalls: IntegerProperty = SimpleIntegerProperty(rootCall.totalCallsCount)
    private val timeStamp: LongProperty = SimpleLongProperty(rootCall.timestamp)
    /**
     * Decided once at construction: without the parameter-view permission the preview is masked,
     * and a later permission change does not update it.
     */
    private val paramsPreview: StringProperty = SimpleStringProperty(if (managerService.hasPermission(UserPermission.VIEW_PARAMETERS)) rootCall.paramsPreview else "******")

    /**
     * Resolved on first access only; if the lookup yields no agent, an agent named unknown of
     * unspecified type is used, and agentName, agentIdentifier and agentType all derive from this
     * value.
     */
    val agentId: AgentId by lazy {
        findAgent(rootCall.agentId)?.agent?.id
                ?: AgentId("unknown", AgentId.AgentType.UNSPECIFIED_AGENT)
    }

    val agentName: String get() = agentId.name

    val agentIdentifier: String get() = agentId.identifier

    val thread: String get() = rootCall.thread

    val className: String get() = rootCall.classSymbol.name ?: "unknown"

    val methodName: String get() = rootCall.methodSymbol.name ?: "unknown"

    val methodSignature: String get() = rootCall.methodSymbol.description ?: "unknown"

    /**
     * Both name and descriptor must be known to build a Method; a member literally named unknown
     * also yields unknown here.
     */
    val methodHumanReadable: String get() = if (methodName != "unknown" && methodSignature != "unknown") humanReadableMethod(Method(methodName, methodSignature)) else "unknown"

    val methodHumanReadableShort: String get() = if (methodName != "unknown" && methodSignature != "unknown") humanReadableMethodPreview(Method(methodName, methodSignature)) else "unknown"

    val isExceptionThrown get() = rootCall.isExceptionThrown

    val parameters get() = rootCall.parameters

    val agentType: AgentId.AgentType get() = agentId.type

    /**
     * The root element carries the agent, thread and call counts; the rest of the tree hangs under
     * it, starting from the root call.
     */
    fun convertToXML(): Document {
        val root = Element("stack")
        root.setAttribute("agent", agentName)
        root.setAttribute("thread", thread)
        root.setAttribute("total", rootCall.totalCallsCount.toString())
        root.setAttribute("registered", rootCall.registeredCallsCount.toString())

        convertCallToXML(rootCall, root)

        return Document(root)
    }

    /**
     * Appends c as a call element to callees, then recurses into its invokees, so the nesting
     * depth of the XML equals that of the call tree.
     */
    private fun convertCallToXML(c: Call, callees: Element) {
        val d = Date(c.timestamp)

        val ecall = Element("call")
        ecall.setAttribute("timestamp", preciseFormatDateTime.format(d))
        ecall.setAttribute("duration", c.duration.toString())
        ecall.setAttribute("cpu-time", c.cpuTime.toString())
        callees.addContent(ecall)

        val edetails = Element("details")
        ecall.addContent(edetails)

        val eclass = Element("class")
        eclass.text = c.classSymbol.name
        edetails.addContent(eclass)

        val emethod = Element("method")
        emethod.text = c.methodSymbol.name
        edetails.addContent(emethod)

        val esignature = Element("signature")
        esignature.text = c.methodSymbol.description
        edetails.addContent(esignature)

        val eexception = Element("exception")
        // The exception element is always written; it stays empty when no stack trace is stored.
        c.exceptionStackTrace?.apply { eexception.text = this }
        edetails.addContent(eexception)

        val eparams = Element("parameters")
        edetails.addContent(eparams)

        // control characters in values are replaced with '?'
        for ((k, v) in c.parameters) {
            val ep = Element("param")
            eparams.addContent(ep)

            val ekey = Element("key")
            ekey.text = k
            ep.addContent(ekey)

            val evalue = Element("value")
            // \p{C} also covers format, private-use and unassigned characters, so a value of a,
            // tab, b becomes a?b.
            evalue.text = Regex("""\p{C}""").replace(v, "?")
            ep.addContent(evalue)
        }

        // Added even when there are no invokees, so every call has a callee element, possibly
        // empty.
        val ecallee = Element("callee")
        ecall.addContent(ecallee)

        c.invokees?.apply { forEach { convertCallToXML(it, ecallee) } }
    }

    /**
     * Accessors follow the JavaFX nameProperty convention; the values are snapshots and do not
     * follow later changes to rootCall.
     */
    fun durationProperty(): LongProperty = duration

    fun cpuProperty(): LongProperty = cpu

    fun errorsProperty(): IntegerProperty = errors

    fun errorsInsideProperty(): IntegerProperty = errorsInside

    fun totalCallsProperty(): IntegerProperty = totalCalls

    fun registeredCallsProperty(): IntegerProperty = registeredCalls

    fun paramsPreviewProperty(): StringProperty = paramsPreview

    fun timeStampProperty(): LongProperty = timeStamp

    /**
     * Joins class, method and descriptor with dots, using unknown for missing symbol names.
     */
    override fun toString() = "$className.$methodName.$methodSignature"
}
