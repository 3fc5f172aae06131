/*
 * Opens a local, directory-backed query connection and answers each query by checking its
 * arguments and forwarding them to storage helpers or query handlers. The constructor resolves a
 * storage.db subdirectory under the given path and builds a symbol handler first, then a method
 * handler that receives the symbol handler, so both share one instance. Symbol queries go to the
 * symbol handler, key-value queries to KVStorage, agent listing to AgentsStorage, and
 * method-invocation queries to the method handler. Every query method rejects null required
 * arguments with IllegalArgumentException, and any query that takes a QueryOption replaces a null
 * one with a default instance.
 */
package com.gardedor.fdbc.local;

import com.gardedor.api.AgentId;
import com.gardedor.api.fdbc.Connection;
import com.gardedor.api.fdbc.FDBCException;
import com.gardedor.api.fdbc.FindEvent;
import com.gardedor.api.fdbc.MethodInvocation;
import com.gardedor.api.fdbc.MethodInvocationTree;
import com.gardedor.api.fdbc.MetricValue;
import com.gardedor.api.fdbc.QueryOption;
import com.gardedor.api.fdbc.Symbol;
import com.gardedor.api.fdbc.SymbolType;
import com.gardedor.api.fdbc.TimeRange;
import com.gardedor.fdbc.SymbolsQueryHandler;
import com.gardedor.fdbc.storage.AgentsStorage;
import com.gardedor.fdbc.storage.KVStorage;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

public class ConnectionImpl implements Connection {

    /**
     * Name of the subdirectory, under the caller's path, that holds all stored data.
     */
    private static final String STORAGE_DIR = "storage.db";

    /**
     * Every storage and handler call receives this directory's absolute path rather than the
     * caller's raw path.
     */
    private final File dataDir;

    /**
     * Also handed to the method handler, so both handlers use one instance.
     */
    private final SymbolsQueryHandler symbolsQueryHandler;

    private final MethodsQueryHandler methodsQueryHandler;

    /**
     * Arguments are checked before any handler is created, so a bad path fails with
     * IllegalArgumentException before any handler exists.
     */
    public ConnectionImpl(String directoryPath) throws FDBCException {

        if (directoryPath == null || directoryPath.isEmpty()) {
            throw new IllegalArgumentException("Missing data directory path.");
        }

        // For example, "/var/data" gives "/var/data/storage.db"; the directory check that follows
        // applies to this subdirectory, not to the path passed in.
        dataDir = new File(directoryPath + File.separator + STORAGE_DIR);
        if (!dataDir.isDirectory()) {
            throw new IllegalArgumentException(String.format("%s is not a directory.", directoryPath));
        }

        symbolsQueryHandler = new SymbolsQueryHandler(dataDir.getAbsolutePath());
        // Built after the symbol handler because it takes that handler as a constructor argument.
        methodsQueryHandler = new MethodsQueryHandler(dataDir.getAbsolutePath(), symbolsQueryHandler);
    }

    @Override
    public List<AgentId> getAllAgents() {
        // Reads from the same storage directory as the other queries, with no handler involved.
        return AgentsStorage.getAllAgents(dataDir.getAbsolutePath());
    }

    @Override
    public Symbol getMethodSymbol(org.objectweb.asm.commons.Method methodId) {

        if (methodId == null) {
            throw new IllegalArgumentException();
        }

        // The lookup key is the method name plus its JVM descriptor, so for void foo(int) the
        // handler receives "foo" and "(I)V", and overloads differ only by descriptor.
        return symbolsQueryHandler.findMethodSymbol(methodId.getName(), methodId.getDescriptor());
    }

    @Override
    public Symbol getClassSymbol(String className) {

        if (className == null) {
            throw new IllegalArgumentException();
        }

        return symbolsQueryHandler.findClassSymbol(className);
    }

    @Override
    public void findSymbols(SymbolType symbolType, FindEvent<Symbol> eventCallback) {

        if (symbolType == null || eventCallback == null) {
            throw new IllegalArgumentException();
        }

        symbolsQueryHandler.findSymbols(symbolType, eventCallback);
    }

    @Override
    public void findSymbols(SymbolType symbolType, Pattern namePattern, FindEvent<Symbol> eventCallback) {

        if (symbolType == null || eventCallback == null) {
            throw new IllegalArgumentException();
        }

        // Only symbolType and eventCallback are checked; namePattern is passed through as given,
        // null included.
        symbolsQueryHandler.findSymbols(symbolType, namePattern, eventCallback);
    }

    @Override
    public void findKeysWithData(AgentId agent, FindEvent<Symbol> eventCallback) {

        if (agent == null || eventCallback == null) {
            throw new IllegalArgumentException();
        }

        // The wrapper calls eventCallback only for key-value symbols that have stored data for
        // this agent; for a key with none, && short-circuits and the wrapper returns false without
        // invoking the caller's callback.
        symbolsQueryHandler.findSymbols(
                SymbolType.SYMBOL_KV,
                s -> KVStorage.checkForDataExistence(dataDir.getAbsolutePath(), agent, s) && eventCallback.onFound(s));
    }

    @Override
    public void findKeyValues(AgentId agent, Symbol key, TimeRange trange, FindEvent<MetricValue> eventCallback) {

        if (agent == null || key == null || eventCallback == null || trange == null) {
            throw new IllegalArgumentException();
        }

        // A symbol of any other type is rejected with IllegalStateException, separately from the
        // null checks above.
        if (key.getType() != SymbolType.SYMBOL_KV) {
            throw new IllegalStateException("Invalid symbol type.");
        }

        KVStorage.searchValues(dataDir.getAbsolutePath(), agent, key, trange, eventCallback);
    }

