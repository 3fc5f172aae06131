/*
 * Wraps one fixed 48-byte big-endian call record: callers fill the backing array returned by
 * getBB, and each getter moves the buffer to its field's absolute offset and decodes it there. The
 * ExtId is decoded once and cached until reset, so a reused record must be reset before it is
 * refilled or it returns the old ExtId.
 */
package com.gardedor.fdbc.storage;

import com.gardedor.fdbc.ExtId;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class CallRecord {

	/**
	 * Layout: 8-byte timestamp at 0, ExtId from 8 up to the CID at 20, then 4-byte ints for CID,
	 * MID, EID, call order, CPU time and duration, a 2-byte stack depth at 44 and 2-byte flags at
	 * 46.
	 */
	private static final int OFFSET_TSTAMP = 0;
	private static final int OFFSET_EXTID_OFFSET = 8;
	private static final int OFFSET_CID = 20;
	private static final int OFFSET_MID = 24;
	private static final int OFFSET_EID = 28;
	private static final int OFFSET_CALL_ORDER = 32;
	private static final int OFFSET_CPU_TIME = 36;
	private static final int OFFSET_DURATION = 40;
	private static final int OFFSET_STACK_DEPTH = 44;
	private static final int OFFSET_FLAGS = 46;

	public static final int SIZE = 48;

	protected ByteBuffer bb = ByteBuffer.allocate(SIZE);
	private ExtId extId;

	public CallRecord() {
		bb.order(ByteOrder.BIG_ENDIAN);
	}

	public void reset() {
		extId = null;
	}

	public ByteBuffer getBB() {
		bb.rewind();
		return bb;
	}

	public ExtId getExtId() {

		if (extId != null)
			return extId;

		bb.position(OFFSET_EXTID_OFFSET);
		extId = new ExtId(bb);
		return extId;
	}

	public int getDuration() {
		bb.position(OFFSET_DURATION);
		return bb.getInt();
	}

	public int getCallOrder() {
		bb.position(OFFSET_CALL_ORDER);
		return bb.getInt();
	}

	public int getStackDepth() {
		bb.position(OFFSET_STACK_DEPTH);
		return bb.getShort() & 0xFFFF;
	}

	public long getTimestamp() {
		bb.position(OFFSET_TSTAMP);
		return bb.getLong();
	}

	public long getCID() {
		bb.position(OFFSET_CID);
		// Masking reads the int as unsigned, so bytes FF FF FF FF give 4294967295 instead of -1.
		return bb.getInt() & 0xFFFFFFFFL;
	}

	public long getCPUTime() {
		bb.position(OFFSET_CPU_TIME);
		return bb.getInt();
	}

	public long getMID() {
		bb.position(OFFSET_MID);
		return bb.getInt() & 0xFFFFFFFFL;
	}

	public long getEID() {
		bb.position(OFFSET_EID);
		return bb.getInt() & 0xFFFFFFFFL;
	}

	public boolean hasParameters() {

		bb.position(OFFSET_FLAGS);

		return (0 != (bb.getShort() & 0x2));
	}

	public boolean hasExtensions() {

		bb.position(OFFSET_FLAGS);

		// Mask 0xA tests the bits of value 2 and 8, so any record that reports parameters also
		// reports extensions.
		return 0 != (bb.getShort() & 0xA);
	}

	public boolean hasException() {

		bb.position(OFFSET_FLAGS);

		// Tests the bits of value 8 and 16; value 8 is shared with hasExtensions.
		return 0 != (bb.getShort() & 0x18);
	}

	public short getFlags() {
		bb.position(OFFSET_FLAGS);

		return bb.getShort();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append(" TSTAMP " + new Date(getTimestamp()));
		sb.append(" CID " + Long.toHexString(getCID()));

		return sb.toString();
	}
}
