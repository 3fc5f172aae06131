/*
 * Dispatches each decoded Message to a top-level handler chosen by its type and passes it only the
 * message body. Types without a branch are logged and dropped, and the channel stays open. Passing
 * true asks Netty to release the message after channelRead0 returns. Exceptions are logged and
 * then passed on to the next handler in the pipeline.
 */
package com.gardedor.ws.comm

import com.gardedor.common.protocol.MessageType
import com.gardedor.ws.service.finer
import com.gardedor.ws.service.severe
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler

class InboundHandler : SimpleChannelInboundHandler<Message>(true) {
    override fun channelRead0(ctx: ChannelHandlerContext?, msg: Message?) {
        finer("Processing inbound messages...")
        msg?.let {
            when (it.mt) {
                MessageType.QUERY_RESPONSE -> handleQueryResponse(it.data)
                MessageType.PUSH_AGENT_HEARTBEAT -> handleAgentHeartBeat(it.data)
                MessageType.PUSH_ONLINE_DATA -> handleOnlineData(it.data)
                MessageType.PUSH_AGENT_OFFLINE -> handleAgentOffline(it.data)
                MessageType.HELLO -> handleAuthenticationResponse(it.data)
                else -> severe("Unsupported message type: ${it.mt}")
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun exceptionCaught(ctx: ChannelHandlerContext?, cause: Throwable?) {
        severe(cause = cause)
        ctx?.fireExceptionCaught(cause)
    }
}
