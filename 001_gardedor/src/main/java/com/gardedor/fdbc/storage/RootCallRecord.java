/*
 * Views a fixed 96-byte big-endian root call record through the ByteBuffer inherited from
 * CallRecord. Each getter reads a field by seeking to its fixed offset, so results do not depend
 * on earlier reads. isValid checks the mark constant, the duration range, and that exceptions do
 * not exceed calls plus one. A failed check is logged at fine level and returns false.
 */
package com.gardedor.fdbc.storage;

import com.gardedor.fdbc.Commons;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RootCallRecord extends CallRecord {
	
	static final long FS2_RCALL_RECORD_MARK_VAL = 6868922171017549407L;
	/**
	 * 0x60 is 96 bytes; the last named field, the 8-byte mark at 0x44, ends at 0x4C.
	 */
	static final int SIZE = 0x60;
	
	private static final int OFFSET_EXT_OFFSET = 0x30;
	private static final int OFFSET_TOTAL_EXT_SIZE = 0x38;
	private static final int OFFSET_TID = 0x3C;
	private static final int OFFSET_ERRORS_CNT = 0x40;
	
	private static final int OFFSET_CALLS_CNT = 0x42;
	private static final int OFFSET_MARK = 0x44;

	public RootCallRecord() {
		bb = ByteBuffer.allocate(SIZE);
		bb.order(ByteOrder.BIG_ENDIAN);		
	}
	
	public int getCallsCount() {
		bb.position(OFFSET_CALLS_CNT);
		// Masking with 0xFFFF reads the short as unsigned, so stored 0xFFFF gives 65535, not -1.
		return (int)(bb.getShort() & 0xFFFF);
	}

	public int getExceptionsCount() {
		bb.position(OFFSET_ERRORS_CNT);
		return (int)(bb.getShort() & 0xFFFF);
	}
	
	public long getGlobalExtOffset() {
		bb.position(OFFSET_EXT_OFFSET);
		return bb.getLong();
	}
	
	public int getTID() {
		bb.position(OFFSET_TID);
		return bb.getInt();
	}
	
	public long getMark() {
		bb.position(OFFSET_MARK);
		return bb.getLong();
	}
	
	public boolean isValid() {
		bb.rewind();
		
		long mark = getMark();
		if(FS2_RCALL_RECORD_MARK_VAL != mark) {
			Commons.getLog().fine("Invalid RootCall mark.");
			return false;
		}
		int duration = getDuration();
		// getDuration comes from CallRecord; the value must fit in 24 bits, 0 to 16777215.
		if(duration > 0xFFFFFF || duration < 0) {
			Commons.getLog().fine("Invalid RootCall duration.");
			return false;
		}
		// Example: with 3 calls, up to 4 exceptions pass and 5 fails.
		if(getExceptionsCount() > (getCallsCount() + 1)) {
			Commons.getLog().fine(String.format("Invalid RootCall exceptions/calls [%d/%d] count.", getExceptionsCount(), getCallsCount()));
			return false;
		}
		return true;
	}
}
