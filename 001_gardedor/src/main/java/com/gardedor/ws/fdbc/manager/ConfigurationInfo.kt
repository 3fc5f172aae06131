/*
 * Describes one stored configuration (id, creation time, author, label, version and status) and
 * converts it to and from a fixed big-endian record. The record holds two 8-byte id halves, 8-byte
 * creation millis, 32-byte author and label fields, a 2-byte version and a 1-byte status. encode
 * writes the record, and the ByteBuffer constructor reads it back, trimming zero padding from the
 * text fields. encodeConfigurationLabel builds a padded label field on its own.
 */
package com.gardedor.ws.fdbc.manager

import com.gardedor.core.protocol.Protocol
import com.gardedor.ws.misc.dateTime
import com.gardedor.ws.misc.toMillis
import com.gardedor.ws.misc.trimZeros

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDateTime
import java.util.UUID
import com.gardedor.ws.misc.validUTF8CharsLen
import java.lang.System.arraycopy

class ConfigurationInfo {
    /**
     * 8+8+8+32+32+2+1 = 91 bytes.
     */
    private val encodedSize = 8 + 8 + 8 + 32 + 32 + 2 + 1;
    var label: String;
    val author: String;
    val createdAt: LocalDateTime;
    val version: Short;
    val id: UUID;
    private var active = false;
    private var inEdit = false;

    fun encode(): ByteBuffer {
        val buffer = ByteBuffer.allocate(encodedSize);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putLong(id.leastSignificantBits);
        buffer.putLong(id.mostSignificantBits);
        buffer.putLong(toMillis(createdAt));
        // Each text field owns 32 bytes: put writes the encoded string, then position jumps to the
        // field's end, leaving the rest zero from allocation.
        var posa = buffer.position() + 32;
        val ba = Protocol.encodeString(author);
        buffer.put(ba);
        buffer.position(posa);
        val bl = Protocol.encodeString(label);
        val posl = buffer.position() + 32;
        buffer.put(bl);
        buffer.position(posl);
        buffer.putShort(version);
        // The status byte is written as 0, so a record from encode decodes with neither active nor
        // inEdit set.
        buffer.put(0);
        buffer.rewind();
        return buffer;
    }

    constructor(uuid: UUID = UUID.randomUUID(), label: String, author: String) {
        require(!label.isBlank());
        val bytes = label.toByteArray(Charsets.UTF_8);
        // The label must encode to at most 31 UTF-8 bytes, so it fits the 32-byte field with at
        // least one zero byte after it.
        require(bytes.size < 32);
        this.label = label;
        this.id = uuid;
        val time = LocalDateTime.now();
        this.createdAt = time;
        this.version = 0;
        this.author = author;
    }

    constructor(bb: ByteBuffer) {
        val lb = bb.getLong();
        val mb = bb.getLong();
        this.id = UUID(mb, lb);
        this.createdAt = dateTime(bb.getLong());
        var a = ByteArray(32);
        bb.get(a);
        var s = Protocol.decodeString(a);
        this.author = trimZeros(s);
        var l = ByteArray(32);
        bb.get(l);
        s = Protocol.decodeString(l);
        this.label = trimZeros(s);
        this.version = bb.getShort();
        val st = bb.get();
        // The status byte is a bit set: 0x03 makes both active and inEdit true, and 0x02 makes
        // only active true.
        this.active = (Configuration.PUBLISHED.toInt() and st.toInt()) != 0;
        this.inEdit = (Configuration.UNPUBLISHED.toInt() and st.toInt()) != 0;
    }

    fun hasActive(): Boolean {
        return this.active;
    }

    fun hasInEdit(): Boolean {
        return this.inEdit;
    }
}

const val LABEL_LENGTH = 31 // Warning: This value must be shorter by at least one char than LABEL_SIZE

private const val LABEL_SIZE = 32

const val AUTHOR_LENGTH = 31 // Warning: This value must be shorter by at least one char than AUTHOR_SIZE

private const val AUTHOR_SIZE = 32

fun encodeConfigurationLabel(label: String): ByteArray {
	// The label is cut to the character count that validUTF8CharsLen returns for the LABEL_LENGTH
	// limit, then encoded.
	val c = validUTF8CharsLen(label, LABEL_LENGTH)
	val nl = if (c < label.length) label.substring(0, c) else label
	val bl = Protocol.encodeString(nl)
	val b = ByteArray(AUTHOR_SIZE)
	// The encoded label is copied into a zero-filled 32-byte array, so any unused bytes remain
	// zero padding.
	arraycopy(bl, 0, b, 0, bl.size)
	return b
}
