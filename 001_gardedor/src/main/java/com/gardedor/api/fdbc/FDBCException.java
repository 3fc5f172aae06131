/*
 * Checked exception for this API, with constructors taking a cause, a message, both, or neither,
 * in which case a fixed generic message is used.
 */
package com.gardedor.api.fdbc;

public class FDBCException extends Exception {

	public FDBCException(final Throwable cause) {
		super(cause);
	}

	public FDBCException(final String message) {
		super(message);
	}

	public FDBCException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public FDBCException() {
		super("Some generic error occurred.");
	}

}
