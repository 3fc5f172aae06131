/*
 * Lookup layer over a SymbolsDictionary opened from the data directory. Every query streams all
 * symbols of one type and filters them one by one. When several symbols match, findAny may return
 * any of them, and a miss returns null or an empty result.
 */
package com.gardedor.fdbc;

import com.gardedor.api.fdbc.FDBCException;
import com.gardedor.api.fdbc.FindEvent;
import com.gardedor.api.fdbc.Symbol;
import com.gardedor.api.fdbc.SymbolType;
import org.objectweb.asm.commons.Method;
import com.gardedor.fdbc.storage.SymbolsDictionary;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class SymbolsQueryHandler
{
    private final SymbolsDictionary dictionary;

    public SymbolsQueryHandler(String dataDirectory) throws FDBCException
    {
        dictionary = SymbolsDictionary.openSymbolsDictionary(dataDirectory);
    }

    /**
     * Accepts either separator: "java.lang.String" is compared as both "java/lang/String" and
     * "java.lang.String".
     */
    public Symbol findClassSymbol(String className)
    {
        final String classNameInternal = className.replace('.', '/');
        final String classNameDotted = className.replace('/', '.');

        return dictionary.getSymbolsStream(SymbolType.SYMBOL_CLASS)
                .filter(s -> s.getName().equals(classNameInternal) ||
                        s.getName().equals(classNameDotted))
                .findAny().orElse(null);
    }

    public Symbol findSymbol(SymbolType stype, String name)
    {
        if (SymbolType.SYMBOL_CLASS == stype)
            return findClassSymbol(name);

        return dictionary.getSymbolsStream(stype)
                .filter(s -> s.getName().equals(name)).findAny().orElse(null);
    }

    public Symbol findSymbolById(SymbolType type, long symbolId)
    {
        return dictionary.findSymbolById(type, symbolId);
    }

    /**
     * Builds the raw form, name then '\37' then descriptor, via combineNames, and compares it with
     * raw names rather than display names.
     */
    public Symbol findMethodSymbol(String name, String signature)
    {
        Method m = new Method(name, signature);
        String methodSignature = SymbolImpl.combineNames(m.getName(), m.getDescriptor());

        // TODO make binary search ...
        return dictionary.getSymbolsStream(SymbolType.SYMBOL_METHOD)
                .filter(s -> s.getRawName().equals(methodSignature)).findAny().orElse(null);
    }

    public void findSymbols(SymbolType symbolType, FindEvent<Symbol> eventCallback)
    {
        dictionary.getSymbolsStream(symbolType).forEach(eventCallback::onFound);
    }

    /**
     * find matches anywhere in the name, so "Str" selects "java.lang.String". A single Matcher is
     * reset for each symbol in the filter. A null pattern throws NullPointerException here, unlike
     * in the callback variant below.
     */
    public List<Symbol> findSymbols(SymbolType symbolType, Pattern namePattern)
    {
        Matcher m = namePattern.matcher("");
        return dictionary.getSymbolsStream(symbolType)
                .filter(symbol -> {
                    m.reset(symbol.getName());
                    return m.find();
                })
                .collect(Collectors.toList());
    }

    public void findSymbols(SymbolType symbolType, Pattern namePattern,
            FindEvent<Symbol> eventCallback)
    {
        // A null pattern delivers every symbol of the type.
        if (namePattern == null) {
            findSymbols(symbolType, eventCallback);
            return;
        }

        Matcher m = namePattern.matcher("");
        dictionary.getSymbolsStream(symbolType)
                .filter(symbol -> {
                    m.reset(symbol.getName());
                    return m.find();
                })
                .forEach(eventCallback::onFound);
    }
}
