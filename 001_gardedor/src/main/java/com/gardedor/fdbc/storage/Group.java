/*
 * Pairs a group name with its 64-bit Murmur3 hash, which is computed once in the constructor. It
 * also holds a numeric id that setGroupId assigns later and that reads 0 until then.
 */
package com.gardedor.fdbc.storage;

import com.gardedor.common.contrib.Murmur3;

public class Group {

	public static final int GROUP_MAX = 30;
	public static final long FS2_DEFAULT_AGGREGATION_WIDTH_MILLIS = 30;
	

	private final String groupName;
	private final long hash;
	private int groupId;
	
	public Group(String name) {
		groupName = name;
		hash = hash(name);
	}
	
	/**
	 * Gets the bytes with the platform default charset; a null s throws.
	 */
	public static long hash(String s) {
		return Murmur3.hash64(s.getBytes());		
	}
	
	public long getHash() {
		return hash;
	}
	
	public String getGroupName() {
		return groupName;
	}
	
	/**
	 * @return the groupId
	 */
	public int getGroupId() {
		return groupId;
	}

	/**
	 * @param id the groupId to set
	 */
	public void setGroupId(int id) {
		groupId = id;
	}
}
