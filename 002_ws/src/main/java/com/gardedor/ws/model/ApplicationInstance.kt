/*
 * Models one running application instance keyed by a Long id, printed as uppercase hex. It is
 * built from an AgentId, or from an id alone, in which case the id's hex string becomes the
 * instance name.
 */
package com.gardedor.ws.model

import com.gardedor.api.AgentId
import com.gardedor.ws.extensions.hexString

class ApplicationInstance private constructor(
    val id: Id,
    val applicationName: String,
    val type: AgentId.AgentType,
    val instanceName: String
) {

    data class ConnectionId(val value: Long)  {
        override fun toString(): String {
            return value.hexString().uppercase()
        }
    }

    data class Id(val value: Long)  {
        override fun toString(): String {
            return value.hexString().uppercase()
        }
    }
    /**
     * For example, application "shop" with instance "a1" gives "shop.a1".
     */
    val name get() = "$applicationName.$instanceName"

    constructor (aid: Id, appname: String, atype: AgentId.AgentType) :
            this(aid, appname, atype, aid.value.hexString())

    constructor (aid: AgentId) :
            this(Id(aid.id), aid.applicationName, aid.type, aid.instanceName)


}
