/*
 * Immutable sample of one agent's key-value metric: agent id, millisecond timestamp and value, as
 * KVStorage.readData builds them.
 */
package com.gardedor.fdbc.storage;

public class KValue {

	private final long agentId;
	private final long tstamp;
	private final long value;
	
	public KValue(long aid, long t, long v) {
		agentId = aid;
		tstamp = t;
		value = v;
	}
	
	public long getAgentId() {
		return agentId;
	}
	
	public long getTstamp() {
		return tstamp;
	}
	
	public long getValue() {
		return value;
	}
}
