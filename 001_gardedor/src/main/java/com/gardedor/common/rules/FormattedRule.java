/*
 * Defines a method-level rule that pairs a class name and a method signature with a formatter name
 * and three option flags. The pattern it keeps in Rule is the class name, a NUL separator, then
 * the signature, and it is rebuilt whenever either part changes. Constructors validate the
 * arguments, store the flags, and then check the signature with ASM. encode and decode carry the
 * formatter and flags through Rule's byte form.
 */
package com.gardedor.common.rules;

import java.nio.ByteBuffer;

import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

public class FormattedRule extends Rule {
	public static final byte FLAG_INSTRUMENT_ON_EXIT = 1 << 0;
	public static final byte FLAG_IGNORE_THRESHOLD = 1 << 1;
	public static final byte FLAG_IGNORE_EXCEPTION = 1 << 2;
	
	/**
	 * Value 7; constructors reject any other bit.
	 */
	private static final byte FLAG_ALL = FLAG_INSTRUMENT_ON_EXIT | FLAG_IGNORE_THRESHOLD | FLAG_IGNORE_EXCEPTION;
	
	public static final String SEPARATOR = "\0";
	
	public static final String ANY_CLASS = "*";
	
	public static final String STANDARD = "standard";

	private String formatter = STANDARD;
	
	private String className;
	
	private String methodSignaturePattern;

	private boolean ignoreThreshold = false;

	private boolean instrumentOnExit = false;

	private boolean discardException = false;

	FormattedRule(final String className, final String methodSignature, final String formatter) {
		this(className, methodSignature, formatter, 0);
	}
	
	FormattedRule(final String className, final String methodSignature, final String formatter, final int flags) {
		super(className + SEPARATOR + methodSignature, false, TYPE.METHOD_FORMATTER);
		if (methodSignature == null) {
			throw new NullPointerException("Method signature cannot be null.");
		}
		
		if (methodSignature.trim().isEmpty()) {
			throw new IllegalArgumentException("Method signature cannot be empty.");
		}
		
		if (formatter == null) {
			throw new NullPointerException("Formatter cannot be null.");
		}
		
		setFormatter(formatter);
		
		// Assigned before setClassName, because setClassName builds the pattern from it.
		this.methodSignaturePattern = methodSignature;
		setClassName(className);
		
		if ((flags & ~FLAG_ALL) != 0) {
			throw new IllegalArgumentException("Incorrect flags specified.");
		}
		
		// The flags are stored before isRuleValid runs, because it reads instrumentOnExit.
		setIgnoreThreshold((flags & FLAG_IGNORE_THRESHOLD) != 0);
		setIgnoreException((flags & FLAG_IGNORE_EXCEPTION) != 0);
		setInstrumentOnExit((flags & FLAG_INSTRUMENT_ON_EXIT) != 0);
		
		if (!isRuleValid()) {
			throw new IllegalStateException("Invalid rule.");
		}
	}
	
	FormattedRule(final String className, final String methodSignature, final int flags) {
		this(className, methodSignature, STANDARD, flags);
	}
	
	FormattedRule(final String className, final String methodSignature) {
		this(className, methodSignature, STANDARD);
	}
	
	public boolean equalsCustomFormatter(final FormattedRule fr) {
		return (null != fr) && (null != fr.getFormatter()) && (null != getFormatter()) && fr.getFormatter().equals(getFormatter());
	}
	
	/**
	 * Parses the signature as a Java-style declaration such as "int size()", and any parse failure
	 * makes the rule invalid. With the standard formatter, a method with no arguments is accepted
	 * only if it returns a value and is instrumented on exit. So "int size()" needs
	 * FLAG_INSTRUMENT_ON_EXIT, and "void run()" is refused.
	 */
	private boolean isRuleValid() {
		try {
			final Method m = Method.getMethod(methodSignaturePattern);
			if (formatter.equals(STANDARD)) {
				if (m.getArgumentTypes().length == 0) {
					return (m.getReturnType() != Type.getType("V"))  && instrumentOnExit;
				}
			}
			return true;
		} catch (final Throwable tx) {}
		return false;
	}
	
	@Override
	public boolean isClassLevel() {
		return false;
	}
	
	public final boolean isInstrumentOnExit() {
		return instrumentOnExit;
	}

	public final void setInstrumentOnExit(final boolean instrumentOnExit) {
		this.instrumentOnExit = instrumentOnExit;
	}

