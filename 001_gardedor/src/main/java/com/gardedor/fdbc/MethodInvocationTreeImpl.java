/*
 * Holds the root of a call tree plus counters that callers set, and buildTree turns a flat list of
 * invocations into that tree. buildTree sorts the items by call order. It then hangs each item
 * under the nearest fitting ancestor, found by climbing from the item placed just before it.
 */
package com.gardedor.fdbc;

import com.gardedor.api.fdbc.MethodInvocationTree;
import com.gardedor.api.fdbc.MethodInvocationTreeItem;

import java.util.List;

public class MethodInvocationTreeImpl implements MethodInvocationTree
{
    private final MethodInvocationTreeItem root;
    private long registeredInvs;
    private long totalInvs;
    private int totalExceptions;

    public MethodInvocationTreeImpl(MethodInvocationTreeItem r)
    {
        root = r;
    }

    @Override
    public MethodInvocationTreeItem getRoot()
    {
        return root;
    }

    @Override
    public long getRegisteredInvocationsCount()
    {
        return registeredInvs;
    }

    @Override
    public long getTotalInvocationsCount()
    {
        return totalInvs;
    }

    @Override
    public int getExceptionsCount()
    {
        return totalExceptions;
    }

    public void setTotalExceptions(int totalExceptions)
    {
        this.totalExceptions = totalExceptions;
    }

    public void setRegisteredInvs(long registeredInvs)
    {
        this.registeredInvs = registeredInvs;
    }

    public void setTotalInvs(long totalInvs)
    {
        this.totalInvs = totalInvs;
    }

    /**
     * Sorts list in place. root must be a MethodInvocationTreeItemImpl with no parent, since
     * climbing stops at the first item without one.
     */
    public static void buildTree(MethodInvocationTreeItem root, List<MethodInvocationTreeItemImpl> list)
    {
        if (list.isEmpty())
            return;

        // sort by call order
        list.sort((o1, o2) -> o1.getCallOrder() - o2.getCallOrder());

        MethodInvocationTreeItemImpl previous = (MethodInvocationTreeItemImpl) root;
        for (MethodInvocationTreeItemImpl t : list) {
            // walk up to the closest possible parent of t
            MethodInvocationTreeItemImpl p = previous;
            // Example with equal timestamps: A at depth 1 goes under root, and B at depth 2 stops
            // at A. C at depth 2 climbs past B because 2 >= 2, so it also lands under A.
            while (p.getParent() != null &&
                    (p.getStackDepth() >= t.getStackDepth() || t.getTimeStamp() > p.getTimeStamp())) {
                p = (MethodInvocationTreeItemImpl) p.getParent();
            }

            p.addChild(t);
            t.setParent(p);

            // Only logged; the tree is kept as built.
            if (t.getDuration() > p.getDuration()) {
                Commons.getLog().severe(String.format("Invalid execution stack. Duration reason! %d > %d", t.getDuration(), p.getDuration()));
            }
            // Parents are checked before their children. Once a child is reset to 0, any of its
            // own children with positive CPU time are reset too.
            if (t.getCPUTime() > p.getCPUTime()) { // inconsistent CPU time, reset
                Commons.getLog().finest(String.format("Invalid execution stack. CPU time reason! %d != %d", t.getCPUTime(), p.getCPUTime()));
                t.setCpuTime(0);
            }

            previous = t;
        }
    }
}
