/*
 * Keeps symbols in memory, with one concurrent map per type keyed by symbol id.
 * openSymbolsDictionary loads each type's file from the symbols directory through
 * SymbolsStorage.loadSymbols and indexes the results. Any failure while loading, checked or not,
 * is wrapped in FDBCException. Lookups by id are map gets, while lookup by name scans every symbol
 * of the type.
 */
package com.gardedor.fdbc.storage;

import com.gardedor.api.fdbc.FDBCException;
import com.gardedor.api.fdbc.Symbol;
import com.gardedor.api.fdbc.SymbolType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class SymbolsDictionary {
	private final ConcurrentHashMap<SymbolType, ConcurrentHashMap<Long, Symbol>> symbols;
	
	/**
	 * Only these four types get a map, and the methods below call symbols.get(type) without a null
	 * check, so callers must pass one of these types.
	 */
	private SymbolsDictionary() {
		symbols = new ConcurrentHashMap<>();
		symbols.put(SymbolType.SYMBOL_CLASS, new ConcurrentHashMap<Long, Symbol>());
		symbols.put(SymbolType.SYMBOL_METHOD, new ConcurrentHashMap<Long, Symbol>());
		symbols.put(SymbolType.SYMBOL_THREAD, new ConcurrentHashMap<Long, Symbol>());
		symbols.put(SymbolType.SYMBOL_KV, new ConcurrentHashMap<Long, Symbol>());		
	}

/**
 * Loads symbols dictionary
 */
	public static SymbolsDictionary openSymbolsDictionary(String storagePath) throws FDBCException {		
		SymbolsDictionary dictionary = new SymbolsDictionary();
		String dataDirectoryPath = DatabaseStorage.buildPath(storagePath, DatabaseStorage.SYMBOLS_DIR);
		try {
			// Types load one after another; a failure in any of them discards the whole dictionary
			// rather than returning part of it.
			for(SymbolType stype : SymbolType.values()) {
				dictionary.addSymbols(SymbolsStorage.loadSymbols(stype, dataDirectoryPath));
			}			
			return dictionary;			
		} catch(Throwable tx) {
			throw new FDBCException(tx);
		}		
	}	

	/**
	 * Streams over the live concurrent map without copying, so symbols added or cleared meanwhile
	 * may or may not appear.
	 */
	public Stream<Symbol> getSymbolsStream(SymbolType type) {
		return symbols.get(type).values().stream();
	}

	public void forEachSymbol(SymbolType type, Consumer<Symbol> onSymbol) {
		ConcurrentHashMap<Long, Symbol> ss = symbols.get(type);
		ss.values().forEach(onSymbol);
	}
	
	public Symbol findSymbolById(SymbolType ty, long symbolId) {
		ConcurrentHashMap<Long, Symbol> ss = symbols.get(ty);
		return ss.get(symbolId);
	}
	
	/**
	 * Ids with no symbol are dropped, so the result can be shorter than the input and its
	 * positions need not line up with it.
	 */
	public List<Symbol> findSymbolsById(SymbolType ty, List<Long> symbolsId) throws FDBCException {
		ConcurrentHashMap<Long, Symbol> ss = symbols.get(ty);
		List<Symbol> output = new ArrayList<>(); 
		for(Long id : symbolsId) {
			Symbol s = ss.get(id);
			if(null != s) {
				output.add(s);
			}
		}
		return output;
	}
	
	/**
	 * Compares raw names exactly; with duplicate names, map iteration order decides which one is
	 * returned, and null means none matched.
	 */
	public Symbol findSymbolByName(SymbolType ty, String symbolName) throws FDBCException {
		ConcurrentHashMap<Long, Symbol> ss = symbols.get(ty);
		for(Symbol s : ss.values()) {
			if(s.getRawName().equals(symbolName)) {
				return s;
			}
		}
		return null;
	}	
	
	/**
	 * Empties each per-type map but keeps the maps, so later lookups return nothing rather than
	 * failing.
	 */
	public void clear() {
		symbols.values().forEach(ConcurrentHashMap::clear);
	}

	private void addSymbols(Collection<Symbol> ss) {
		for(Symbol s : ss) {
			// A symbol whose id is already present replaces the earlier one.
			symbols.get(s.getType()).put(s.getId(), s);
		}		
	}
}