	public final boolean isIgnoreThreshold() {
		return ignoreThreshold;
	}

	public final void setIgnoreThreshold(final boolean ignoreThreshold) {
		this.ignoreThreshold = ignoreThreshold;
	}

	public final boolean isIgnoreException() {
		return discardException;
	}

	public final void setIgnoreException(final boolean ignoreException) {
		this.discardException = ignoreException;
	}
	
	public final String getFormatter() {
		return formatter;
	}

	public final void setFormatter(final String formatter) {
		// The standard name is stored as the shared constant. Any other name must split into at
		// least two dot-separated parts, so "a.b" passes and "Foo" fails, and it is stored
		// trimmed.
		if (STANDARD.equals(formatter)) {
			this.formatter = STANDARD;
		} else {
			if (formatter.trim().isEmpty()) {
				throw new IllegalArgumentException("Cannot set empty formatter.");
			}
			final String[] ftab = formatter.split("\\.");
			if (ftab.length < 2) {
				throw new IllegalArgumentException("Invalid formatter.");
			}
			
			this.formatter = formatter.trim();
		}
	}

	@Override
	public boolean equals(final Object o) {
		// Adds the formatter on top of Rule's equality. hashCode stays Rule's, which remains
		// consistent because objects equal here are also equal in Rule.
		if (!super.equals(o)) {
			return false;
		}
		
		if (!(o instanceof FormattedRule)) {
			return false;
		}
		
		final FormattedRule fr = (FormattedRule)o;
		return formatter.equals(fr.getFormatter());
	}
	
	public final void setClassName(final String className) {
		// The "*" wildcard skips the class name check.
		if (!ANY_CLASS.equals(className)) {
			checkClassName(className);
		}
		setPattern(className + SEPARATOR + methodSignaturePattern);
		this.className = className;
	}
	
	public final void setMethodSignaturePattern(final String methodSignaturePattern) {
		setPattern(className + SEPARATOR + methodSignaturePattern);
		this.methodSignaturePattern = methodSignaturePattern;
	}
	
	public final String getClassName() {
		return className;
	}
	
	public final String getMethodSignaturePattern() {
		return methodSignaturePattern;
	}
	
	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public final int getFlags() {
		// Rebuilds the constructor's flag bits from the booleans; for example, ignore threshold
		// plus instrument on exit gives 2 | 1 = 3.
		int ruleFlags = 0;
		if (discardException) {
			ruleFlags |= FLAG_IGNORE_EXCEPTION;
		}

		if (ignoreThreshold) {
			ruleFlags |= FLAG_IGNORE_THRESHOLD;
		}
		
		if (instrumentOnExit) {
			ruleFlags |= FLAG_INSTRUMENT_ON_EXIT;
		}
		
		return ruleFlags;
	}

	@Override
	public ByteBuffer encode() {
		// Appends one length byte and then the formatter bytes after what Rule.encode writes; the
		// text uses the platform default charset.
		final byte[] bform = getFormatter().getBytes();
		final ByteBuffer bb = encode(1 + bform.length, getFlags());
		bb.put((byte)bform.length);
		bb.put(bform);
		bb.rewind();
		return bb;
	}
	
	static FormattedRule decode(final ByteBuffer bb, final String pattern, final int flags) {
		// Reads the length as a signed byte; a length of zero or less returns null instead of a
		// rule.
		final byte formatterLength = bb.get();
		if (formatterLength > 0) {
			final byte[] bform = new byte[formatterLength];
			bb.get(bform);
			final String formatter = new String(bform);
			// Splits the stored pattern at the NUL separator back into class name and signature.
			final String[] splittedPattern = pattern.split(SEPARATOR);
			
			if (STANDARD.equals(formatter)) {
				return new FormattedRule(splittedPattern[0], splittedPattern[1], flags);
			} else {
				return new FormattedRule(splittedPattern[0], splittedPattern[1], formatter, flags);
			}
		}

		return null;
	}
	
	@Override
	public FormattedRule copy()
	{
		// The constructor already applies the flags; the setters then copy the current values and
		// Rule's enabled state.
		FormattedRule r = new FormattedRule(getClassName(), getMethodSignaturePattern(), getFormatter(), getFlags());
		r.setIgnoreException(isIgnoreException());
		r.setIgnoreThreshold(isIgnoreThreshold());
		r.setInstrumentOnExit(isInstrumentOnExit());
		r.setEnabled(isEnabled());
		return r;
	}
}
