/*
 * Reads an agent's recorded calls from hourly files under data/<AGENT_HEX>/mc, where file "d.h"
 * holds day d and hour h and an optional "d.h.x" beside it holds extension data. Each calls file
 * is a sequence of 96-byte root call records, each followed by its count of 48-byte CallRecords.
 * getCallsFiles maps a time range to existing files; foreachRootCallRecord streams them, filters
 * root calls and hands matches to a RootCallRecordFound callback, and getExecutionStack re-reads
 * one root call at the offset kept in an RCallId.
 */
package com.gardedor.fdbc.storage;

import com.gardedor.api.AgentId;
import com.gardedor.api.fdbc.DurationRange;
import com.gardedor.api.fdbc.TimeRange;
import com.gardedor.fdbc.Commons;
import com.gardedor.fdbc.ExtId;
import com.gardedor.fdbc.RCallId;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CallsStorage {

	private static final String PATTERN_EXT_FILE = "\\d+\\.\\d+\\.x";
	private static final String PATTERN_DATA_FILE = "(\\d+)\\.(\\d+)";

	/**
	 * Splits an epoch-millisecond timestamp into whole days since the epoch and the hour within
	 * that day, so 2 days plus 5 hours plus some minutes gives day 2, hour 5; only day and hour
	 * are kept.
	 */
	static class DecomposedTime {
		private long day;
		private long hour;

		DecomposedTime(long tstamp) {
			day = tstamp / DatabaseStorage.DAY_MS;
			long rem = tstamp % DatabaseStorage.DAY_MS;
			hour = rem / DatabaseStorage.HOUR_MS;
			rem = rem % DatabaseStorage.HOUR_MS;
			long minute = rem / DatabaseStorage.MINUTE_MS;
			rem = rem % DatabaseStorage.MINUTE_MS;
			long second = rem / DatabaseStorage.SECOND_MS;
		}
	}

	private static class CallsFile {
		private final String path;
		private final long day;
		private final long hour;

		CallsFile(String p, long d, long h) {
			day = d;
			hour = h;
			path = p;
		}
	}

	private final String storagePath;

	private CallsStorage(String spath) {
		storagePath = spath;
	}

	public static CallsStorage initiateStorage(String storagePath) {
		return new CallsStorage(storagePath);
	}

	/**
	 * Returns the earliest and latest calls-file day across all agents except FREE_AGENT ones, as
	 * midnight timestamps in ms, so the upper bound is the start of the last day, not its end.
	 * With no files at all the Long.MAX_VALUE sentinel survives and UNBOUNDED is returned.
	 */
	public TimeRange dataTimeRange(AgentsStorage as) {

		long minDay = Long.MAX_VALUE;
		long maxDay = 0;

		for (AgentId a : as.getAgents()) {

			if (a.getType() == AgentId.AgentType.FREE_AGENT)
				continue;

			HashMap<String, CallsFile> callFiles = new HashMap<>();
			HashMap<String, String> extFiles = new HashMap<>();

			getCallsFiles(storagePath, a.getId(), TimeRange.UNBOUNDED, callFiles, extFiles);

			if (callFiles.isEmpty())
				continue;

			extFiles.clear();

			CallsFile min = callFiles.values().stream().min(Comparator.comparingLong(o -> o.day)).get();
			if (minDay > min.day)
				minDay = min.day;

			CallsFile max = callFiles.values().stream().max(Comparator.comparingLong(o -> o.day)).get();
			if (maxDay < max.day)
				maxDay = max.day;
		}

		if (Long.MAX_VALUE == minDay)
			return TimeRange.UNBOUNDED;
		else
			return new TimeRange(TimeUnit.MILLISECONDS.convert(minDay, TimeUnit.DAYS),
					TimeUnit.MILLISECONDS.convert(maxDay, TimeUnit.DAYS));
	}

	private long getCIndexOffset(long agentId, DecomposedTime dt) {

		long offset = 0;

		return offset;
	}

	/**
	 * Fills rcr with the root record at rid's offset and returns its CallRecords, or null when the
	 * root record is invalid or any read fails. Unlike the scan, ext ids here get the file's day
	 * and hour, which getCallsExtFile uses to find the matching .x file.
	 */
	public List<CallRecord> getExecutionStack(long agentId, RCallId rid, RootCallRecord rcr) {
		long offset = rid.getOffset();

		CallsFile callsFile = getCallsFile(agentId, rid);

		List<CallRecord> calls = new ArrayList<>();

		try (RandomAccessFile rafCalls = new RandomAccessFile(callsFile.path, "r")) {

			rafCalls.seek(offset);

			rafCalls.read(rcr.getBB().array());
			if (!rcr.isValid()) {
				Commons.getLog().severe("Invalid RootCall!");
				return null;
			}

			// call records follow the 96-byte root call record
			rafCalls.seek(offset + 96L);

			if (rcr.getCallsCount() > 0) {
				ByteBuffer bbCalls = ByteBuffer.allocate(rcr.getCallsCount() * CallRecord.SIZE);
				bbCalls.order(ByteOrder.BIG_ENDIAN);
				rafCalls.read(bbCalls.array());

				bbCalls.rewind();
				while (bbCalls.hasRemaining()) {
					CallRecord c = new CallRecord();
					bbCalls.get(c.getBB().array());

					if (c.hasExtensions()) {
						ExtId extId = c.getExtId();
						extId.update(extId.getBoff() + rcr.getGlobalExtOffset(), callsFile.day, callsFile.hour);
					}

					calls.add(c);
				}
			}

		} catch (Throwable tx) {
			Commons.error(tx);
			return null;
		}

		return calls;
	}

	/**
	 * Files are visited in HashMap order, not chronologically; an exception in one file is logged
	 * and the other files are still scanned, and a callback returning true ends only the current
	 * file.
	 */
	public void foreachRootCallRecord(long agentId, DurationRange durationRange, TimeRange timeRange,
			boolean onlyWithExceptions, RootCallRecordFound delegate) {

		HashMap<String, CallsFile> callFiles = new HashMap<>();
		HashMap<String, String> extFiles = new HashMap<>();

		getCallsFiles(storagePath, agentId, timeRange, callFiles, extFiles);

		callFiles.forEach((s, callFile) -> {
			try {
				foreachRootCallRecord(callFile, extFiles.get(s), durationRange, timeRange, onlyWithExceptions,
						delegate);
			} catch (Exception e) {
				Commons.error(e);
			}
		});
	}

	/**
	 * Builds data/<AGENT_HEX>/mc/<day>.<hour>.x, so agent 26 with day 3, hour 7 gives
	 * .../data/1A/mc/3.7.x.
	 */
	static String getCallsExtFile(String dataPath, long agentId, ExtId extId) {

		long day = extId.getDay();
		long hour = extId.getHour();

		return DatabaseStorage.buildPath(dataPath, "data", Long.toHexString(agentId).toUpperCase(),
				"mc", String.format("%d.%d.x", day, hour));
	}

	private CallsFile getCallsFile(long agentId, RCallId rid) {
		long day = rid.getDay();
		long hour = rid.getHour();

		String callsFile = DatabaseStorage.buildPath(storagePath, "data",
				Long.toHexString(agentId).toUpperCase(), "mc", String.format("%d.%d", day, hour));

		return new CallsFile(callsFile, day, hour);
	}

	/**
	 * Streams one calls file in order. The ext file, when it opens, is passed open to the callback
	 * and closed at the end, otherwise the callback gets null; a missing calls file is logged at
	 * fine level and ends the scan quietly.
	 */
	private void foreachRootCallRecord(CallsFile callsFile, String extFile, DurationRange durationRange,
			TimeRange timeRange, boolean onlyWithExceptions, RootCallRecordFound delegate) throws Exception {
		BufferedInputStream binCalls = null;
		RandomAccessFile raf = null;

		if (extFile != null)
			try {
				raf = new RandomAccessFile(extFile, "r");
			} catch (Throwable tx) {
				Commons.getLog().fine("Ext file not found: " + extFile);
			}

		long rootCallOffset = 0;
		try {
			binCalls = new BufferedInputStream(new FileInputStream(callsFile.path));
			Commons.getLog().fine("Scanning file " + callsFile.path);

			// Starts at capacity 1 and grows to the largest root call seen, so one buffer serves
			// all records of the file.
			ByteBuffer callsBuffer = ByteBuffer.allocate(1);
			callsBuffer.order(ByteOrder.BIG_ENDIAN);

			RootCallRecord rcr = new RootCallRecord();
			List<CallRecord> calls = new ArrayList<>();

			// Pool of CallRecords from earlier root calls; since they are reset and overwritten on
			// reuse, a callback must not keep the records or the calls list after it returns.
			LinkedList<CallRecord> repo = new LinkedList<>();

			boolean timeRangeIsBounded = !timeRange.equals(TimeRange.UNBOUNDED);

			while (true) {
				rcr.reset();
				calls.clear();

				int rread, rread2;
				if (-1 == (rread = binCalls.read(rcr.getBB().array()))) {
					Commons.getLog().finer("No more data.");
					return;
				}
								
				if (!rcr.isValid()) {
					Commons.getLog().warning("Invalid RootCall read at " + rootCallOffset);
					return;
				}

				long tstamp = rcr.getTimestamp();
				int duration = rcr.getDuration();
				int callsCount = rcr.getCallsCount();

				if (timeRangeIsBounded && (tstamp > timeRange.getTo())) // no more matching RootCall records
					return;

				long globalExtOffset = rcr.getGlobalExtOffset();

				// copy all call records to a byte buffer
				callsBuffer.limit(0);
				rread2 = 0;
				// With zero calls the limit stays at the 0 set above, so the build loop adds
				// nothing and bytes left from the previous root call are not read again.
				if (callsCount > 0) {
					int callsBufferSize = callsCount * CallRecord.SIZE;
					if (callsBuffer.capacity() < callsBufferSize) {
						callsBuffer = ByteBuffer.allocate(callsBufferSize);
						callsBuffer.order(ByteOrder.BIG_ENDIAN);
					}

					callsBuffer.limit(callsBufferSize);
					if (-1 == (rread2 = binCalls.read(callsBuffer.array(), 0, callsBufferSize))) {
						Commons.getLog().severe("Premature end of file!");
						return;
					}

					callsBuffer.rewind();
				}

				// The offset advances before the filters so skipped root calls still count: a
				// first root call with 2 calls spans 96 + 96 = 192 bytes, so it starts at 0 and
				// the next at 192.
				int rootCallTotalSize = rread + rread2;
				rootCallOffset += rootCallTotalSize;

				// Skipped when earlier than the range, outside the duration range, or, with
				// onlyWithExceptions, when it has neither counted exceptions nor its own exception
				// flag.
				if (((timeRangeIsBounded) && (tstamp < timeRange.getFrom())) || !durationRange.contains(duration)
						|| (onlyWithExceptions && (0 == rcr.getExceptionsCount()) && !rcr.hasException()))
					continue;

				// add the global ext offset to the ext ids
				if (rcr.hasExtensions()) {
					ExtId extId = rcr.getExtId();
					extId.update(extId.getBoff() + globalExtOffset, 0, 0);
				}

				// build the call records
				while (callsBuffer.hasRemaining()) {
					CallRecord c = repo.poll();
					if (null == c)
						c = new CallRecord();
					else
						c.reset();

					callsBuffer.get(c.getBB().array());

					if (c.hasExtensions()) {
						ExtId extId = c.getExtId();
						extId.update(extId.getBoff() + globalExtOffset, 0, 0);
					}

					calls.add(c);
				}

				// Stores the root call's start offset and call count, which getExecutionStack
				// later seeks to.
				RCallId rid = new RCallId(callsFile.day, callsFile.hour, rootCallOffset - rootCallTotalSize,
						rcr.getCallsCount());
				boolean result = delegate.onFound(rid, rcr, calls, raf, rootCallOffset - rootCallTotalSize);

				calls.stream().filter(callRecord -> (callRecord != rcr)).forEach(repo::add);

				if (result)
					return;

			}

		} catch (FileNotFoundException ex) {
			Commons.getLog().fine("File not found: " + callsFile);
		} finally {
			if (binCalls != null)
				binCalls.close();
			if (raf != null)
				raf.close();
		}
	}

	/**
	 * Fills callFiles with existing calls files keyed by "d.h" and extFiles with ext paths under
	 * the same key. Unbounded: lists the mc directory and sorts names by regex, leaving both maps
	 * empty if the directory is missing. Bounded: probes each hour's name, from the from-hour on
	 * the first day and from hour 0 on later days, up to hour 23 on every day.
	 */
	private static void getCallsFiles(String storagePath, long agentId, TimeRange timeRange,
			HashMap<String, CallsFile> callFiles, HashMap<String, String> extFiles) {
		String callsFileName;
		String callsFile;

		String extFileName;
		String extFile;

		if (timeRange.equals(TimeRange.UNBOUNDED)) {

			// read all files

			String mcDirPath = DatabaseStorage.buildPath(storagePath, "data",
					Long.toHexString(agentId).toUpperCase(), "mc");

			File dir = new File(mcDirPath);
			File[] files = dir.listFiles();
			if (files == null)
				return;

			Pattern pExt = Pattern.compile(PATTERN_EXT_FILE);
			Pattern pCalls = Pattern.compile(PATTERN_DATA_FILE);

			Matcher mExt = pExt.matcher("");
			Matcher mCalls = pCalls.matcher("");

			for (File f : files) {

				mCalls.reset(f.getName());
				if (mCalls.matches())
					try {
						long d = Long.parseLong(mCalls.group(1));
						long h = Long.parseLong(mCalls.group(2));

						callFiles.put(f.getName(), new CallsFile(f.getAbsolutePath(), d, h));
					} catch (Throwable t) {
						Commons.error(t);
					}

				mExt.reset(f.getName());
				if (mExt.matches()) {
					// Drops the ".x" suffix so "5.3.x" is stored under "5.3", the key of its calls
					// file.
					extFiles.put(f.getName().substring(0, f.getName().length() - 2), f.getAbsolutePath());
				}
			}

			Commons.getLog().fine("Found " + callFiles.size() + " calls files.");
		} else {
			DecomposedTime dtFROM = new DecomposedTime(timeRange.getFrom());
			DecomposedTime dtTO = new DecomposedTime(timeRange.getTo());

			for (long d = dtFROM.day; d <= dtTO.day; ++d) {
				for (long h = dtFROM.hour; h < 24; ++h) {
					try {
						callsFileName = String.format("%d.%d", d, h);
						extFileName = String.format("%d.%d.x", d, h);

						callsFile = DatabaseStorage.buildPath(storagePath, "data",
								Long.toHexString(agentId).toUpperCase(), "mc", callsFileName);

						extFile = DatabaseStorage.buildPath(storagePath, "data",
								Long.toHexString(agentId).toUpperCase(), "mc", extFileName);

						File f = new File(callsFile);
						if (f.exists())
							callFiles.put(callsFileName, new CallsFile(callsFile, d, h));

						f = new File(extFile);
						if (f.exists())
							extFiles.put(callsFileName, extFile);

					} catch (Exception e) {
						Commons.error(e);
					}
				}
				dtFROM.hour = 0;
			}
			Commons.getLog().fine("Found " + callFiles.size() + " calls files.");
		}
	}

	/**
	 * A true return stops the scan of the current file.
	 */
	public interface RootCallRecordFound {
		public boolean onFound(RCallId rid, RootCallRecord rcr, List<CallRecord> calls, RandomAccessFile rafExtFile,
				long offset);
	}
}
