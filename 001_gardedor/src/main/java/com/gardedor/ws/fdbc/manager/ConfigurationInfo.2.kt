package com.gardedor.ws.fdbc.manager

import com.gardedor.core.protocol.Protocol
import com.gardedor.ws.misc.validUTF8CharsLen
import java.lang.System.arraycopy

const val LABEL_LENGTH = 31 // Warning: This value must be shorter by at least one char than LABEL_SIZE

private const val LABEL_SIZE = 32

const val AUTHOR_LENGTH = 31 // Warning: This value must be shorter by at least one char than AUTHOR_SIZE

private const val AUTHOR_SIZE = 32

fun encodeConfigurationLabel(label: String): ByteArray {
	val c = validUTF8CharsLen(label, LABEL_LENGTH)
	val nl = if (c < label.length) label.substring(0, c) else label
	val bl = Protocol.encodeString(nl)
	val b = ByteArray(AUTHOR_SIZE)
	arraycopy(bl, 0, b, 0, bl.size)
	return b
}
