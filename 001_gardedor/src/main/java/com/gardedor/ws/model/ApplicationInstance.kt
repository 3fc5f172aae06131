/*
 * Describes one agent instance by type, numeric id, application name and instance name, built
 * either from an AgentId or from an id, application name and type; getName joins the two names
 * with a dot.
 */
package com.gardedor.ws.model

import com.gardedor.api.AgentId
import com.gardedor.api.AgentId.AgentType
import com.gardedor.ws.extensions.hexString
import java.util.Locale

class ApplicationInstance {
    data class Id(val value: Long) {
        override fun toString(): String = value.hexString().toUpperCase(Locale.ROOT)
    }

    data class ConnectionId(val value: Long) {
        override fun toString(): String = value.hexString().toUpperCase(Locale.ROOT)
    }


    val type: AgentType
    val id: Id
    val applicationName: String
    val instanceName: String

    constructor(aid: AgentId) {
        type = aid.type
        id = Id(aid.id)
        applicationName = aid.applicationName
        instanceName = aid.instanceName
    }

    constructor(aid: Id, appName: String, atype: AgentType) {
        type = atype
        id = aid
        applicationName = appName
        // Here the instance name is the id's hexString, not uppercased as Id.toString does.
        instanceName = aid.value.hexString()
    }

    fun getName(): String = "$applicationName.$instanceName"
}
