/*
 * Last step of the inbound path: each Message produced by FrameDecoder is routed by its type to
 * the matching handle function, and types with no handler are only logged. Passing true to the
 * base class lets Netty release reference-counted messages after channelRead0 returns.
 */
package com.gardedor.ws.comm

import com.gardedor.common.protocol.MessageType.HELLO
import com.gardedor.common.protocol.MessageType.PUSH_AGENT_HEARTBEAT
import com.gardedor.common.protocol.MessageType.PUSH_AGENT_OFFLINE
import com.gardedor.common.protocol.MessageType.PUSH_ONLINE_DATA
import com.gardedor.common.protocol.MessageType.QUERY_RESPONSE
import com.gardedor.ws.service.finer
import com.gardedor.ws.service.severe
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler

class InboundHandler() : SimpleChannelInboundHandler<Message>(true) {

    override fun channelRead0(ctx: ChannelHandlerContext?, msg: Message?) {
        finer("Processing inbound messages...")
        if (msg != null) {
            when (msg.mt) {
                QUERY_RESPONSE -> handleQueryResponse(msg.data)
                PUSH_AGENT_HEARTBEAT -> handleAgentHeartBeat(msg.data)
                PUSH_ONLINE_DATA -> handleOnlineData(msg.data)
                PUSH_AGENT_OFFLINE -> { handleAgentOffline(msg.data) }
                HELLO -> handleAuthenticationResponse(msg.data)
                else -> severe("Unsupported message type: ${msg.mt}")
            }
        }
    }

    /**
     * Errors are logged and then passed on to the next handler in the pipeline rather than
     * swallowed.
     */
    override fun exceptionCaught(ctx: ChannelHandlerContext?, cause: Throwable?) {
        severe(throwable = cause)
        ctx?.fireExceptionCaught(cause)
    }
}
