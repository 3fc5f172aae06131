/*
 * Holds a text pattern tagged with a rule kind, an exclusion flag, an enabled flag and, for
 * method-access rules, an access modifier. Static factories build the common kinds, and most of
 * them reject patterns with inner whitespace before the constructor validates and trims the
 * pattern. compareTo gives a fixed order: class-level rules come before method-level ones,
 * exclusions come before inclusions, and inclusions are ranked by kind. encode writes a compact
 * big-endian record, and decode reads it back, handing formatter records to FormattedRule.decode
 * for their extra data.
 */
package com.gardedor.common.rules;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.regex.Pattern;

import org.objectweb.asm.commons.Method;

public class Rule implements Comparable<Rule> {
	
	/**
	 * Upper bound on pattern size: setPattern checks it in characters before trimming, and encode
	 * caps the written pattern bytes at the same number.
	 */
	public static final int PATTERN_LENGTH = 512;

	/**
	 * The byte given to each constant is what encode writes and decode looks up, so renumbering a
	 * constant makes previously encoded records decode as a different kind.
	 */
	public enum TYPE {
		
		CLASS_NAME       ( 0,   "Class Name"),
		CLASS_SUPER      ( 1,   "Super Class"),
		CLASS_ANNOTATION ( 2,   "Class Annotation"),
		CLASS_INTERFACE  ( 3,   "Interface"),
		
		METHOD_NAME      ( 4,   "Method Name"),
		METHOD_ACCESS    ( 5,   "Method Access"),
		METHOD_EXCEPTION ( 6,   "Exception"),
		METHOD_FORMATTER ( 7,   "Formatter"),
		METHOD_ACCESSOR  ( 8,   "Method Access Modifier"),
		
		CLASS_EXCEPTION  ( 9,   "Exception Class");
		
		private final String display;
		private final byte value;
		
		TYPE(int v, String n) { 
			this.display = n; 
			this.value   = (byte)v; 
		}
		
		public String getDisplay() {
			return this.display;
		}
	}
	
	private String pattern;
	private boolean exclusion = false;
	private final TYPE type;
	/**
	 * Opaque attachment for callers; it takes no part in equals, copy or encoding.
	 */
	private Object userObject;
	/**
	 * Encoded and carried over by copy, but ignored by equals and compareTo.
	 */
	private boolean enabled = true;
	/**
	 * Set only for METHOD_ACCESS rules; when present, its access value becomes the rule's flags.
	 */
	private AccessModifier access;
	
	
	/**
	 * The null checks run before setPattern, so a null pattern raises NullPointerException rather
	 * than setPattern's IllegalArgumentException.
	 */
	Rule(String pattern, boolean exclusion, TYPE type) {
		if(type == null) {
			throw new NullPointerException("Type cannot be null.");
		}
		if(pattern == null ) {
			throw new NullPointerException("Pattern cannot be null.");
		}
		
		setPattern(pattern);
		this.exclusion = exclusion;
		this.type = type;
	}
	
	public static FormattedRule createStandardFormattedRule(String className, String methodSignature) {
		return new FormattedRule(className, methodSignature);
	}
	
	public static FormattedRule createStandardFormattedRule(String methodSignature) {
		return new FormattedRule("*", methodSignature);
	}
	
	public static FormattedRule createFormattedRule(String className, String methodSignature, String formatter) {
		return new FormattedRule(className, methodSignature, formatter);
	}
	
	public static FormattedRule createFormattedRule(String methodSignature, String formatter) {
		return new FormattedRule("*", methodSignature, formatter);
	}
	
	public static FormattedRule createFormattedRule(String className, String methodSignature, String formatter, int flags) {
		return new FormattedRule(className, methodSignature, formatter, flags);
	}
	
	/**
	 * The modifier's display name serves as the pattern, and access is set directly rather than
	 * looked up from flags.
	 */
	public static Rule createAccessModifierMethodRule(AccessModifier access) {
		Rule r = new Rule(access.getDisplayName(), false, Rule.TYPE.METHOD_ACCESS);
		r.access = access;
		return r;
	}
	
	public static Rule createIgnoreExceptionRule(String exceptionClass) {
		ensureNoWhiteSpaceInPattern(exceptionClass);
		
		return new Rule(exceptionClass, true, Rule.TYPE.
				CLASS_EXCEPTION);
	}
	
