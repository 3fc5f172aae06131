/*
 * Turns a big-endian binary snapshot of JVM threads into objects: three long counters followed by
 * per-thread records read until the buffer runs out. ThreadData.encode writes one record from a
 * ThreadInfo, and the ThreadData(ByteBuffer) constructor reads it back in the same field order:
 * id, state code, native flag, then four length-prefixed strings. EMPTY is a dump with zero
 * counters and no threads.
 */
package com.gardedor.common;

import java.lang.Thread.State;
import java.lang.management.ThreadInfo;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Thread dump DTO object.
 */
public class ThreadDump {

	public static class ThreadData {

		/**
		 * Maps each Thread.State to a one-byte wire code, and UNKNOWN (code 0) is the fallback for
		 * any code that no constant matches.
		 */
		enum STATE {
			UNKNOWN     (0, null), 
			NEW         (1, State.NEW),
			RUNNABLE    (2, State.RUNNABLE), 
			BLOCKED     (3, State.BLOCKED), 
			WAITING     (4, State.WAITING),
			TIMED_WAITING(5, State.TIMED_WAITING), 
			TERMINATED  (6, State.TERMINATED);
			
			private byte code;
			private State s;
			STATE(int c, State n) {
				code = (byte)c;
				s = n;
			}
			
			@Override
			public String toString() {
				// UNKNOWN has no Thread.State behind it, so its name is given literally.
				return s != null ? s.name() : "UNKNOWN";
			}
			
			public byte getCode() {
				return code;
			}
		}
		
		public String getStateName(){
			return state.toString();
		}
		
		
		private long id;
		private String name;
		private STATE state;
		private boolean isInNative;
		private String lockname;
		private String lockowner;
		private String stackTrace;
		
		public long getId() {
			return id;
		}
		public String getName() {
			return name;
		}
		public STATE getState() {
			return state;
		}
		public boolean isInNative() {
			return isInNative;
		}
		public String getLockname() {
			return lockname;
		}
		public String getLockowner() {
			return lockowner;
		}
		public String getStackTrace() {
			return stackTrace;
		}

		/**
		 * Reads one record from the buffer's current position and leaves the position just past
		 * it, so records can be read back to back.
		 */
		public ThreadData(ByteBuffer bb){
			id = bb.getLong();
			byte stCode = bb.get();
			state = STATE.UNKNOWN;
			// Linear search over the constants, and an unmatched code such as 9 leaves the state
			// as UNKNOWN instead of failing.
			for(STATE s : STATE.values()){
				if(s.code == stCode){
					state = s;
					break;
				}
			}
			// Any byte other than 1 reads as false.
			isInNative = bb.get() == 1;
			name = readString(bb);
			lockname = readString(bb);
			lockowner = readString(bb);
			stackTrace = readString(bb);
		}
		
		/**
		 * A string is a signed 16-bit length followed by that many bytes in the platform default
		 * charset. A zero length decodes as null, so an empty string written by encode comes back
		 * as null.
		 */
		private static String readString(ByteBuffer bb){
			short len = bb.getShort();
			if(len == 0){
				return null;
			}
			byte[] bs = new byte[len];
			bb.get(bs);
			return new String(bs);
		}
		
		public static ByteBuffer encode(ThreadInfo ti){
			// The fixed part is 10 bytes: 8 for the id, 1 for the state code and 1 for the native
			// flag. Each string then adds a 2-byte length plus its bytes, so name "main", no lock,
			// no owner and a 100-byte toString give 10+6+2+2+102 = 122.
			int s = 10;
			byte[] threadName = ti.getThreadName().getBytes();
			s += 2 + threadName.length;
			byte[] lckname = ti.getLockName() != null ? ti.getLockName().getBytes() : null;
			int lckNameLen = lckname != null ? lckname.length : 0;
			s += 2 + lckNameLen;
			byte[] lckowner = ti.getLockOwnerName() != null ? ti.getLockOwnerName().getBytes() : null;
			int lckOwnerLen = lckowner != null ? lckowner.length : 0;
			s += 2 + lckOwnerLen;
			byte[] tiString = ti.toString().getBytes();
			s += 2 + tiString.length;
			
			// Depends on STATE constant names matching Thread.State names exactly.
			STATE st = STATE.valueOf(ti.getThreadState().name());
			
			ByteBuffer bb = ByteBuffer.allocate(s);
			bb.order(ByteOrder.BIG_ENDIAN);
			
			bb.putLong(ti.getThreadId());
			bb.put(st.code);
			bb.put(ti.isInNative() ? (byte)1 : (byte)0);
			bb.putShort((short)threadName.length);
			bb.put(threadName);
			bb.putShort((short)lckNameLen);
			if(lckname != null){
				bb.put(lckname);
			}
			bb.putShort((short)lckOwnerLen);
			if(lckowner != null){
				bb.put(lckowner);
			}
			bb.putShort((short)tiString.length);
			bb.put(tiString);
			
			// Moves the position back to 0 so the caller gets the whole record from its start.
			bb.rewind();
			return bb;
		}
		
	}
	
	
	private final long peakCount;
	private final long daemonThreadCount;
	private final long totalStartedThreadCount;
	private final List<ThreadData> threads = new ArrayList<ThreadDump.ThreadData>();
	
	public static final ThreadDump EMPTY = new ThreadDump();
	
	private ThreadDump(){
		peakCount = 0;
		daemonThreadCount = 0;
		totalStartedThreadCount = 0;
	}
	
	public ThreadDump(ByteBuffer bb){
		peakCount = bb.getLong();
		daemonThreadCount = bb.getLong();
		totalStartedThreadCount = bb.getLong();
		// Each byte after the 24-byte counter header is treated as part of a ThreadData record,
		// and reading stops only when no bytes remain.
		while(bb.hasRemaining()){
			threads.add(new ThreadData(bb));
		}
	}
	
	public long getPeakCount() {
		return peakCount;
	}
	
	public long getDaemonThreadCount() {
		return daemonThreadCount;
	}
	
	public long getTotalStartedThreadCount() {
		return totalStartedThreadCount;
	}

	/**
	 * Returns the internal list itself, not a copy.
	 */
	public List<ThreadData> getThreads() {
		return threads;
	}
	
}
