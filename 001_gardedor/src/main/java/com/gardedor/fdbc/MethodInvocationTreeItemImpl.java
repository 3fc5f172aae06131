/*
 * Invocation record extended with parent and child links, call order and stack depth, which
 * buildTree uses to assemble the call tree.
 */
package com.gardedor.fdbc;

import com.gardedor.api.fdbc.MethodInvocationTreeItem;

import java.util.ArrayList;
import java.util.List;

public class MethodInvocationTreeItemImpl extends MethodInvocationImpl implements MethodInvocationTreeItem
{
    private MethodInvocationTreeItem parent;
    /**
     * Stays null until the first addChild, so a leaf returns null from getChildren rather than an
     * empty list.
     */
    private List<MethodInvocationTreeItem> children;
    private int callOrder;
    private int stackDepth;

    @Override
    public MethodInvocationTreeItem getParent()
    {
        return parent;
    }

    @Override
    public List<MethodInvocationTreeItem> getChildren()
    {
        return children;
    }

    /**
     * Does not set c's parent; the caller links that side with setParent.
     */
    public void addChild(MethodInvocationTreeItem c)
    {
        if (children == null) {
            children = new ArrayList<>();
        }

        children.add(c);
    }

    public void setParent(MethodInvocationTreeItem p)
    {
        this.parent = p;
    }

    @Override
    public int getCallOrder()
    {
        return callOrder;
    }

    public void setCallOrder(int callOrder)
    {
        this.callOrder = callOrder;
    }

    @Override
    public int getStackDepth()
    {
        return stackDepth;
    }

    public void setStackDepth(int stackDepth)
    {
        this.stackDepth = stackDepth;
    }
}
