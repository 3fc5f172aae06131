/*
 * Loads all symbols of one type from a directory's symbols file. The file starts with a fixed
 * 16-byte start block, followed by records laid end to end. Each record has a 6-byte big-endian
 * header (4-byte magic, 2-byte unsigned name length), then the name bytes, padded so the whole
 * record is a multiple of 16 bytes. Each record becomes a Symbol whose id is its byte offset
 * divided by 16.
 */
package com.gardedor.fdbc.storage;

import com.gardedor.api.fdbc.FindEvent;
import com.gardedor.api.fdbc.Symbol;
import com.gardedor.api.fdbc.SymbolType;
import com.gardedor.fdbc.Commons;
import com.gardedor.fdbc.SymbolImpl;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SymbolsStorage {
	private static final int RECORD_MAGIC = 0x1E001E;
	private static final int RECORD_SZ_MAX = 0x800;
	private static final int BLOCK_SZ = 0x10;
	private static final int HEADER_SZ = 6;
	private static final byte[] START_BLOCK = {0x46, 0x4c, 0x4f, 0x50, 0x53, 0x41, 0x52, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Maps each symbol type to the file name that buildPath joins onto the directory.
	 */
	private static final Map<SymbolType, String> FILES;

	static {
		FILES = new HashMap<>();
		FILES.put(SymbolType.SYMBOL_CLASS, "cls");
		FILES.put(SymbolType.SYMBOL_THREAD, "thr");
		FILES.put(SymbolType.SYMBOL_METHOD, "mth");
		FILES.put(SymbolType.SYMBOL_KV, "kvs");		
	}

	static List<Symbol> loadSymbols(SymbolType type, String path) throws IOException {
		List<Symbol> symbols = new ArrayList<>();
		FindEvent<Symbol> symbolFindEvent = (s) -> {
			symbols.add(s);
			return false;
		};
		byte superBlock[] = new byte[RECORD_SZ_MAX];
		ByteBuffer header = ByteBuffer.allocate(HEADER_SZ);
		header.order(ByteOrder.BIG_ENDIAN);
		String filePath = DatabaseStorage.buildPath(path, FILES.get(type));
		if(null == filePath)
			throw new IllegalStateException("Symbols file path empty!");		
		
		Commons.getLog().fine("Scanning file " + filePath);
		// Counts from 16 because the start block fills the first 16 bytes, so the first record
		// gets id 1.
		long offset = BLOCK_SZ;
		try(BufferedInputStream bin = new BufferedInputStream(new FileInputStream(filePath));) {

			byte block[] = new byte[BLOCK_SZ];
			// A short or wrong start block is logged and yields an empty list, while a corrupt
			// record later on throws.
			if(BLOCK_SZ != bin.read(block)) {
				Commons.getLog().severe("Cannot read symbols file: " + filePath);
				return symbols;
			}
			if(!Arrays.equals(START_BLOCK, block)) {
				Commons.getLog().severe("Not a Gardedor symbols file: " + filePath);
				return symbols;
			}
			for(;;) {			
				if(0 >= bin.read(header.array())) {
					break;
				}
				header.rewind();
				int magic = header.getInt();
				// Masking makes the length unsigned, 0 to 65535.
				int len = header.getShort() & 0xFFFF;
				if(RECORD_MAGIC != magic ) {
					throw new IOException("Corrupted symbol header found at: " + offset);
				}
				int record_sz = HEADER_SZ + len;
				// Rounds up to a 16-byte boundary: len 20 gives 26, then (26 & ~15) + 16 = 32,
				// while len 10 gives exactly 16 and is left as is.
				if(0 != record_sz % BLOCK_SZ) {
					record_sz = (record_sz & 0xFFFFFFF0) + BLOCK_SZ; 
				}
				if(record_sz > RECORD_SZ_MAX) {
					throw new IOException("Corrupted symbol found at: " + offset);
				}
				// Reads the name together with its padding, so the next header read starts on a
				// record boundary.
				if(0 >= bin.read(superBlock, 0, record_sz - HEADER_SZ)) {
					break;
				}
				// A record at offset 48 gets id 3.
				long id = offset / BLOCK_SZ;
				String name = new String(superBlock, 0, len);
				symbolFindEvent.onFound(new SymbolImpl(id, type, name));
				offset += record_sz;
			}
		} finally {
			Commons.getLog().fine("Scanned symbols: " + symbols.size());
		}
		return symbols;
	}
}
