/*
 * Describes one filter as a trimmed pattern, a TYPE, an exclusion flag, an enabled flag and, for
 * method-access rules, an AccessModifier, and serialises it to the big-endian byte layout
 * described below. encode writes the shared header and pattern, and subclasses append their own
 * bytes before rewinding. decode reads the same layout and hands METHOD_FORMATTER records to
 * FormattedRule.decode; every other record is rebuilt through the flags constructor. compareTo
 * puts class-level rules first and exclusions ahead of inclusions. equals compares pattern, level,
 * type, flags and exclusion.
 */
package com.gardedor.core.protocol.rules;

import org.objectweb.asm.commons.Method;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The Format is: [Type] [Exclusion] [Enabled] [Flags] [Size] [Pattern]<br/>
 * <pre>
 * [Type] 1 Byte
 * [Exclusion] 1 Byte
 * [Enabled] 1 Byte
 * [Flags] 4 Byte
 * [Size] 2 Byte
 * [Pattern] Variable Size but no more than 512 Bytes (i.e. String)
 * </pre>
 * 
 * All integers encoding is big endian (network standard)
 *
 */
public class Rule implements Comparable<Rule> {
	
	/**
	 * setPattern applies this limit to characters, while encode clamps the pattern to this many
	 * bytes.
	 */
	public static final int PATTERN_LENGTH = 512;
	
	private String pattern;
	private boolean exclusion = false;
	private final Rule.TYPE type;
	private Object userObject;
	private boolean enabled = true;

	/**
	 * Set by createAccessModifierMethodRule, or by the flags constructor when the type is
	 * METHOD_ACCESS; otherwise null.
	 */
	private AccessModifier access;
	
	public Rule(String pattern, boolean exclusion, TYPE type) {
		if(type==null) {
			throw new IllegalArgumentException("Rule must have a type.");
		}
		setPattern(pattern);
		this.exclusion = exclusion;
		this.type = type;
	}
	
	public static Rule createAccessModifierMethodRule(AccessModifier modifier) {
		Rule r = new Rule(modifier.getDisplayName(), false, TYPE.METHOD_ACCESS);
		r.access = modifier;
		return r;
	}
	
	public static Rule createIgnoreExceptionRule(String pattern) {
		return new Rule(pattern, true, TYPE.CLASS_EXCEPTION);
	}
	
	public static Rule createExcludeAccessorsRule() {
		return new Rule("Exclude Accessors", true, TYPE.METHOD_ACCESSOR);
	}
	
	public static Rule createSuperClassRule(String pattern) {
		// The flag value 1 matches what getFlags reports for CLASS_SUPER rules, so equality holds
		// after an encode/decode round trip.
		return new Rule(pattern, false, TYPE.CLASS_SUPER, 1);
	}
	
	/**
	 * Restores the modifier from the encoded flags by searching for an equal code; for example,
	 * flags 8 selects STATIC. If nothing matches, or the type is not METHOD_ACCESS, access stays
	 * null.
	 */
	public Rule(String pattern, boolean exclusion, TYPE type, int flags) {
		this(pattern, exclusion, type);
		if(type == TYPE.METHOD_ACCESS) {
			for (AccessModifier modifier : AccessModifier.values()) {
				if(modifier.getAccess() == flags) {
					access = modifier;
					break;
				}
			}
		}
	}
	
	public final String getPattern() {
		return pattern;
	}
	
