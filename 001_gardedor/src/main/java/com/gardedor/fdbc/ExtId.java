package com.gardedor.fdbc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Identifier of a call's extension record (parameters, exception stack trace) in the
 * calls extension file <day>.<hour>.x.
 * Layout: [DAY 16b][HOUR 5b][OFFSET 43b] [SIZE 32b] -- the offset is relative to the root call's
 * global extension offset as stored in a call record, absolute once updated.
 */
public final class ExtId extends Id
{
    public static final int SIZE = 12;
    private static final long EXT_ID_MASK_DAY    = 0xffff000000000000L;
    private static final long EXT_ID_MASK_HOUR   = 0x0000f80000000000L;
    private static final long EXT_ID_MASK_OFFSET = 0x000007ffffffffffL;

    private long eid;
    private int size;

    private void init()
    {
        ByteBuffer b = ByteBuffer.wrap(super.get());
        b.order(ByteOrder.BIG_ENDIAN);
        b.putLong(eid);
        b.putInt(size);
    }

    public ExtId(ByteBuffer bb)
    {
        super(SIZE);
        eid = bb.getLong();
        size = bb.getInt();
        init();
    }

    public void update(long boff, long day, long hour)
    {
        eid = (day << 48) | (hour << 43) | (boff & EXT_ID_MASK_OFFSET);
        init();
    }

    public long getDay()
    {
        return (eid & EXT_ID_MASK_DAY) >>> 48;
    }

    public long getHour()
    {
        return (eid & EXT_ID_MASK_HOUR) >>> 43;
    }

    public long getBoff()
    {
        return eid & EXT_ID_MASK_OFFSET;
    }

    public int getSize()
    {
        return size;
    }
}
