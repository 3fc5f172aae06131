/*
 * Lists the method modifiers a rule can match, each pairing a display name with an int code that
 * Rule stores as its encoded flags.
 */
package com.gardedor.core.protocol.rules;

public enum AccessModifier {

	PRIVATE("private", 2),
	PUBLIC("public", 1),
	PROTECTED("protected", 4),
	STATIC("static", 8),
	FINAL("final", 16),
	SYNCHRONIZED("synchronized", 32),
	/**
	 * The code of this entry is Integer.MIN_VALUE.
	 */
	DEFAULT("default", Integer.MIN_VALUE);
	
	private final String displayName;
	private final int access;
	
	private AccessModifier(String displayName, int access) {
		this.displayName = displayName;
		this.access = access;
	}

	public String getDisplayName() {
		return displayName;
	}

	public int getAccess() {
		return access;
	}
	
}
