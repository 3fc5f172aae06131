/*
 * Holds the on-disk layout names and time constants that the storage readers share. It also reads
 * the database version stamp and joins path elements. getDatabaseVersion opens the version file
 * under a storage root, reads a two-byte big-endian value and wraps it in a Version. If opening or
 * reading the file fails, it returns Version.INVALID instead of throwing. buildPath is how the
 * other storage classes reach symbol and data files.
 */
package com.gardedor.fdbc.storage;

import com.gardedor.common.Version;
import com.gardedor.fdbc.Commons;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.TimeUnit;

public class DatabaseStorage {
	public static final String BASE_DIR = "storage.db";
	public static final String VERSION_FILE = ".database";
	
	static final String SYMBOLS_DIR = "symbols";
	static final String DATA_DIR = "data";
	static final String KV_DIR = "kv";
	static final String MC_DIR = "mc";
	static final String AGENT_ID_FILE = "gardedor.id";
	/**
	 * DAY_MS turns millisecond timestamps into the day numbers that name KV data files.
	 */
	static final long DAY_MS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
	static final long HOUR_MS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);
	static final long MINUTE_MS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);
	static final long SECOND_MS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);
	
	public static Version getDatabaseVersion(String storagePath) {
		// A null, empty or whitespace-only path throws an unchecked exception rather than
		// returning INVALID, because this check runs before the try.
		if(null == storagePath || storagePath.trim().isEmpty()) {
			throw new IllegalArgumentException();
		}
		String versionFile = DatabaseStorage.buildPath(storagePath, DatabaseStorage.VERSION_FILE);
		try {
			FileInputStream fis = new FileInputStream(versionFile);
			try(fis) {
				DataInputStream dis = new DataInputStream(fis); 
				// A file shorter than two bytes makes readShort throw EOFException, which the
				// catch below turns into INVALID.
				short encodedVersion = dis.readShort();
				return new Version(encodedVersion);
			}
		} catch(Exception ex) {
			Commons.error(ex);
			return Version.INVALID;
		}
	}
	
	/**
	 * Joins elements with the platform separator, e.g. ("/db", "symbols") gives "/db/symbols" on
	 * Unix; it needs at least one element or elements[0] throws.
	 */
	static String buildPath(String... elements) {
		StringBuilder sb = new StringBuilder(elements[0]);
		for(int i = 1; i < elements.length; i++) {
			sb.append(File.separator);
			sb.append(elements[i]);
		}
		return sb.toString();
	}
}