	public static Rule createExcludeAccessorsRule() {
		return new Rule("Exclude Accessors", true, Rule.TYPE.METHOD_ACCESSOR); 
	}
	
	public static Rule createSuperClassRule(String pattern) {
		ensureNoWhiteSpaceInPattern(pattern);

		return new Rule(pattern, false, Rule.TYPE.CLASS_SUPER);
	}
	
	
	public static Rule createInterfaceRule(String pattern) {
		ensureNoWhiteSpaceInPattern(pattern);

		return new Rule(pattern, false, Rule.TYPE.CLASS_INTERFACE);
	}
	
	public static Rule createClassNameRule(String pattern) {
		ensureNoWhiteSpaceInPattern(pattern);
		
		return new Rule(pattern, false, Rule.TYPE.CLASS_NAME); 
	}
	
	public static Rule createClassNameExclusionRule(String pattern) {
		ensureNoWhiteSpaceInPattern(pattern);
		
		return new Rule(pattern, true, Rule.TYPE.CLASS_NAME);
	}
	
	public static Rule createClassAnnotationRule(String pattern) {
		ensureNoWhiteSpaceInPattern(pattern);
		return new Rule(pattern, false, Rule.TYPE.CLASS_ANNOTATION);
	}
	
	public static Rule createMethodNameExclusionRule(String pattern) {
		ensureNoWhiteSpaceInPattern(pattern);
		
		return new Rule(pattern, true, Rule.TYPE.METHOD_NAME);
	}
	
	
	public static Rule createMethodExceptionRule(String pattern) {
		ensureNoWhiteSpaceInPattern(pattern);
		
		return new Rule(pattern, false, Rule.TYPE.METHOD_EXCEPTION);
	}
	
	/**
	 * Used by decode and copy. For METHOD_ACCESS, the flags are mapped back to the first
	 * AccessModifier whose getAccess equals them; if none matches, access stays null and getFlags
	 * later returns 0. Flags passed for any other type are discarded.
	 */
	public Rule(String pattern, boolean exclusion, Rule.TYPE type, int flags) {
		this(pattern, exclusion, type);
		
		if(type == Rule.TYPE.METHOD_ACCESS) {
			for(AccessModifier access_modifier : AccessModifier.values()) {
				if(access_modifier.getAccess() == flags) {
					this.access = access_modifier;
					break;
				}
			}
		}
	}
	
	public final String getPattern() {
		return pattern;
	}

	public final void setPattern(String pattern) {
		if(pattern == null || pattern.trim().isEmpty()) {
			throw new IllegalArgumentException("Pattern cannot be empty.");
		}
		
		// Length is tested before trimming, so leading and trailing spaces count toward the 512
		// limit even though they are not stored.
		if(pattern.length() > PATTERN_LENGTH) {
			throw new IllegalArgumentException("Pattern too long.");
		}
		
		this.pattern = pattern.trim();
	}

	public AccessModifier getAccess() {
		return access;
	}

	public final TYPE getType() {
		return type;
	}

	public boolean isExclusion() {
		return exclusion;
	}

	public void setExclusion(boolean exclusion) {
		this.exclusion = exclusion;
	}
	
	/**
	 * Flags are derived rather than stored: the access value when access is set, 1 for
	 * CLASS_SUPER, otherwise 0. A super-class rule therefore encodes 1, and after decoding it
	 * recomputes the same 1.
	 */
	public int getFlags() {
		int ruleFlags = 0;
		
		if(access != null) {
			ruleFlags = access.getAccess();
		} else if(TYPE.CLASS_SUPER == type) {
			ruleFlags = 1;
		}
		
		return ruleFlags;
	}
	
	public boolean isClassLevel() {
		switch(type) {
			case CLASS_NAME:
			case CLASS_SUPER:
			case CLASS_INTERFACE:
			case CLASS_ANNOTATION:
			case CLASS_EXCEPTION:
				return true;

			default: return false;
		}
	}
	

	public Object getUserObject() {
		return userObject;
	}

