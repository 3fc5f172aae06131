package com.gardedor.fdbc.local;

import com.gardedor.api.AgentId;
import com.gardedor.api.fdbc.DurationRange;
import com.gardedor.api.fdbc.FindEvent;
import com.gardedor.api.fdbc.MethodInvocation;
import com.gardedor.api.fdbc.MethodInvocationTree;
import com.gardedor.api.fdbc.MethodInvocationTreeItem;
import com.gardedor.api.fdbc.QueryOption;
import com.gardedor.api.fdbc.Symbol;
import com.gardedor.api.fdbc.SymbolType;
import com.gardedor.api.fdbc.TimeRange;
import org.objectweb.asm.commons.Method;
import com.gardedor.fdbc.Commons;
import com.gardedor.fdbc.ExtId;
import com.gardedor.fdbc.MethodInvocationImpl;
import com.gardedor.fdbc.MethodInvocationTreeImpl;
import com.gardedor.fdbc.MethodInvocationTreeItemImpl;
import com.gardedor.fdbc.MethodsHandler;
import com.gardedor.fdbc.RCallId;
import com.gardedor.fdbc.SymbolsQueryHandler;
import com.gardedor.fdbc.storage.CallRecord;
import com.gardedor.fdbc.storage.CallsStorage;
import com.gardedor.fdbc.storage.Ext;
import com.gardedor.fdbc.storage.RootCallRecord;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

/**
 * Runs method-invocation queries for one agent against call storage. It turns class and method
 * names or patterns into symbol ids and passes matches to a FindEvent callback. A callback
 * returning true ends the scan.
 */
class MethodsQueryHandler extends MethodsHandler {

    MethodsQueryHandler(String directoryPath, SymbolsQueryHandler sqh) {
        super(directoryPath, sqh);
    }

    void findMethodInvocations(
            AgentId agent,
            String className,
            Method method,
            QueryOption options,
            long timeFrom,
            long timeTo,
            FindEvent<MethodInvocation> eventCallback) {

        Symbol methodSymbol = symbolsQueryHandler.findMethodSymbol(method.getName(), method.getDescriptor());
        Symbol classSymbol = symbolsQueryHandler.findClassSymbol(className);

        // An unknown class or method yields no callbacks at all rather than an error.
        if (methodSymbol == null || classSymbol == null) {
            return;
        }

        findMethodInvocations(agent, classSymbol, methodSymbol, options, timeFrom, timeTo, eventCallback);
    }

    void findMethodInvocations(
            AgentId agent,
            QueryOption options,
            long timeFrom,
            long timeTo,
            FindEvent<MethodInvocation> eventCallback) {

        // Null patterns select every class and every method symbol.
        Pattern cp = null;
        Pattern mp = null;
        findMethodInvocations(agent, cp, mp, options, timeFrom, timeTo, eventCallback);
    }

    private void findMethodInvocations(
            AgentId agent,
            Symbol classSymbol,
            Symbol methodSymbol,
            QueryOption options,
            long timeFrom,
            long timeTo,
            FindEvent<MethodInvocation> eventCallback) {

        Map<Long, Symbol> requiredClasses = new HashMap<>();
        requiredClasses.put(classSymbol.getId(), classSymbol);
        Map<Long, Symbol> requiredMethods = new HashMap<>();
        requiredMethods.put(methodSymbol.getId(), methodSymbol);

        findMethodInvocations(agent, requiredClasses, requiredMethods, options, timeFrom, timeTo, eventCallback);
    }

