/*
 * Ten-byte id: an 8-byte packed value followed by a 2-byte count, written big-endian into the
 * bytes of Id.
 */
package com.gardedor.fdbc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class RCallId extends Id
{
    private static final int SIZE = 10;
    /**
     * Layout: day in bits 48-63, hour in bits 43-47 and offset in bits 0-42. For example, day 3,
     * hour 5 and offset 7 read back unchanged. Values must fit these widths to round-trip.
     */
    private static final long RCALL_ID_MASK_DAY    = 0xffff000000000000L;
    private static final long RCALL_ID_MASK_HOUR   = 0x0000f80000000000L;
    private static final long RCALL_ID_MASK_OFFSET = 0x000007ffffffffffL;

    private long rid;
    private int ccnt;

    private void init()
    {
        ByteBuffer b = ByteBuffer.wrap(super.get());
        b.order(ByteOrder.BIG_ENDIAN);
        b.rewind();
        b.putLong(rid);
        b.putShort((short)ccnt);
    }

    public RCallId(ByteBuffer bb)
    {
        super(SIZE);
        rid = bb.getLong();
        // Read in bb's own byte order; a count above 32767 comes back negative.
        this.ccnt = bb.getShort();
        init();
    }

    public RCallId(long day, long hour, long offset, int ccnt)
    {
        super(SIZE);
        this.rid = encode(day, hour, offset);
        this.ccnt = ccnt;
        init();
    }

    private long encode(long d, long h, long offset)
    {
        return (d << 48) | (h << 43) | offset;
    }

    public long getDay()
    {
        return (rid & RCALL_ID_MASK_DAY) >>> 48;
    }

    public long getHour()
    {
        return (rid & RCALL_ID_MASK_HOUR) >>> 43;
    }

    public long getOffset()
    {
        return rid & RCALL_ID_MASK_OFFSET;
    }
}
