/*
 * Mutable set of flags for invocation searches: exceptions only, results with parameters, and
 * results with exceptions. Every flag starts false. Each public setter returns this, so calls
 * chain, as in new QueryOption().setExceptionsOnly(true).setResultWithParameters(true). A separate
 * private bit mask is validated against the four bits defined below.
 */
package com.gardedor.api.fdbc;

public final class QueryOption {

	private boolean resultWithParameters = false;
	private boolean exceptionsOnly = false;
	private boolean resultWithException = false;

	private int options = 0;

	private static int QOPTION_EXCEPTIONS_ONLY		= 0x01;
	private static int QOPTION_PARAMETERS_ONLY		= 0x02;
	private static int QOPTION_RESULT_WITH_PARAMETERS	= 0x04;
	private static int QOPTION_RESULT_WITH_EXCEPTION	= 0x08;
	/**
	 * The four bits 0x01, 0x02, 0x04 and 0x08 combine to 0x0F.
	 */
	private static int QOPTION_MASK = QOPTION_EXCEPTIONS_ONLY | QOPTION_PARAMETERS_ONLY | QOPTION_RESULT_WITH_PARAMETERS | QOPTION_RESULT_WITH_EXCEPTION;
	
	private void setOptions(final int options) {
		// Any bit outside the mask makes the value invalid, so 0x05 is stored and 0x10 throws.
		if(0 != (~QOPTION_MASK & options)) {
			throw new IllegalArgumentException("Invalid options.");
		}
		this.options = options;
	}
	private int getOptions() {
		return this.options;
	}
	
	public boolean isResultWithParameters() {
		return resultWithParameters;
	}

	public boolean isExceptionsOnly() {
		return exceptionsOnly;
	}

	public boolean isResultWithException() {
		return resultWithException;
	}

	public QueryOption setExceptionsOnly(final boolean exceptionsOnly) {
		this.exceptionsOnly = exceptionsOnly;
		return this;
	}

	public QueryOption setResultWithParameters(final boolean resultWithParameters) {
		this.resultWithParameters = resultWithParameters;
		return this;
	}

	public QueryOption setResultWithException(final boolean resultWithException) {
		this.resultWithException = resultWithException;
		return this;
	}

}
