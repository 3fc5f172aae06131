/*
 * Discovers agents from the storage directory: each hex-named subdirectory of data holds a
 * gardedor.id file whose first bytes (up to 64) decode to an AgentId. An agent is kept only when
 * its id equals the directory name read as hexadecimal. initiateStorage runs that scan once and
 * indexes the result by id in a concurrent map, which the instance methods then query by name
 * pattern or return whole.
 */
package com.gardedor.fdbc.storage;

import com.gardedor.api.AgentId;
import com.gardedor.fdbc.Commons;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AgentsStorage {

	/**
	 * Keyed by AgentId.getId() and filled only by initiateStorage, so agent directories added
	 * later are not seen by an existing instance.
	 */
	private final ConcurrentHashMap<Long, AgentId> agents = new ConcurrentHashMap<>();

	private AgentsStorage() {
	}

	public static AgentsStorage initiateStorage(String storagePath) {
		AgentsStorage as = new AgentsStorage();

		List<AgentId> agentIds = getAllAgents(storagePath);
		for (AgentId aid : agentIds)
			as.agents.put(aid.getId(), aid);

		return as;
	}

	public static List<AgentId> getAllAgents(String storagePath) {
		List<AgentId> agentIds = new ArrayList<>();

		String dataDirectoryPath = DatabaseStorage.buildPath(storagePath, "data");
		File dir = new File(dataDirectoryPath);
		// Only names made wholly of hex digits, in either case, pass, so plain files and other
		// directories under data are skipped; listFiles gives null when data is missing, which the
		// check below handles.
		File[] agentsDirs = dir.listFiles(new FilenameFilter() {

			Pattern p = Pattern.compile("\\p{XDigit}+");

			@Override
			public boolean accept(File dir, String name) {
				Matcher m = p.matcher(name);
				return m.matches();
			}
		});

		if (agentsDirs != null && 0 < agentsDirs.length)
			for (File d : agentsDirs) {

				String idFilePath = DatabaseStorage.buildPath(d.getAbsolutePath(), "gardedor.id");

				AgentId agentId = readAgentFile(idFilePath);
				if (agentId != null) {

					// longValue keeps the low 64 bits, so directory "1A" gives 26, which must
					// equal the id read from the file.
					BigInteger bi = new BigInteger(d.getName(), 16);
					long readID = bi.longValue();

					if (readID != agentId.getId()) {
						Commons.getLog().severe(String.format("Agent directory name mismatch! %s != %s",
								Long.toHexString(readID), Long.toHexString(agentId.getId())));
					} else {
						agentIds.add(agentId);
					}
				}
			}

		return agentIds;
	}

	/**
	 * Returns null when the file is empty or when opening, reading or decoding throws; the
	 * exception is logged through Commons.error and the stream is still closed.
	 */
	public static AgentId readAgentFile(String path) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(path);
			byte[] data = new byte[64];
			if (-1 == fis.read(data)) {
				Commons.getLog().warning("Premature end of file.");
				return null;
			}

			return new AgentId(data);
		} catch (Exception ex) {
			Commons.error(ex);
		} finally {
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
					Commons.getLog().severe(e.getLocalizedMessage());
				}
		}

		return null;
	}

	public List<AgentId> getMatchedAgents(String pattern) {
		List<AgentId> matchedAgents = new ArrayList<>();

		Pattern p = Pattern.compile(pattern);
		Iterator<AgentId> it = agents.values().iterator();
		while (it.hasNext()) {
			AgentId a = it.next();
			// find() matches anywhere in the name, so pattern "web" selects an agent named
			// "web-01"; an anchored regex is needed to match whole names.
			Matcher m = p.matcher(a.getName());
			if (m.find())
				matchedAgents.add(a);
		}

		return matchedAgents;
	}

	public Collection<AgentId> getAgents() {
		// Live view of the map's values, not a copy.
		return agents.values();
	}
}
