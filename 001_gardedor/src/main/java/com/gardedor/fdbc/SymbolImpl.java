/*
 * Named symbol with an id and type whose display name, and for methods a description, are derived
 * from the raw name. It can be built from parts or read from a buffer. Method raw names are joined
 * and split around character '\37'.
 */
package com.gardedor.fdbc;

import com.gardedor.api.fdbc.Symbol;
import com.gardedor.api.fdbc.SymbolType;

import java.nio.ByteBuffer;

public class SymbolImpl implements Symbol
{
    private final long id;
    private final SymbolType type;
    private String name;
    private String description; // only for methods
    private String rawName;
    private Object userDefined;

    public SymbolImpl(long id, SymbolType type)
    {
        this.type = type;
        this.id = id;
        // Symbols built this way keep name null, so toString prints the hex id; for example, id
        // 255 gives "0xFF".
        this.rawName = "";
    }

    public SymbolImpl(long id, SymbolType type, String rawName)
    {
        this(id, type);
        this.rawName = rawName;
        setNames(rawName);
    }

    /**
     * Reads an unsigned 4-byte id, then an unsigned 2-byte name length, then that many bytes
     * decoded with the platform default charset.
     */
    public SymbolImpl(ByteBuffer bb, SymbolType type)
    {
        this.type = type;
        this.id = bb.getInt() & 0xffffffffL;
        int nameLen = bb.getShort() & 0x0000ffff;
        byte[] bName = new byte[nameLen];
        bb.get(bName);
        this.rawName = new String(bName);
        setNames(rawName);
    }

    private void setNames(String rawName)
    {
        if (SymbolType.SYMBOL_CLASS == type) {
            this.name = rawName.replaceAll("/", ".");
        }
        else if (SymbolType.SYMBOL_METHOD == type) {
            // Example: raw "run\37()V" gives name "run" and description "()V".
            int end = rawName.indexOf('\37');
            if (-1 != end) {
                this.name = rawName.substring(0, end);
                this.description = rawName.substring(end + 1, rawName.length());
            } else {
                this.name = rawName;
                this.description = "unspecified";
            }
        }
        else {
            this.name = rawName;
        }
    }

    /**
     * Joins trimmed names with '\37', so combineNames("run", " ()V ") gives "run\37()V". Null or
     * empty input returns null.
     */
    public static String combineNames(String ... names)
    {
        if (names == null || 0 == names.length)
            return null;

        StringBuilder combined = new StringBuilder();
        for (int i = 0; i < names.length - 1; i++) {
            combined.append(names[i].trim());
            combined.append('\37');
        }
        combined.append(names[names.length - 1].trim());
        return combined.toString();
    }

    @Override
    public long getId()
    {
        return id;
    }

    @Override
    public String getName()
    {
        return this.name;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    public Object getUserDefined()
    {
        return userDefined;
    }

    public void setUserDefined(Object object)
    {
        this.userDefined = object;
    }

    @Override
    public String toString()
    {
        if (name == null)
            return String.format("0x%s", Long.toHexString(id).toUpperCase());
        else
            return String.format("%s", name);
    }

    /**
     * Hashes rawName only, which stays consistent with equals because equal symbols share rawName.
     */
    @Override
    public int hashCode()
    {
        return rawName.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof SymbolImpl))
            return false;

        if (obj == this)
            return true;

        SymbolImpl s = (SymbolImpl) obj;
        return s.type == this.type && s.id == this.id && s.rawName.equals(this.rawName);
    }

    @Override
    public SymbolType getType()
    {
        return type;
    }

    @Override
    public String getRawName()
    {
        return rawName;
    }

    /**
     * Rebuilds from id, type and rawName, so the names are derived again and userDefined is not
     * carried over.
     */
    @Override
    public Symbol clone()
    {
        return new SymbolImpl(this.id, this.type, this.rawName);
    }
}