    void findMethodInvocations(
            AgentId agent,
            Pattern className,
            Pattern methodName,
            QueryOption options,
            long timeFrom,
            long timeTo,
            FindEvent<MethodInvocation> eventCallback) {

        Map<Long, Symbol> requiredClasses = new HashMap<>();
        symbolsQueryHandler.findSymbols(SymbolType.SYMBOL_CLASS,
                className,
                s -> {
                    requiredClasses.put(s.getId(), s);

                    // Returning false keeps the enumeration going so every match is collected.
                    return false;
                });

        Map<Long, Symbol> requiredMethods = new HashMap<>();
        symbolsQueryHandler.findSymbols(SymbolType.SYMBOL_METHOD,
                methodName,
                s -> {
                    requiredMethods.put(s.getId(), s);

                    return false;
                });

        // A pattern that matched nothing must end the query here. An empty id set later means "no
        // filter", so passing it on would return every invocation instead of none.
        if ((className != null && requiredClasses.isEmpty()) || (methodName != null && requiredMethods.isEmpty())) {
            return;
        }

        findMethodInvocations(agent, requiredClasses, requiredMethods, options, timeFrom, timeTo, eventCallback);
    }

    private void findMethodInvocations(
            AgentId agent,
            Map<Long, Symbol> requiredClasses,
            Map<Long, Symbol> requiredMethods,
            QueryOption options,
            long timeFrom,
            long timeTo,
            FindEvent<MethodInvocation> eventCallback) {

        Set<Long> classKeys = requiredClasses.keySet();
        Set<Long> methodKeys = requiredMethods.keySet();

        Map<Long, Symbol> threads = new HashMap<>();
        symbolsQueryHandler.findSymbols(SymbolType.SYMBOL_THREAD, null, s -> {
            threads.put(s.getId(), s);

            return false;
        });

        // Durations are never filtered. Times are filtered only when at least one bound is
        // non-zero.
        cstorage.foreachRootCallRecord(agent.getId(), DurationRange.UNBOUNDED, (0 == timeFrom && 0 == timeTo) ? TimeRange.UNBOUNDED : new TimeRange(timeFrom, timeTo), false, new CallsStorage.RootCallRecordFound() {

            // These holders are shared by all root calls in the scan. They are cleared before each
            // matched record so parameters or an exception from an earlier record are not attached
            // to a later one.
            final AtomicReference<String> params = new AtomicReference<>();
            final AtomicReference<String> exception = new AtomicReference<>();

            @Override
            public boolean onFound(RCallId rid, RootCallRecord rc, List<CallRecord> calls, RandomAccessFile extFile, long rootCallOffset) {

                // The list from storage holds only the nested calls, so the root is added to it
                // and tested like any other call.
                calls.add(0, rc); // Add the root call to the beginning of the calls list.

                for (CallRecord cr : calls) {
                    // An empty key set means no class filter; the same holds for methods below.
                    boolean matched = classKeys.isEmpty() || classKeys.contains(cr.getCID());
                    if (matched) {
                        matched = methodKeys.isEmpty() || methodKeys.contains(cr.getMID());
                    }

                    if (matched) {
                        if (options.isExceptionsOnly() && !cr.hasException()) {
                            matched = false;
                        }
                    }

                    if (matched) {
                        params.set(null);
                        exception.set(null);

                        // The extension file is read only when parameters or exceptions were asked
                        // for, the record has extensions and the file is open.
                        if (cr.hasExtensions() && extFile != null && (options.isResultWithParameters() || options.isResultWithException())) {

                            ExtId extId = cr.getExtId();

                            ByteBuffer extData = Ext.readExtension(0, extId, extFile);

                            Ext.extensionsRead(extData, params, exception);
                        }

                        MethodInvocationImpl mi = new MethodInvocationImpl();
                        mi.setClassId(cr.getCID());
                        mi.setMethodId(cr.getMID());
                        mi.setThreadId(rc.getTID());
                        mi.setDuration(cr.getDuration());
                        mi.setTimeStamp(cr.getTimestamp());
                        mi.setCpuTime(cr.getCPUTime());
                        mi.setExceptionThrown(cr.hasException());

                        if (options.isResultWithParameters() && params.get() != null) {
                            mi.setParams(Commons.decodeMethodParameters(params.get()));
                        }

                        if (options.isResultWithException() && exception.get() != null) {
                            mi.setExceptionStackTrace(exception.get());
                        }

                        // Symbols come from the maps that drove the match. With no filter and no
                        // symbols these lookups give null.
                        Symbol c = requiredClasses.get(mi.getClassId());
                        Symbol m = requiredMethods.get(mi.getMethodId());
                        Symbol t = threads.get(mi.getThreadId());

                        mi.setMethodSymbol(m);
                        mi.setClassSymbol(c);
                        mi.setThreadName(t);

                        // Passing true back to storage stops the whole scan, not just this root
                        // call.
                        if (eventCallback.onFound(mi)) {
                            return true;
                        }
                    }
                }

                // Returning false moves on to the next root call.
                return false;
            }
        });
    }

