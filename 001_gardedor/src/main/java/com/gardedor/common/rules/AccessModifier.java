/*
 * Lists Java access and member modifiers, each with a display name and a single-bit flag value.
 */
package com.gardedor.common.rules;

public enum AccessModifier {
	PRIVATE("private", 1 << 1), //ACC_PRIVATE = 0x0002

	PUBLIC("public", 1 << 0), //ACC_PUBLIC = 0x0001

	PROTECTED("protected", 1 << 2), //ACC_PROTECTED = 0x0004

	STATIC("static", 1 << 3), //ACC_STATIC = 0x0008

	FINAL("final", 1 << 4), //ACC_FINAL = 0x0010
	
	SYNCHRONIZED("synchronized", 1 << 5),
	
	/**
	 * 1 << 31 is the sign bit, so getAccess returns a negative value for DEFAULT.
	 */
	DEFAULT("default", 1 << 31);

	private final String n;
	private final int access;

	private AccessModifier(String displayName, int value) {
		n = displayName;
		access = value;
	}

	public String getDisplayName() {
		return n;
	}
	
	public int getAccess() {
		return access;
	}
}
