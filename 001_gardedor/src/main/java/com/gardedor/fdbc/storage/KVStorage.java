/*
 * Reads key-value metric samples stored per agent and per day under data/<AGENT_HEX>/kv. Each file
 * there is named "<day>.<symbolId>" and holds consecutive 16-byte big-endian records: a timestamp,
 * then a value. findKVExecutions collects samples into a list for a set of agents, using the
 * instance's storage root. The static searchValues instead streams samples to a FindEvent
 * callback, and checkForDataExistence only tests whether any file for a symbol exists. Day numbers
 * come from dividing millisecond timestamps by DAY_MS, so a range touching three days tries three
 * files.
 */
package com.gardedor.fdbc.storage;

import com.gardedor.api.AgentId;
import com.gardedor.api.fdbc.FindEvent;
import com.gardedor.api.fdbc.MetricValue;
import com.gardedor.api.fdbc.Symbol;
import com.gardedor.api.fdbc.SymbolType;
import com.gardedor.api.fdbc.TimeRange;
import com.gardedor.fdbc.Commons;
import com.gardedor.fdbc.SymbolsQueryHandler;
import com.gardedor.fdbc.local.MetricValueImpl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KVStorage {
	/**
	 * Day number then symbol id, e.g. day 19000 and symbol 42 give "19000.42".
	 */
	private static final String DATA_FILE_PATTERN = "%d.%d";
	private final String storagePath;
	
	private KVStorage(String spath) {
		storagePath = spath;
	}
	
	public static KVStorage initiateStorage(String storagePath) {		
		return new KVStorage(storagePath);
	}
	
	/**
	 * Looks up the KV symbol by name for each agent and appends matching samples; a missing symbol
	 * skips that agent. On the first exception it reports the error and returns what it has
	 * collected, so later agents are not read.
	 */
	public List<KValue> findKVExecutions(SymbolsQueryHandler symbolsDictionary, long timeFrom, long timeTo,
			Set<Long> agents, String symbolName) {
		List<KValue> output = new ArrayList<>();
		Commons.getLog().fine("Searching for " + symbolName + " key data...");
		for(long aid : agents) {
			try {
				Symbol symbol = symbolsDictionary.findSymbol(SymbolType.SYMBOL_KV, symbolName);
				if(null == symbol) {
					continue;
				}
				readData(output, aid, symbol, timeFrom, timeTo);
			} catch(Exception ex) {
				Commons.error(ex);
				return output;
			}
		}
		return output;
	}
	
	public static boolean checkForDataExistence(String dataDirectory, AgentId agentId, Symbol s) {
		// Agent ids appear in paths as uppercase hex, e.g. id 255 becomes "FF".
		File dataDir = new File(DatabaseStorage.buildPath(dataDirectory, DatabaseStorage.DATA_DIR,
				Long.toHexString(agentId.getId()).toUpperCase(), DatabaseStorage.KV_DIR));
		if(!dataDir.exists()) {
			return false;
		}
		File[] dataFiles = dataDir.listFiles();
		if(null == dataFiles || dataFiles.length == 0) {
			return false;
		}
		// matches() must cover the whole name, so for symbol 42 "19000.42" matches but "19000.420"
		// does not.
		Pattern fileNamePattern = Pattern.compile("\\d+\\." + s.getId());
		Matcher m = fileNamePattern.matcher("");
		for(File f : dataFiles) {
			m.reset(f.getName());
			if(m.matches()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A timestamp above a positive upper bound stops reading this file, and one below a positive
	 * lower bound is skipped; a bound of 0 or less turns that side off. The same MetricValueImpl
	 * is refilled for every record, so a callback that keeps the object will see it overwritten.
	 */
	private static void searchValuesLocal(File f, TimeRange timeRange, ByteBuffer bb, MetricValueImpl mv, FindEvent<MetricValue> eventCallback) throws Exception {
		if(f.exists() && f.isFile()) {
			BufferedInputStream bin = new BufferedInputStream(new FileInputStream(f));
			try(bin) {
				while(-1 != bin.read(bb.array())) {
					// rewind resets the position after the previous record's two getLong calls, so
					// each record is decoded from its first byte.
					bb.rewind();
					long tstamp = bb.getLong();
					if(timeRange.getTo() > 0 && tstamp > timeRange.getTo()) {
						break;
					}
					if(timeRange.getFrom() > 0 && tstamp < timeRange.getFrom()) {
						continue;
					}
					mv.setTimeStamp(tstamp);
					mv.setValue(bb.getLong());
					
					// invoke callback -> break reading if true (stop search)
					if(eventCallback.onFound(mv)) {
						break;
					}
				}
			}
		}
	}
	
	public static void searchValues(String dataDirectory, AgentId agentId, Symbol s, TimeRange timeRange, FindEvent<MetricValue> eventCallback) {
		// Integer division truncates, so a range from noon of day 19000 to noon of day 19001
		// visits both day files.
		long dMax = timeRange.getTo() / DatabaseStorage.DAY_MS;
		ByteBuffer bb = ByteBuffer.allocate(16);
		bb.order(ByteOrder.BIG_ENDIAN);		
		MetricValueImpl mv = new MetricValueImpl();
		try {
			// An unbounded range gives no day numbers, so every file in the agent's kv directory
			// that matches the symbol is scanned, in listFiles order, which is not guaranteed to
			// be sorted.
			if(timeRange.equals(TimeRange.UNBOUNDED)) {
				File kvdir = new File(DatabaseStorage.buildPath(dataDirectory, DatabaseStorage.DATA_DIR, Long.toHexString(agentId.getId()).toUpperCase(), DatabaseStorage.KV_DIR));
				File[] files = kvdir.listFiles();
				if(null != files) {
					for(File f : files) {
						if(!f.getName().matches("\\d+\\." + s.getId())) {
							continue;
						}
						searchValuesLocal(f, TimeRange.UNBOUNDED, bb, mv, eventCallback);
					}
				}
			} else {			
				// A callback returning true ends only the file being read; this loop and the one
				// above still go on to the next file.
				for(long d = timeRange.getFrom() / DatabaseStorage.DAY_MS; d <= dMax; d++) {
					String fileName = String.format(DATA_FILE_PATTERN, d, s.getId());
					File f = new File(DatabaseStorage.buildPath(dataDirectory, DatabaseStorage.DATA_DIR, Long.toHexString(agentId.getId()).toUpperCase(), DatabaseStorage.KV_DIR, fileName));
					searchValuesLocal(f, timeRange, bb, mv, eventCallback);
				}
			}
		} catch(Exception ex) {
			// Any exception ends the whole search and goes to Commons.error; the callback gets no
			// signal of it.
			Commons.error(ex);
		}
	}
	
	/**
	 * Uses the same record layout as searchValuesLocal, but always applies both bounds inclusively
	 * and builds a new KValue tagged with the agent id for each record. Day files that do not
	 * exist are skipped.
	 */
	private void readData(List<KValue> output, long aid, Symbol s, long timeFrom, long timeTo) throws IOException {
		long dMax = (timeTo / DatabaseStorage.DAY_MS);
		ByteBuffer bb = ByteBuffer.allocate(16);
		bb.order(ByteOrder.BIG_ENDIAN);
		BufferedInputStream bin = null;
		for(long d = timeFrom / DatabaseStorage.DAY_MS; d <= dMax; d++) {
			String fileName = String.format(DATA_FILE_PATTERN, d, s.getId());
			File f = new File(DatabaseStorage.buildPath(storagePath, DatabaseStorage.DATA_DIR, Long.toHexString(aid).toUpperCase(), DatabaseStorage.KV_DIR, fileName));
			Commons.getLog().fine("Scanning KV file " + f.getAbsolutePath());
			if(!f.exists() || !f.isFile()) {
				continue;
			}
			try {
				bin = new BufferedInputStream(new FileInputStream(f));
				while(-1 != bin.read(bb.array())) {
					bb.rewind();
					long tstamp = bb.getLong();
					if(tstamp > timeTo) {
						break;
					}
					if(tstamp < timeFrom) {
						continue;
					}
					output.add(new KValue(aid, tstamp, bb.getLong()));
				}
				bin.close();
			} finally {
				if(null != bin) {
					bin.close();
				}
			}
		}
	}	
}
