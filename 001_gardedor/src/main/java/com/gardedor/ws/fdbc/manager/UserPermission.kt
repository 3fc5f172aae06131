/*
 * User permissions as single bits of a mask; INVALID has no bit and matches nothing.
 */
package com.gardedor.ws.fdbc.manager

enum class UserPermission (val description:String, val value:Long) {
    CONFIGURE_AGENTS("Configure agents.",1L shl 1),
    VIEW_PARAMETERS("View parameters.",1L shl 2),
    VIEW_ONLINE("View online data.",1L shl 3),
    QUERY_AGENTS("Query agents.",1L shl 4),
    INVALID("Invalid",0L)
}