    /**
     * Sets the symbols on an item and, recursively, on all its children. Ids missing from the maps
     * leave a null symbol.
     */
    private void fillSymbols(MethodInvocationTreeItemImpl item, Map<Long, Symbol> classes, Map<Long, Symbol> methods, Map<Long, Symbol> threads) {

        item.setClassSymbol(classes.get(item.getClassId()));
        item.setMethodSymbol(methods.get(item.getMethodId()));

        Symbol th = threads.get(item.getThreadId());
        item.setThreadName(th);

        if (item.getChildren() != null) {
            for (MethodInvocationTreeItem i : item.getChildren()) {
                fillSymbols((MethodInvocationTreeItemImpl) i, classes, methods, threads);
            }
        }
    }

    void findMethodInvocationTrees(AgentId agent,
                                   Pattern className,
                                   Pattern methodName,
                                   QueryOption options,
                                   long timeFrom,
                                   long timeTo,
                                   FindEvent<MethodInvocationTree> eventCallback) {

        Map<Long, Symbol> requiredClasses = new HashMap<>();
        symbolsQueryHandler.findSymbols(SymbolType.SYMBOL_CLASS,
                className,
                s -> {

                    requiredClasses.put(s.getId(), s);
                    return false;
                });
        Map<Long, Symbol> requiredMethods = new HashMap<>();
        symbolsQueryHandler.findSymbols(SymbolType.SYMBOL_METHOD,
                methodName,
                s -> {
                    requiredMethods.put(s.getId(), s);
                    return false;
                });

        Map<Long, Symbol> threads = new HashMap<>();
        symbolsQueryHandler.findSymbols(SymbolType.SYMBOL_THREAD, null, s -> {
            threads.put(s.getId(), s);

            return false;
        });
        // With a pattern, the required maps hold only the matches. A tree also contains calls that
        // did not match, so all classes and methods are loaded for labelling. Without a pattern,
        // the required map already holds all of them.
        Map<Long, Symbol> allClasses = (className == null) ? requiredClasses : new HashMap<>();
        if (className != null) {
            symbolsQueryHandler.findSymbols(SymbolType.SYMBOL_CLASS,
                    null,
                    s -> {
                        allClasses.put(s.getId(), s);

                        return false;
                    });
        }

        Map<Long, Symbol> allMethods = (methodName == null) ? requiredMethods : new HashMap<>();
        if (methodName != null) {
            symbolsQueryHandler.findSymbols(SymbolType.SYMBOL_METHOD,
                    null,
                    s -> {
                        allMethods.put(s.getId(), s);
                        return false;
                    });
        }

        Set<Long> classKeys = requiredClasses.keySet();
        Set<Long> methodKeys = requiredMethods.keySet();

        // Same time rule as the flat query: 0, 0 means unbounded.
        cstorage.foreachRootCallRecord(agent.getId(), DurationRange.UNBOUNDED, (0 == timeFrom && 0 == timeTo) ? TimeRange.UNBOUNDED : new TimeRange(timeFrom, timeTo), false,
                new CallsStorage.RootCallRecordFound() {

                    final AtomicReference<String> params = new AtomicReference<>();
                    final AtomicReference<String> exception = new AtomicReference<>();

                    // Reused for every tree and cleared after each build, so items from one root
                    // call never reach the next tree.
                    private final List<MethodInvocationTreeItemImpl> items = new ArrayList<>();

                    // Expects the root record at index 0, as placed by onFound. It is removed here
                    // so the loop below sees only nested calls.
                    private boolean buildTree(List<CallRecord> calls, RandomAccessFile extFile) {
                        MethodInvocationTreeItemImpl r = new MethodInvocationTreeItemImpl();

                        MethodInvocationTreeImpl tree = new MethodInvocationTreeImpl(r);

                        RootCallRecord rc = (RootCallRecord) calls.remove(0);

                        r.setClassId(rc.getCID());
                        r.setMethodId(rc.getMID());
                        r.setThreadId(rc.getTID());
                        r.setDuration(rc.getDuration());
                        r.setExceptionThrown(rc.hasException());
                        r.setTimeStamp(rc.getTimestamp());
                        r.setCpuTime(rc.getCPUTime());
                        // The root always sits at call order 0 and stack depth 0. Nested items
                        // carry their stored order and depth, which buildTree uses to link them.
                        r.setCallOrder(0);
                        r.setStackDepth(0);
                        // The tree's total count comes from the root's call order, and the
                        // registered count comes from its stored calls count.
                        tree.setTotalInvs(rc.getCallOrder());
                        tree.setRegisteredInvs(rc.getCallsCount());

                        if (rc.hasExtensions() && extFile != null && (options.isResultWithParameters() || options.isResultWithException())) {

                            ExtId extId = rc.getExtId();

                            ByteBuffer extData = Ext.readExtension(0, extId, extFile);

                            Ext.extensionsRead(extData, params, exception);

                            if (options.isResultWithParameters() && params.get() != null) {
                                r.setParams(Commons.decodeMethodParameters(params.get()));
                            }

                            if (options.isResultWithException() && exception.get() != null) {
                                r.setExceptionStackTrace(exception.get());
                            }
                        }

                        for (CallRecord c : calls) {
                            params.set(null);
                            exception.set(null);

                            if (c.hasExtensions() && extFile != null && (options.isResultWithParameters() || options.isResultWithException())) {

                                ExtId extId = c.getExtId();

                                ByteBuffer extData = Ext.readExtension(0, extId, extFile);

                                Ext.extensionsRead(extData, params, exception);
                            }

                            MethodInvocationTreeItemImpl mi = new MethodInvocationTreeItemImpl();
                            mi.setClassId(c.getCID());
                            mi.setMethodId(c.getMID());
                            // Every item takes the root's thread id; nested records are read with
                            // their root.
                            mi.setThreadId(rc.getTID());
                            mi.setDuration(c.getDuration());
                            mi.setExceptionThrown(c.hasException());
                            mi.setTimeStamp(c.getTimestamp());
                            mi.setCpuTime(c.getCPUTime());
                            mi.setCallOrder(c.getCallOrder());
                            mi.setStackDepth(c.getStackDepth());

                            if (options.isResultWithParameters() && params.get() != null) {
                                mi.setParams(Commons.decodeMethodParameters(params.get()));
                            }

                            if (options.isResultWithException() && exception.get() != null) {
                                mi.setExceptionStackTrace(exception.get());
                            }

                            items.add(mi);
                        }

                        MethodInvocationTreeImpl.buildTree(r, items);

                        items.clear();

                        // Symbols are set after linking so the recursive walk reaches every node.
                        fillSymbols(r, allClasses, allMethods, threads);

                        return eventCallback.onFound(tree);
                    }

                    @Override
                    public boolean onFound(RCallId rid, RootCallRecord rc, List<CallRecord> calls, RandomAccessFile extFile, long rootCallOffset) {
                        // A whole tree is built once per root call when any single call in it
                        // matches.
                        calls.add(0, rc); // Add the root call to the beginning of the calls list.

                        for (CallRecord cr : calls) {
                            // Unlike the flat query, a null pattern means no filter here. A
                            // pattern that matched nothing leaves an empty set, so nothing passes
                            // this test and no tree is sent.
                            if ((className == null || classKeys.contains(cr.getCID())) &&
                                    (methodName == null || methodKeys.contains(cr.getMID()))) {
                                // The first match builds the tree from the full list and ends the
                                // loop. Its result is returned so the caller can stop the scan.
                                return buildTree(calls, extFile);
                            }
                        }

                        return false;
                    }
                });
    }
}
