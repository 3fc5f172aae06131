/*
 * Pairs a protocol message type with its raw byte payload.
 */
package com.gardedor.ws.comm

import com.gardedor.common.protocol.MessageType

import java.nio.ByteBuffer

data class Message(
        val mt: MessageType,
        val data: ByteBuffer)
