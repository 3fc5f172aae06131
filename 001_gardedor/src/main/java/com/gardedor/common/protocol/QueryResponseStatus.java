/*
 * Status codes written as a short after the request id in query response headers; from maps an
 * unknown code to null.
 */
package com.gardedor.common.protocol;

public enum QueryResponseStatus {
    SUCCESS(0x01),
    ERROR(0x02),
    ENOENT(0x03),
    INCOMPLETE(0x04),
    TIMEOUT(0x05);

    public final short rawValue;

    private QueryResponseStatus(int b) {
        this.rawValue = (short) b;
    }

    public static QueryResponseStatus from(short b) {
        for (QueryResponseStatus mt : values()) {
            if (mt.rawValue == b)
                return mt;
        }
        return null;
    }
}