	public void setUserObject(Object userObject) {
		this.userObject = userObject;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof Rule)) {
			return false;
		}
		
		if(o == this) {
			return true;
		}
		
		Rule r = (Rule) o;
		// hashCode uses only the pattern, and equal rules must have equal patterns, so equal rules
		// always share a hash.
		if(!getPattern().equals(r.getPattern())) {
			return false;
		}
		
		if(isClassLevel() != r.isClassLevel()) {
			return false;
		}
		
		if(getType() != r.getType()) {
			return false;
		}
		
		if(getFlags() != r.getFlags()) {
			return false;
		}
		
		return exclusion == r.isExclusion();
	}
	
	@Override
	public int hashCode() {
		return getPattern().hashCode();
	}
	
	@Override
	public String toString() {
		return String.format("Rule: [%s] [CLEVEL: %s]", pattern, isClassLevel());
	}
	
	@Override
	public final int compareTo(Rule r) {
		if(isClassLevel() && !r.isClassLevel()) {
			return -1;
		} 
		
		if(r.isClassLevel() && !isClassLevel()) {
			return 1;
		}
		
		if(isClassLevel()) {
			if(isExclusion() && !r.isExclusion()) {
				return -1;
			} else if(r.isExclusion() && !isExclusion()) {
				return 1;
			}
			//both are not exclusion
			else if(!isExclusion() && getType() != r.getType()) {
				switch(getType()) {
				case CLASS_NAME: return -1;
				case CLASS_INTERFACE: {
					if(r.getType() == TYPE.CLASS_NAME) { 
						return 1;
					} 
					return -1;
				}
				
				case CLASS_ANNOTATION: {
					if(r.getType() == TYPE.CLASS_INTERFACE || r.getType() == TYPE.CLASS_NAME) {
						return 1;
					}
					return -1;
				}
        
				default: {
					if(r.getType() == TYPE.CLASS_INTERFACE || r.getType() == TYPE.CLASS_NAME || r.getType() == TYPE.CLASS_ANNOTATION) {
						return 1;
					}
					return -1;
				}
				}
			} else {
				return getPattern().compareTo(r.getPattern());
			}
		}
		//method level
		else {
			if(isExclusion() && !r.isExclusion()) {
				return -1;
			} else if(r.isExclusion() && !isExclusion()) {
				return 1;
			}
			
			// Among method exclusions, METHOD_ACCESSOR sorts after the others; the remaining
			// exclusions are ordered by pattern.
			if(isExclusion()) {
				if(getType() == Rule.TYPE.METHOD_ACCESSOR) {
					return 1;
				} else if(r.getType() == Rule.TYPE.METHOD_ACCESSOR) {
					return -1;
				} else {
					return getPattern().compareTo(r.getPattern());
				}
			} else {
				if(getType() == r.getType()) {
					return getPattern().compareTo(r.getPattern());
				} else {
					// Method inclusions of different kinds rank formatter first, then exception,
					// then the rest by enum declaration order, so METHOD_NAME comes before
					// METHOD_ACCESS.
					switch(getType()) {
						case METHOD_FORMATTER: return -1;
						case METHOD_EXCEPTION: {
							if(r.getType() == Rule.TYPE.METHOD_FORMATTER) {
								return 1;
							} else { 
								return -1;
							}
						}
						
						default: {
							if(r.getType() == Rule.TYPE.METHOD_FORMATTER || r.getType() == Rule.TYPE.METHOD_EXCEPTION) {
								return 1;
							}
							return getType().compareTo(r.getType());
						}
					}
				}
			}
		}
	}
	
	// /////////////////// RULES ENCODING /////////////////
	
	//*** RULE
	//*** TYPE(byte)  EXCLUSION(byte)  ENABLED(byte) FLAGS(int)           PATTERN_LEN(short)         PATTERN_(bytes)
	
	protected ByteBuffer encode(int extraSize, int ruleFlags) { 
		// The buffer is left positioned just after the pattern so that a subclass can append its
		// extraSize bytes. For example, pattern "Foo" with extraSize 0 gives 1+1+1+4+2+3 = 12
		// bytes.
		final int TYPE_SIZE  = 1;
		final int EXCLUSION_SIZE = 1;
		final int ENABLED_SIZE = 1;
		final int FLAGS_SIZE = 4;
		final int PATTERNLEN_SIZE = 2;
		
		// getBytes and decode's new String both use the platform default charset, so a round trip
		// relies on both sides sharing it. Multi-byte characters can push the byte count past 512,
		// and then only the first 512 bytes are written.
		final byte [] bpattern = getPattern().getBytes();
		final int bplen = Math.min(bpattern.length, PATTERN_LENGTH);
		final int size = TYPE_SIZE + EXCLUSION_SIZE + ENABLED_SIZE + FLAGS_SIZE + PATTERNLEN_SIZE + bplen + extraSize;
		
		final ByteBuffer bb = ByteBuffer.allocate(size);
		bb.order(ByteOrder.BIG_ENDIAN);
		
		bb.put(type.value);
		bb.put((byte)(exclusion ? 1 : 0));
		bb.put((byte)(enabled   ? 1 : 0));
		bb.putInt(ruleFlags);
		bb.putShort((short) bplen);
		bb.put(bpattern, 0, bplen);
		
		return bb;
	}
	
	public ByteBuffer encode() {
		final ByteBuffer bb = encode(0, getFlags());
		// Rewound so callers read from the start; the protected overload leaves the position at
		// the end for subclasses.
		bb.rewind();
		
		return bb;
	}
	
	/**
	 * Reads from the buffer's current position and advances past the record, taking the fields in
	 * the same order encode writes them.
	 */
	public static Rule decode(ByteBuffer bb) {
		final int typeValue      = bb.get();
		final boolean exclusion  = bb.get() == 1;
		final boolean enabled    = bb.get() == 1;
		final int flags          = bb.getInt();
		final short patternLen   = bb.getShort();
		final byte [] bpattern   = new byte[patternLen];
		bb.get(bpattern);
		
		final String pattern = new String(bpattern);
		
		// An unknown type byte leaves type null, and the constructor then throws
		// NullPointerException.
		Rule.TYPE type = null;
		for(Rule.TYPE t : Rule.TYPE.values()) {
			if(t.value == typeValue) {
				type = t;
				break;
			}
		}
		
		// Formatter records carry extra data after the pattern, so FormattedRule.decode continues
		// reading from the same buffer.
		Rule r = TYPE.METHOD_FORMATTER == type ? 
				FormattedRule.decode(bb, pattern, flags) : 
					new Rule(pattern, exclusion, type, flags);
		
		r.setEnabled(enabled);
		return r;
	}
	
	public static void checkClassName(String className) {
		if(className == null) {
			throw new NullPointerException("Class name cannot be null.");
		}
		
		if(className.trim().isEmpty()) {
			throw new IllegalArgumentException("Class name cannot be empty.");
		}
		
		// Each dot-separated segment must start with a Java identifier-start character and
		// continue with identifier-part characters; "java.lang.String" passes, while "com.1x"
		// throws IllegalStateException.
		String [] parts = className.trim().split("\\.");
		
		for(final String p : parts) {
			final char [] array = p.toCharArray();
			
			if(!Character.isJavaIdentifierStart(array[0])) {
				throw new IllegalStateException("Invalid class name.");
			}
			
			for(int i = 1; i < array.length; ++i) {
				if(!Character.isJavaIdentifierPart(array[i])) {
					throw new IllegalStateException(String.format("Invalid char in the class name: [%c]", array[i]));
				}
			}
		}
	}
	
	public void checkHumanReadableMethodSignature(String methodSignature) {
		if(methodSignature == null || methodSignature.trim().isEmpty()) {
			throw new IllegalArgumentException("Method signature cannot be empty.");
		}
		
		try {
			// ASM's Method.getMethod parses a source-like declaration such as "void run(int)", and
			// any throwable it raises is rethrown as IllegalStateException.
			Method.getMethod(methodSignature.trim());
		} catch(Throwable tx) {
			throw new IllegalStateException("Invalid method signature: " + methodSignature);
		}
	}
	
	public Rule copy() {
		// Passing getFlags lets the constructor restore access for METHOD_ACCESS rules; userObject
		// is not copied.
		Rule r = new Rule(getPattern(), isExclusion(), getType(), getFlags());
		r.setEnabled(enabled);
		
		return r;
	}
	
	/**
	 * A null pattern returns here so the constructor reports it. The pattern is trimmed first, so
	 * only inner whitespace is rejected: " com.Foo " passes, while "com. Foo" throws.
	 */
	private static void ensureNoWhiteSpaceInPattern(String pattern) {
		if(pattern == null) {
			return;
		}
		
		final Pattern spacesPattern = Pattern.compile("\\s");
		
		if(spacesPattern.matcher(pattern.trim()).find()) {
			throw new IllegalArgumentException("Class name pattern cannot contain white spaces.");
		}
	}
}
