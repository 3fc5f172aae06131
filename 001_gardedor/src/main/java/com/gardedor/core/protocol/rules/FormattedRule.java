package com.gardedor.core.protocol.rules;

import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

import java.nio.ByteBuffer;

/**
 * A method rule that combines a class name and a method signature pattern
 * with the formatter to use for the matched methods.<br>
 * It also carries the instrumentation details as flags.<br>
 */
public class FormattedRule extends Rule {

	public static final byte FLAG_INSTRUMENT_ON_EXIT = 1 << 0;
	public static final byte FLAG_IGNORE_THRESHOLD = 1 << 1;
	public static final byte FLAG_IGNORE_EXCEPTION = 1 << 2;

	public static final String SEPARATOR = "\u0000";
	public static final String ANY_CLASS = "*";
	public static final String STANDARD = "standard";
	
	private String formatter;

	/**
	 * The class name this rule is applied to.<br/>
	 * {@link #ANY_CLASS} indicates any class
	 */
	private String className;
	/**
	 * The method signature pattern used to filter methods inside classes
	 * matching {@link #className} pattern.<br>
	 * This field is kept apart from the rule pattern to avoid parsing it every
	 * time.
	 */
	private String methodSignaturePattern;

	private boolean ignoreThreshold = false;
	private boolean instrumentOnExit = false;
	private boolean discardException = false;

	/**
	 * Create a new {@linkplain FormattedRule} for the specified method pattern
	 * (i.e. the class name and the method signature joined by
	 * {@link #SEPARATOR}) and the specified formatter.<br>
	 * 
	 * @param className
	 *            class name pattern, or {@link #ANY_CLASS}
	 * @param methodSignature
	 *            method signature pattern matched against class methods
	 *            corresponding to this rule
	 * @param formatter
	 *            the formatter to use to instrument the matched methods
	 */
	public FormattedRule(String className, String methodSignature, String formatter) {
		super(className + SEPARATOR + methodSignature, false, TYPE.METHOD_FORMATTER);
		setFormatter(formatter);
		this.methodSignaturePattern = methodSignature;
		setClassName(className);
	}

	public FormattedRule(String className, String methodSignature, String formatter, int flags) {
		this(className, methodSignature, formatter);
		setIgnoreThreshold((flags & FLAG_IGNORE_THRESHOLD) != 0);
		setIgnoreException((flags & FLAG_IGNORE_EXCEPTION) != 0);
		setInstrumentOnExit((flags & FLAG_INSTRUMENT_ON_EXIT) != 0);
	}
	
	public FormattedRule(String className, String methodSignature, String formatter, 
			boolean instrumentOnExit, boolean ignoreThreshold, boolean ignoreException) {
		this(className, methodSignature, formatter);
		setInstrumentOnExit(instrumentOnExit);
		setIgnoreException(ignoreException);
		setIgnoreThreshold(ignoreThreshold);
	}

	public FormattedRule(String pattern, String formatter, boolean instrumentOnExit, boolean ignoreThreshold, boolean ignoreException) {
		this(ANY_CLASS, pattern, formatter, instrumentOnExit, ignoreThreshold, ignoreException);
	}

	public boolean equalsCustomFormatter(FormattedRule fr) {
		return fr != null && fr.getFormatter() != null && getFormatter() != null
				&& fr.getFormatter().equals(getFormatter());
	}

	public boolean isRuleValid() {
		Method m = Method.getMethod(methodSignaturePattern);

		// the standard formatter on a method without arguments needs a return value captured on exit
		if (formatter.equals(STANDARD) && m.getArgumentTypes().length == 0) {
			return m.getReturnType() != Type.getType("V") && instrumentOnExit;
		}

		return true;
	}

	@Override
	public boolean isClassLevel() {
		return false;
	}

	public final boolean isInstrumentOnExit() {
		return instrumentOnExit;
	}

	public final void setInstrumentOnExit(boolean instrumentOnExit) {
		this.instrumentOnExit = instrumentOnExit;
	}

	public final boolean isIgnoreThreshold() {
		return ignoreThreshold;
	}

	public final void setIgnoreThreshold(boolean ignoreThreshold) {
		this.ignoreThreshold = ignoreThreshold;
	}

	public final boolean isIgnoreException() {
		return discardException;
	}

	public final void setIgnoreException(boolean ignoreException) {
		this.discardException = ignoreException;
	}

	public final String getFormatter() {
		return formatter;
	}

	public final void setFormatter(String formatter) {
		if (formatter != null && formatter.trim().isEmpty()) {
			throw new IllegalArgumentException("Cannot set empty formatter.");
		}
		this.formatter = (formatter != null) ? formatter.trim() : STANDARD;
	}

	@Override
	public boolean equals(Object o) {
		if (!super.equals(o)) {
			return false;
		}

		if (!(o instanceof FormattedRule)) {
			return false;
		}
		FormattedRule fr = (FormattedRule) o;

		return formatter.equals(fr.getFormatter());
	}

	public final void setClassName(String className) {
		if (!ANY_CLASS.equals(className)) {
			checkClassName(className);
		}
		setPattern(className + SEPARATOR + methodSignaturePattern);
		this.className = className;
	}

	public final void setMethodSignaturePattern(String methodSignaturePattern) {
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
		int ruleFlags = 0;
		if(discardException) ruleFlags |= FLAG_IGNORE_EXCEPTION;
		if(ignoreThreshold) ruleFlags |= FLAG_IGNORE_THRESHOLD;
		if(instrumentOnExit) ruleFlags |= FLAG_INSTRUMENT_ON_EXIT;
		return ruleFlags;
	}

	@Override
	public ByteBuffer encode() {
		byte[] bform = getFormatter().getBytes();
		// one byte for the formatter length followed by the formatter bytes
		ByteBuffer bb = encode(1 + bform.length, getFlags());
		bb.put((byte) bform.length);
		bb.put(bform);
		bb.rewind();
		return bb;
	}

	static FormattedRule decode(ByteBuffer bb, String pattern, int flags) {
		byte formatterLength = bb.get();
		FormattedRule r = null;
		if (formatterLength > 0) {
			byte[] bform = new byte[formatterLength];
			bb.get(bform);
			String formatter = new String(bform);
			String[] splittedPattern = pattern.split(SEPARATOR);
			r = new FormattedRule(splittedPattern[0], splittedPattern[1], formatter, flags);
		}
		return r;
	}

	@Override
	public FormattedRule copy() {
		FormattedRule r = new FormattedRule(getClassName(), getMethodSignaturePattern(),
				getFormatter(), isInstrumentOnExit(), isIgnoreThreshold(), isIgnoreException());
		r.setEnabled(isEnabled());
		return r;
	}
}
