/*
 * Sends agent commands for one connection over a Link: each function encodes the command with its
 * payload, calls service, and throws a plain Exception if the response is an error.
 */
package com.gardedor.ws.server

import com.gardedor.api.AbstractLoggerLevel
import com.gardedor.common.protocol.AgentCommand
import com.gardedor.ws.comm.Link
import com.gardedor.ws.model.ApplicationInstance

fun activateHotMethods(link: Link, connectionId: ApplicationInstance.ConnectionId, enable: Boolean) {
  val acid = if( enable ) AgentCommand.HOTMETHOD_ENABLE else AgentCommand.HOTMETHOD_DISABLE
  // The 8 equals the bytes of the one Long written.
  val request = acid.encode( 8 ).apply {
    putLong( connectionId.value )
  }
  val r = link.service( request, 0 )
  if( r.isResponseError() ) throw Exception( )
}

fun switchAgentLoggerLevel( link: Link, connectionId: ApplicationInstance.ConnectionId, level: AbstractLoggerLevel ) {
  // 12 is the Long id plus the Int level code.
  val request = AgentCommand.LOGGER_UPDATE.encode( 12 ).apply {
    putLong( connectionId.value )
    putInt( level.code )
  }
  val r = link.service( request, 0 )
  if( r.isResponseError() ) throw Exception( )
}