    @Override
    public void findKeyValues(AgentId agent, Symbol key, FindEvent<MetricValue> eventCallback) {

        if (agent == null || key == null || eventCallback == null) {
            throw new IllegalArgumentException();
        }

        if (key.getType() != SymbolType.SYMBOL_KV) {
            throw new IllegalStateException("Invalid symbol type.");
        }

        // With no time range given, this overload searches with TimeRange.UNBOUNDED.
        KVStorage.searchValues(dataDir.getAbsolutePath(), agent, key, TimeRange.UNBOUNDED, eventCallback);
    }

    @Override
    public void findMethodInvocations(
            AgentId agent,
            String className,
            org.objectweb.asm.commons.Method method,
            QueryOption options,
            TimeRange trange,
            FindEvent<MethodInvocation> eventCallback) {

        // The TimeRange is required here, unlike the overload below, which has no range parameter.
        if (agent == null || className == null || method == null || trange == null ||
                eventCallback == null) {
            throw new IllegalArgumentException();
        }

        // A null options argument is replaced by a fresh default QueryOption, here and in every
        // overload below.
        QueryOption opts = (options == null) ? new QueryOption() : options;

        // The range is unpacked into its from and to values for the handler.
        methodsQueryHandler.findMethodInvocations(agent, className, method, opts, trange.getFrom(), trange.getTo(), eventCallback);
    }

    @Override
    public void findMethodInvocations(
            AgentId agent,
            String className,
            org.objectweb.asm.commons.Method method,
            QueryOption options,
            FindEvent<MethodInvocation> eventCallback) {

        if (agent == null || className == null || method == null || eventCallback == null) {
            throw new IllegalArgumentException();
        }

        QueryOption opts = (options == null) ? new QueryOption() : options;

        // Overloads without a TimeRange pass 0 for both bounds instead of a range.
        methodsQueryHandler.findMethodInvocations(agent, className, method, opts, 0, 0, eventCallback);
    }

    @Override
    public void findMethodInvocations(
            AgentId agent,
            QueryOption options,
            TimeRange trange ,
            FindEvent<MethodInvocation> eventCallback) {

        if (agent == null || trange == null || eventCallback == null) {
            throw new IllegalArgumentException();
        }

        QueryOption opts = (options == null) ? new QueryOption() : options;

        // Agent-wide query: no class or method filter is passed, only the time bounds.
        methodsQueryHandler.findMethodInvocations(agent, opts, trange.getFrom(), trange.getTo(), eventCallback);
    }

    @Override
    public void findMethodInvocations(
            AgentId agent,
            QueryOption options,
            FindEvent<MethodInvocation> eventCallback) {

        if (agent == null || eventCallback == null) {
            throw new IllegalArgumentException();
        }

        QueryOption opts = (options == null) ? new QueryOption() : options;

        methodsQueryHandler.findMethodInvocations(agent, opts, 0, 0, eventCallback);
    }

    @Override
    public void findMethodInvocations(
            AgentId agent,
            Pattern className,
            Pattern methodName,
            QueryOption options,
            FindEvent<MethodInvocation> eventCallback) {

        if (agent == null || eventCallback == null) {
            throw new IllegalArgumentException();
        }

        QueryOption opts = (options == null) ? new QueryOption() : options;

        // The class and method name patterns are not null-checked and reach the handler as given.
        methodsQueryHandler.findMethodInvocations(agent, className, methodName, opts, 0, 0, eventCallback);
    }

    @Override
    public void findMethodInvocations(
            AgentId agent,
            Pattern className,
            Pattern methodName,
            QueryOption options,
            TimeRange trange,
            FindEvent<MethodInvocation> eventCallback) {

        if (agent == null || trange == null || eventCallback == null) {
            throw new IllegalArgumentException();
        }

        QueryOption opts = (options == null) ? new QueryOption() : options;

        methodsQueryHandler.findMethodInvocations(
                agent,
                className,
                methodName,
                opts,
                trange.getFrom(),
                trange.getTo(),
                eventCallback);
    }

    @Override
    public void findMethodInvocationTrees(
            AgentId agent,
            Pattern className,
            Pattern methodName,
            QueryOption options,
            TimeRange trange,
            FindEvent<MethodInvocationTree> eventCallback) {

        if (agent == null || trange == null || eventCallback == null) {
            throw new IllegalArgumentException();
        }

        QueryOption opts = (options == null) ? new QueryOption() : options;

        // Tree queries take the same arguments as the pattern-based invocation query but deliver
        // MethodInvocationTree results.
        methodsQueryHandler.findMethodInvocationTrees(
                agent,
                className,
                methodName,
                opts,
                trange.getFrom(),
                trange.getTo(),
                eventCallback);
    }

    @Override
    public void findMethodInvocationTrees(
            AgentId agent,
            Pattern className,
            Pattern methodName,
            QueryOption options,
            FindEvent<MethodInvocationTree> eventCallback) {

        if (agent == null || eventCallback == null) {
            throw new IllegalArgumentException();
        }

        QueryOption opts = (options == null) ? new QueryOption() : options;

        // Same 0, 0 bounds as the other overloads without a TimeRange.
        methodsQueryHandler.findMethodInvocationTrees(
                agent,
                className,
                methodName,
                opts,
                0,
                0,
                eventCallback);
    }
}
