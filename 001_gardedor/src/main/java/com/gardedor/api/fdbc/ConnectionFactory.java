/*
 * Static entry points for opening a Connection over a database directory, and for unpacking a
 * database archive into a File with an optional progress listener. Every failure during extraction
 * reaches the caller as FDBCException.
 */
package com.gardedor.api.fdbc;

import com.gardedor.fdbc.Archive;
import com.gardedor.fdbc.local.ConnectionImpl;

import java.io.File;

public class ConnectionFactory {

	private ConnectionFactory() {
	}

	public static Connection getConnection(final String directoryPath)
			throws FDBCException {
		return new ConnectionImpl(directoryPath);
	}

	public static File extractDatabaseArchive(final String archFile)
			throws FDBCException {
		// Any exception from extraction is wrapped, so callers handle a single checked type.
		try {
			// This overload passes no progress listener.
			return Archive.extract(new File(archFile), null);
		} catch (final Exception e) {
			throw new FDBCException(e);
		}
	}

	public static File extractDatabaseArchive(final String archFile,
			final ExtractProgress progress) throws FDBCException {
		try {
			return Archive.extract(new File(archFile), progress);
		} catch (final Exception e) {
			throw new FDBCException(e);
		}
	}

	/**
	 * Callback for extraction progress, reported as a double.
	 */
	public static interface ExtractProgress {

		void progressUpdate(double progress);

	}
}
