/*
 * Declares the query interface over a stored database of recorded agent data: listing agents,
 * resolving class and method symbols, and searching symbols, metric values, method invocations and
 * invocation trees. Searches return nothing. Each found item is handed to the caller's FindEvent
 * callback. Most searches come in pairs, one taking a TimeRange and one without it. Regex Patterns
 * narrow symbol names, thread names and method names.
 */
package com.gardedor.api.fdbc;

import com.gardedor.api.AgentId;
import org.objectweb.asm.commons.Method;

import java.util.List;
import java.util.regex.Pattern;

public interface Connection {

	/**
	 * Interface fields are implicitly public static final, so this is a shared constant holding a
	 * logger name.
	 */
	public static final String LOGGER = "FDBC";

	List<AgentId> getAllAgents();

	/**
	 * The method is given as an ASM Method, which pairs a name with a JVM descriptor.
	 */
	Symbol getMethodSymbol(final Method method);

	Symbol getClassSymbol(final String className);

	void findSymbols(final SymbolType type, final FindEvent<Symbol> event);

	/**
	 * Same search as above, narrowed to symbols whose names match the pattern.
	 */
	void findSymbols(final SymbolType type, final Pattern namePattern,
			final FindEvent<Symbol> event);

	/**
	 * Finds the key symbols for which the given agent has stored data.
	 */
	void findKeysWithData(final AgentId agentId, final FindEvent<Symbol> event);

	void findKeyValues(final AgentId agentId, final Symbol key,
			final TimeRange timeRange, final FindEvent<MetricValue> event);

	void findKeyValues(final AgentId agentId, final Symbol key,
			final FindEvent<MetricValue> event);

	/**
	 * Invocations are selected by logical name and exact ASM Method, and filtered further by the
	 * query options.
	 */
	void findMethodInvocations(final AgentId agentId, final String logicalName,
			final Method method, final QueryOption options,
			final TimeRange timeRange, final FindEvent<MethodInvocation> event);

	void findMethodInvocations(final AgentId agentId, final String logicalName,
			final Method method, final QueryOption options,
			final FindEvent<MethodInvocation> event);

	/**
	 * Selects invocations by regex on the thread name and on the method name instead of by exact
	 * method.
	 */
	void findMethodInvocations(final AgentId agentId, final Pattern threadName,
			final Pattern methodName, final QueryOption options,
			final TimeRange timeRange, final FindEvent<MethodInvocation> event);

	void findMethodInvocations(final AgentId agentId, final Pattern threadName,
			final Pattern methodName, final QueryOption options,
			final FindEvent<MethodInvocation> event);

	void findMethodInvocations(final AgentId agentId, final QueryOption options,
			final TimeRange timeRange, final FindEvent<MethodInvocation> event);

	void findMethodInvocations(final AgentId agentId, final QueryOption options,
			final FindEvent<MethodInvocation> event);

	void findMethodInvocationTrees(final AgentId agentId,
			final Pattern threadName, final Pattern methodName,
			final QueryOption options, final TimeRange timeRange,
			final FindEvent<MethodInvocationTree> event);

	void findMethodInvocationTrees(final AgentId agentId,
			final Pattern threadName, final Pattern methodName,
			final QueryOption options, final FindEvent<MethodInvocationTree> event);

}