	public final void setPattern(String pattern) {
		// The length check runs on the untrimmed input, so surrounding spaces count towards the
		// 512 limit.
		if(pattern == null || pattern.trim().isEmpty()) {
			throw new IllegalArgumentException("Cannot set empty pattern.");
		}else if(pattern.length() > PATTERN_LENGTH) {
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
	 * The access code takes precedence, then 1 for super-class rules, then 0 for everything else;
	 * FormattedRule overrides this with its own bits.
	 */
	public int getFlags() {
		int ruleFlags = 0;
		if(access!=null) {
			ruleFlags = access.getAccess();
		}else if(Rule.TYPE.CLASS_SUPER == type) {
			ruleFlags = 1;
		}
		return ruleFlags;
	}

	/**
	 * Class level rules are the ones that apply to classes like name match
	 * or super class match.
	 * @return true if this is a class match TYPE rule
	 */
	public boolean isClassLevel() {
		switch(type) {
		case CLASS_NAME:
		case CLASS_SUPER:
		case CLASS_INTERFACE:
		case CLASS_ANNOTATION:
		case CLASS_EXCEPTION:
			return true;
		default	:
			return false;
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
		// The instanceof test also rejects null before any field is read.
		if(! (o instanceof Rule)) {
			return false;
		}
		
		if(o==this) {
			return true;
		}
		
		Rule r = (Rule)o;
		
		if(!getPattern().equals(r.getPattern())) {
			return false;
		}
		
		if(isClassLevel()!=r.isClassLevel()) {
			return false;
		}
		
		if(getType()!=r.getType()) {
			return false;
		}
		
		if(getFlags()!=r.getFlags()) {
			return false;
		}
		
		return exclusion==r.isExclusion();
	}
	
	@Override
	public int hashCode() {
		// Only the pattern is hashed, which stays consistent with equals because equal rules
		// always share a pattern.
		return getPattern().hashCode();
	}
	
	@Override
	public String toString() {
		return String.format("Rule: [%s] [CLEVEL: %s]", pattern, isClassLevel());
	}
	
	@Override
	public final int compareTo(Rule r) {

		// Class-level rules sort before method-level ones; for example, a CLASS_NAME rule compared
		// with a METHOD_NAME rule returns -1.
		if (isClassLevel() && !r.isClassLevel()) {
			return -1;
		} else if (r.isClassLevel() && !isClassLevel()) {
			return 1;
		} else if (isClassLevel()) {

			if (isExclusion() && !r.isExclusion()) {
				return -1;
			} else if (r.isExclusion() && !isExclusion()) {
				return 1;
			} else if (isExclusion() || getType() == r.getType()) {
				return getPattern().compareTo(r.getPattern());
			} else {
				// When types differ, class rules are ordered CLASS_NAME, CLASS_INTERFACE,
				// CLASS_ANNOTATION, then the rest; for example, CLASS_INTERFACE against CLASS_NAME
				// returns 1.
				switch (getType()) {
				case CLASS_NAME:
					return -1;
				case CLASS_INTERFACE:
					return r.getType() == TYPE.CLASS_NAME ? 1 : -1;
				case CLASS_ANNOTATION:
					return ((r.getType() == TYPE.CLASS_INTERFACE) || (r.getType() == TYPE.CLASS_NAME)) ? 1
							: -1;
				default:
					return ((r.getType() == TYPE.CLASS_INTERFACE) || (r.getType() == TYPE.CLASS_NAME) || (r
							.getType() == TYPE.CLASS_ANNOTATION)) ? 1 : -1;
				}
			}

		} else {

			if (isExclusion() && !r.isExclusion()) {
				return -1;
			} else if (r.isExclusion() && !isExclusion()) {
				return 1;
			} else if (isExclusion()) {
				// Among method exclusions, a METHOD_ACCESSOR rule sorts after the others.
				if (getType() == TYPE.METHOD_ACCESSOR) {
					return 1;
				} else if (r.getType() == TYPE.METHOD_ACCESSOR) {
					return -1;
				}
				return getPattern().compareTo(r.getPattern());
			} else if (getType() == r.getType()) {
				return getPattern().compareTo(r.getPattern());
			}

			// Method inclusions of different types are ordered METHOD_FORMATTER, then
			// METHOD_EXCEPTION, then the remaining types in enum declaration order.
			switch (getType()) {
			case METHOD_FORMATTER:
				return -1;
			case METHOD_EXCEPTION:
				return r.getType() == TYPE.METHOD_FORMATTER ? 1 : -1;
			default:
				return (r.getType() == TYPE.METHOD_FORMATTER || r.getType() == TYPE.METHOD_EXCEPTION) ? 1
						: getType().compareTo(r.getType());
			}
		}
		
	}
	
	/**
	 * Encodes the common part of this {@link Rule}, leaving room for
	 * extraSize further bytes written by subclasses.
	 * @return the buffer positioned after the encoded pattern
	 */
	protected ByteBuffer encode(int extraSize, int flags) {
		final int TYPE_SIZE = Byte.SIZE/8;
		final int EXCLUSION_SIZE = Byte.SIZE/8;
		final int ENABLED_SIZE = Byte.SIZE/8;
		final int FLAGS_SIZE = Integer.SIZE/8;
		final int PATTERNLEN_SIZE = Short.SIZE/8;
	
		// getBytes uses the platform default charset, and decode rebuilds the string with the same
		// default.
		byte[] bpattern = getPattern().getBytes();
		int bplen = Math.min(bpattern.length, Rule.PATTERN_LENGTH);
		
		// For a three-byte pattern with no extra bytes, the size is 1+1+2+1+4+3 = 12.
		int size = TYPE_SIZE + EXCLUSION_SIZE + PATTERNLEN_SIZE 
				+ ENABLED_SIZE + FLAGS_SIZE + bplen + extraSize;
		
		ByteBuffer bb = ByteBuffer.allocate(size);
		bb.order(ByteOrder.BIG_ENDIAN);
		
		bb.put(type.value);
		bb.put((byte)(exclusion?1:0));
		bb.put((byte)(enabled?1:0));
		bb.putInt(flags);
		bb.putShort((short)bplen);
		// The buffer is left positioned after the pattern, so a subclass can write its extra bytes
		// before rewinding.
		bb.put(bpattern, 0, bplen);
		
		return bb;
	}
	
	public ByteBuffer encode() {
		ByteBuffer bb = encode(0,getFlags());
		// The rewind lets the caller read the record from its first byte.
		bb.rewind();
		return bb;
	}

	public static Rule decode(ByteBuffer bb) {
		// Fields are read in exactly the order encode writes them; the buffer must be positioned
		// at a record start.
		int typeValue = bb.get();
		boolean exclusion = (bb.get() == 1);
		boolean enabled = (bb.get() == 1);
		int flags = bb.getInt();
		
		short patternLen = bb.getShort();
		byte[] bpattern = new byte[patternLen];
		bb.get(bpattern);
		
		String pattern = new String(bpattern);
		
		// An unknown type byte leaves the type null, and the Rule constructor then throws
		// IllegalArgumentException.
		TYPE type = null;
		for (TYPE t : TYPE.values()) {
			if(t.value==typeValue) {
				type = t;
				break;
			}
		}
		
		Rule r = (TYPE.METHOD_FORMATTER == type) ? FormattedRule.decode(bb, pattern, flags) : new Rule(pattern, exclusion, type, flags);
		r.setEnabled(enabled);
	
		return r;
	}

	public static void checkClassName(String cls) {
		if(cls==null || cls.trim().isEmpty()) {
			throw new IllegalArgumentException("Class name cannot be empty.");
		}else {
			// Each dot-separated segment must be a Java identifier; an empty middle segment, as in
			// "a..b", fails the start-character check.
			String[] parts = cls.trim().split("\\.");
			for (String p : parts) {
				char[] array = p.toCharArray();
				if(array.length == 0 || !Character.isJavaIdentifierStart(array[0])) {
					throw new IllegalStateException("Invalid class name.");
				}
				for (int i = 1; i < array.length; i++) {
					if(!Character.isJavaIdentifierPart(array[i])) {
						throw new IllegalStateException(String.format("Invalid char in the class name: [%c]", array[i]));
					}
				}
			}
		}
	}
	
	public void checkHumanReadableMethodSignature(String signature) {
		if(signature==null || signature.trim().isEmpty()) {
			throw new IllegalArgumentException("Method signature cannot be empty.");
		}else {
			try {
				// Method.getMethod parses the source-like form, such as "void run(int)". Any
				// failure is rethrown as IllegalStateException.
				Method.getMethod(signature.trim()); // Method will check the signature
			}catch (Throwable tx) {
				throw new IllegalStateException("Invalid method signature: "+signature);
			}
		}
	}

	public Rule copy() {
		// Going through the flags constructor restores the access modifier from getFlags. The user
		// object is not carried over.
		Rule r = new Rule(getPattern(), isExclusion(), getType(), getFlags());
		r.setEnabled(enabled);
		return r;
	}

    
	public enum TYPE {
		
		CLASS_NAME((byte)0, "Class Name"), 
		CLASS_SUPER((byte)1, "Super Class"), 
		CLASS_ANNOTATION((byte)2, "Class Annotation"), 
		CLASS_INTERFACE((byte)3, "Interface"), 
		METHOD_NAME((byte)4, "Method Name"), 
        METHOD_ACCESS((byte)5, "Method Access"),
		METHOD_EXCEPTION((byte)6, "Exception"),
        METHOD_FORMATTER((byte)7, "Formatter"),
        METHOD_ACCESSOR((byte)8, "Method Access Modifier"),
        CLASS_EXCEPTION((byte)9, "Exception Class");
        
        private String display;
        /**
         * This byte is written to and matched against the first field of the encoded record.
         */
        private byte value;
		
        private TYPE(int value, String display) {
			this.display = display;
			this.value = (byte)value;
		}

		public String getDisplay() {
			return display;
		}
    }
	
}
