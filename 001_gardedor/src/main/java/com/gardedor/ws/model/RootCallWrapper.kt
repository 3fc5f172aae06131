/*
 * Wraps a RootCall read from a database so the UI can show it and export it. Class, method and
 * signature text falls back to "unknown" when a symbol has no name. Numeric fields and the
 * parameter preview are copied into JavaFX properties once, at construction, so tables can bind to
 * them. convertToXML builds a "stack" root carrying the agent, thread and call counts.
 * convertCallToXML then walks the invokee tree depth-first, placing each child "call" inside its
 * parent's "callee" element.
 */
package com.gardedor.ws.model

import com.gardedor.api.AgentId
import org.objectweb.asm.commons.Method
import com.gardedor.ws.fdbc.database.Call
import com.gardedor.ws.fdbc.database.RootCall
import com.gardedor.ws.fdbc.manager.UserPermission
import com.gardedor.ws.managerService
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

    /**
     * Resolved on first access only. If findAgent finds nothing, a placeholder AgentId named
     * "unknown" with type UNSPECIFIED_AGENT is used, so agentName, agentIdentifier and agentType
     * never fail.
     */
    val agentId: AgentId by lazy {
        findAgent(rootCall.agentId)?.agentId ?: AgentId("unknown", AgentId.AgentType.UNSPECIFIED_AGENT)
    }
    val agentName: String
        get() = agentId.name
    val agentIdentifier: String
        get() = agentId.identifier
    val thread: String
        get() = rootCall.thread
    val className: String
        get() = rootCall.classSymbol.name ?: "unknown"
    val methodName: String
        get() = rootCall.methodSymbol.name ?: "unknown"
    val methodSignature: String
        get() = rootCall.methodSymbol.description ?: "unknown"
    val methodHumanReadable: String
        get() = if (methodName != "unknown" && methodSignature != "unknown")
            Method(methodName, methodSignature).humanReadableMethod() else "unknown"
    val methodHumanReadableShort: String
        get() = if (methodName != "unknown" && methodSignature != "unknown")
            Method(methodName, methodSignature).humanReadableMethodPreview() else "unknown"
    val isExceptionThrown: Boolean
        get() = rootCall.isExceptionThrown
    val parameters: Map<String, String>
        get() = rootCall.parameters
    val agentType: AgentId.AgentType
        get() = agentId.type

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
     * Appends one "call" element to callees. The element holds timestamp, duration and cpu-time
     * attributes, a "details" child (class, method, signature, exception, parameters) and a
     * "callee" child that receives the invokees through recursion. Recursion depth equals the
     * depth of the call tree.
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
        // The "exception" element is added even when there is no stack trace, so every call has
        // the same shape, with empty text when nothing was thrown.
        if (c.exceptionStackTrace != null) {
            eexception.text = c.exceptionStackTrace
        }
        edetails.addContent(eexception)

        val eparams = Element("parameters")
        edetails.addContent(eparams)
        val parameters = c.parameters
        for ((k, v) in parameters) {
            val ep = Element("param")
            eparams.addContent(ep)

            val ekey = Element("key")
            ekey.text = k
            ep.addContent(ekey)

            val evalue = Element("value")
            evalue.text = v.replace("\\p{C}".toRegex(), "?");
            ep.addContent(evalue)
        }

        // "callee" is always present, and stays empty when invokees is null or has no entries.
        val ecallee = Element("callee")
        ecall.addContent(ecallee)

        val invokees = c.invokees
        if (invokees != null) {
            for (invokee in invokees) {
                convertCallToXML(invokee, ecallee)
            }
        }
    }

    private val duration: LongProperty = SimpleLongProperty(rootCall.duration)
    private val cpu: LongProperty = SimpleLongProperty(rootCall.cpuTime)
    private val errors: IntegerProperty = SimpleIntegerProperty(rootCall.exceptionsCount)
    /**
     * Counts only the exceptions raised inside nested calls. When the root itself threw, its own
     * exception is taken off the total: with exceptionsCount 3 and isExceptionThrown true, this
     * gives 2.
     */
    private val errorsInside: IntegerProperty =
            SimpleIntegerProperty(if (rootCall.isExceptionThrown) rootCall.exceptionsCount-1 else rootCall.exceptionsCount)
    private val registeredCalls: IntegerProperty = SimpleIntegerProperty(rootCall.registeredCallsCount)
    private val totalCalls: IntegerProperty = SimpleIntegerProperty(rootCall.totalCallsCount)
    private val timeStamp: LongProperty = SimpleLongProperty(rootCall.timestamp)
    /**
     * The permission is checked once, when the wrapper is created. Users without VIEW_PARAMETERS
     * see the fixed mask "******" instead of the preview.
     */
    private val paramsPreview: StringProperty = SimpleStringProperty(
        if (managerService.hasPermission(UserPermission.VIEW_PARAMETERS)) rootCall.paramsPreview else "******")


    fun durationProperty(): LongProperty {
        return duration
    }

    fun cpuProperty(): LongProperty {
        return cpu
    }

    fun errorsProperty(): IntegerProperty {
        return errors
    }

    fun errorsInsideProperty(): IntegerProperty {
        return errorsInside
    }

    fun totalCallsProperty(): IntegerProperty {
        return totalCalls
    }

    fun registeredCallsProperty(): IntegerProperty {
        return registeredCalls
    }

    fun paramsPreviewProperty(): StringProperty {
        return paramsPreview
    }

    fun timeStampProperty(): LongProperty {
        return timeStamp
    }

    /**
     * Joins class, method and raw signature with dots, using "unknown" for any part that has no
     * name.
     */
    override fun toString(): String {
        return "$className.$methodName.$methodSignature"
    }

}
