/*
 * Checks every subdirectory of the symbols directory whose name is all digits by loading each
 * symbol type from it. It returns false if the directory cannot be listed or on the first
 * IOException, and true otherwise. Progress goes to stdout and errors to stderr.
 */
package com.gardedor.fdbc.storage;

import com.gardedor.api.fdbc.FindEvent;
import com.gardedor.api.fdbc.Symbol;
import com.gardedor.api.fdbc.SymbolType;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SymbolsVerifier {

	public static boolean validateSymbolsStorage(String storagePath) throws Exception {
		String symbolsDirectory = DatabaseStorage.buildPath(storagePath, DatabaseStorage.SYMBOLS_DIR);
		File symbolsDir = new File(symbolsDirectory);
		File[] sections = symbolsDir.listFiles();
		// listFiles gives null when the path is not a readable directory.
		if(null == sections) {
			System.err.println("No symbols found.");
			return false;
		}
		FindEvent<Symbol> symbolFindEvent = new FindEvent<Symbol>() {

			@Override
			public boolean onFound(Symbol object) {
				return true;
			}
		};
		// matches() needs the whole name to be digits: "12" passes, "12a" does not.
		Pattern namePattern = Pattern.compile("\\d+");
		Matcher m;
		for(File section : sections) {
			m = namePattern.matcher(section.getName());
			if(m.matches()) {
				System.out.println("Checking symbols directory " + section.getAbsolutePath());
				for(SymbolType st : SymbolType.values()) {
					try {
						// A type with no file raises FileNotFoundException, which fails the check.
						SymbolsStorage.loadSymbols(st, section.getAbsolutePath());
					} catch(IOException e) {
						System.err.println(e.getMessage());
						return false;
					}
				}
			}			
		}
		return true;
	}
	
	
}
