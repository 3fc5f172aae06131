/*
 * Gives each class-loader instrumentation status a short label, which can differ from the constant
 * name (DONT_INSTRUMENT shows SKIPPED), and a code from 1 to 4 returned as a short.
 */
package com.gardedor.common;

public enum ClassLoaderInstrumentStatus {

    PENDING("PENDING", 1),
    DONT_INSTRUMENT("SKIPPED", 2),
    INSTRUMENTED("INSTRUM", 3),
    INSTRUMENT_NOT_NEEDED("NO NEED", 4);
    private final String name;
    private final short value;

    private ClassLoaderInstrumentStatus(String name, int value) {
        this.name = name;
        this.value = (short) value;
    }

    public String getName() {
        return name;
    }

    public short getValue() {
        return value;
    }
}
