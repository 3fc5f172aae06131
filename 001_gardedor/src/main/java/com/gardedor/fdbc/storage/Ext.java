package com.gardedor.fdbc.storage;

import com.gardedor.fdbc.Commons;
import com.gardedor.fdbc.ExtId;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Call extension records of the calls extension files.
 * A record ({@link ExtId#getSize()} bytes at {@link ExtId#getBoff()}):
 * [VERSION 16b] [SCHEMA BYTES COUNT 16b] [SCHEME BASED SIZE 16b] [SCHEME BASED DATA] [SCHEMA]
 * The scheme based data is a sequence of fields, each [LEN 16b] [UTF-8 bytes]; the schema holds one
 * byte per field, in the same order: EXT_EXCEPTION or EXT_PARAMETERS. An exception stack trace comes
 * before the parameters.
 */
public final class Ext {

	public static final byte EXT_EXCEPTION = 1;
	public static final byte EXT_PARAMETERS = 2;
	public static final int HEADER_SIZE = 6;

	private Ext() {
	}

	public static ByteBuffer readExtension(long offset, ExtId extId, RandomAccessFile extFile) {
		if (extId == null || extFile == null || extId.getSize() < HEADER_SIZE) {
			return null;
		}
		try {
			ByteBuffer bb = ByteBuffer.allocate(extId.getSize());
			bb.order(ByteOrder.BIG_ENDIAN);
			extFile.seek(offset + extId.getBoff());
			extFile.readFully(bb.array());
			return bb;
		} catch (Exception ex) {
			Commons.error(ex);
			return null;
		}
	}

	public static ByteBuffer readExtension(String dataPath, long agentId, ExtId extId) {
		try (RandomAccessFile raf = new RandomAccessFile(CallsStorage.getCallsExtFile(dataPath, agentId, extId), "r")) {
			return readExtension(0, extId, raf);
		} catch (Exception ex) {
			Commons.error(ex);
			return null;
		}
	}

	public static void extensionsRead(ByteBuffer ext, AtomicReference<String> params, AtomicReference<String> exception) {
		params.set(null);
		exception.set(null);
		if (ext == null) {
			return;
		}
		ext.rewind();
		ext.getShort(); // version
		int schemaSize = ext.getShort() & 0xFFFF;
		int dataSize = ext.getShort() & 0xFFFF;
		if (ext.remaining() < dataSize + schemaSize) {
			Commons.getLog().warning("Extension record corrupted.");
			return;
		}
		byte[] schema = new byte[schemaSize];
		ext.position(HEADER_SIZE + dataSize);
		ext.get(schema);
		ext.position(HEADER_SIZE);
		for (byte field : schema) {
			int len = ext.getShort() & 0xFFFF;
			byte[] b = new byte[len];
			ext.get(b);
			String value = new String(b, StandardCharsets.UTF_8);
			if (EXT_EXCEPTION == field) {
				exception.set(value);
			} else if (EXT_PARAMETERS == field) {
				params.set(value);
			}
		}
	}
}
