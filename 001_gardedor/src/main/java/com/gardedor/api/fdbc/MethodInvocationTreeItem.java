/*
 * One node of an invocation tree, adding parent and child links, a call order and a stack depth to
 * the invocation data.
 */
package com.gardedor.api.fdbc;

import java.util.List;

public interface MethodInvocationTreeItem extends MethodInvocation {

	MethodInvocationTreeItem getParent();

	List<MethodInvocationTreeItem> getChildren();

	int getCallOrder();

	int getStackDepth();

}
