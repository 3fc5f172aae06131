package com.gardedor.fdbc;

import java.util.Arrays;

/**
 * Binary identifier of a stored record.
 */
public abstract class Id
{
    private final byte[] id;

    protected Id(int size)
    {
        id = new byte[size];
    }

    public byte[] get()
    {
        return id;
    }

    public void set(byte[] value)
    {
        System.arraycopy(value, 0, id, 0, Math.min(value.length, id.length));
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(id);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if (obj == null || obj.getClass() != getClass())
            return false;
        return Arrays.equals(id, ((Id) obj).id);
    }
}
