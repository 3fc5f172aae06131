/*
 * Maps each symbol kind to a display label and a one-byte code from 1 to 4. from returns null
 * rather than throwing for any other byte, so callers must check the result.
 */
package com.gardedor.api;

public enum SymbolType {

    THREAD("THREAD", 1), CLASS("CLASS", 2), METHOD("METHOD", 3), KEY("KEY", 4);
    private final String display;
    private final byte id;

    private SymbolType(String name, int code) {
        this.display = name;
        this.id = (byte) code;
    }

    public String getDisplay() {
        return display;
    }

    public byte getId() {
        return id;
    }

    public static SymbolType from(byte b) {
        for (SymbolType t : values()) {
            if (t.id == b) {
                return t;
            }
        }
        return null;
    }
}
