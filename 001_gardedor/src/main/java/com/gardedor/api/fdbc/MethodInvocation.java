/*
 * Read-only view of one recorded method call: its thread, class and method as Symbols, any
 * exception symbol and stack trace, its parameters by name, and its timestamp, duration and CPU
 * time.
 */
package com.gardedor.api.fdbc;

import java.util.Map;

public interface MethodInvocation {

	Symbol getThreadName();

	Symbol getClassSymbol();

	Symbol getMethodSymbol();

	Symbol getExceptionSymbol();

	String getExceptionStackTrace();

	Map<String, String> getParameters();

	long getTimeStamp();

	long getDuration();

	long getCPUTime();

	boolean isExceptionThrown();

}
