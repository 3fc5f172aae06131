/*
 * Fixed set of symbol kinds, namely thread, class, method and key. Each one pairs an upper-case
 * display label with a numeric id from 1 to 4.
 */
package com.gardedor.api.fdbc;

public enum SymbolType {

	SYMBOL_THREAD("THREAD", 0x01), SYMBOL_CLASS("CLASS", 0x02), SYMBOL_METHOD("METHOD", 0x03), SYMBOL_KV("KEY", 0x04);

	private String display;
	private int id;

	private SymbolType(final String display, final int id) {
		this.display = display;
		this.id = id;
	}

	public String getDisplay() {
		return this.display;
	}

	public int getId() {
		return this.id;
	}

}
