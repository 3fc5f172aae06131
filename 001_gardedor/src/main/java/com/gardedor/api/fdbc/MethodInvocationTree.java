/*
 * Result of a tree search: a root item, counts of registered and total invocations, and an
 * exception count.
 */
package com.gardedor.api.fdbc;

public interface MethodInvocationTree {

	MethodInvocationTreeItem getRoot();

	long getRegisteredInvocationsCount();

	long getTotalInvocationsCount();

	int getExceptionsCount();

}
