/*
 * Checks the calls files of every agent directory under data and stops at the first failure. For
 * each uppercase-hex directory it walks mc, and for each "d.h" file reads root calls one by one:
 * each must be a full 96-byte record with the expected mark and a duration in range, followed by
 * exactly its count of 48-byte call records. Per-agent results go to standard output and error;
 * false means a failure or a directory that could not be listed.
 */
package com.gardedor.fdbc.storage;

import com.gardedor.fdbc.Commons;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CallsVerifier {

	public static boolean validateCallsStorage(String storagePath) throws Exception {

		String agentsDirectory = DatabaseStorage.buildPath(storagePath, "data");
		File md = new File(agentsDirectory);
		File[] agents = md.listFiles();

		// Uppercase only, so a lowercase-named agent directory is skipped rather than checked.
		Pattern namePattern = Pattern.compile("[0-9A-F]+");
		Matcher m;

		if (agents == null) {
			Commons.getLog().severe("Invalid agent directory entry: " + agentsDirectory);
			return false;
		}

		for (File a : agents) {
			m = namePattern.matcher(a.getName());
			if (m.matches())
				if (!validateCallsStorage(storagePath, a.getName())) {
					System.err.println(String.format("Agent directory [%s] = KO", a.getName()));
					return false;
				} else
					System.out.println(String.format("Agent directory [%s] = OK", a.getName()));
		}

		return true;
	}

	private static boolean validateCallsStorage(String storagePath, String agentId) throws Exception {
		String callsFileDirectory = DatabaseStorage.buildPath(storagePath, "data",
				agentId.toUpperCase(), "mc");

		return validateCalls(callsFileDirectory);
	}

	private static boolean validateCalls(String callsFileDirectory) throws Exception {

		// Ext files named "d.h.x" do not fully match and are not checked.
		Pattern namePattern = Pattern.compile("\\d+\\.\\d+");
		Matcher m;

		File dir = new File(callsFileDirectory);
		File[] files = dir.listFiles();
		if (files == null) {
			Commons.getLog().severe("Validate calls failed. Invalid calls directory entry: " + callsFileDirectory);
			return false;
		}
		for (File f : files) {
			m = namePattern.matcher(f.getName());
			if (m.matches()) {
				boolean r = validateCallsStorageFile(f.getAbsolutePath());
				if (!r) {
					System.out.println(String.format("Corrupted file [%s] found.", f.getName()));
					return false;
				}
			}
		}

		return true;
	}

	private static boolean validateCallsStorageFile(String filePath) throws Exception {
		boolean result = true;

		RandomAccessFile binCalls = new RandomAccessFile(filePath, "r");

		RootCallRecord scall = new RootCallRecord();

		try {
			while (true) {
				int rread = 0;

				scall.getBB().rewind();
				// Reaching end of file exactly at a record boundary ends the file as valid.
				if (-1 == (rread = binCalls.read(scall.getBB().array())))
					return result;

				// a root call record is 96 bytes long
				if (96 != (rread)) {
					System.err.println("Invalid RootCall read.");
					return false;
				}

				scall.getBB().rewind();
				long mark = scall.getMark();
				if (6868922171017549407L != mark) {
					System.err.println("Invalid RootCall mark.");
					return false;
				}

				int callsCount = scall.getCallsCount();
				int duration = scall.getDuration();

				// Duration must fit in 24 bits, from 0 to 16777215.
				if (duration > 0x00FFFFFF || duration < 0) {
					System.err.println("Invalid RootCall duration.");
					return false;
				}

				ByteBuffer bbCalls = null;
				if (callsCount > 0) {
					bbCalls = ByteBuffer.allocate(callsCount * CallRecord.SIZE);
					bbCalls.order(ByteOrder.BIG_ENDIAN);
					if (-1 == (rread = binCalls.read(bbCalls.array())))
						return false;

					// A short read fails the file, so 3 calls need all 144 bytes.
					if (bbCalls.capacity() != rread) {
						System.err.println("Invalid Calls read.");
						return false;
					}

					bbCalls.rewind();
				}
			}

		} finally {
			binCalls.close();
		}
	}
}
