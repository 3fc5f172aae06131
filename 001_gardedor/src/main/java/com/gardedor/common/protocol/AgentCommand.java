/*
 * Maps agent command ids to enum constants and builds the framed AGENT_COMMAND message header for
 * one command.
 */
package com.gardedor.common.protocol;

import java.nio.ByteBuffer;

public enum AgentCommand {
    HOTMETHOD_ENABLE(0x00000001L),
    HOTMETHOD_DISABLE(0x00000002L),
    LOGGER_UPDATE(0x00000003L),
    PROFILE_RELOAD(0x00000004L),
    DATABASE_UPDATE(0x00000005L),
    INSTR_METHODS_DUMP(0x00000006L),
    PROFILE_UNLOAD(0x00000007L);

    public final long rawValue;

    AgentCommand(long b) {
        this.rawValue = b;
    }

    /**
     * A linear scan over the constants; an id with no match yields null, so callers must check the
     * result before use.
     */
    public static AgentCommand from(long id) {
        for (AgentCommand qid : values()) {
            if (id == qid.rawValue)
                return qid;
        }
        return null;
    }

    /**
     * Delegates to MessageType.command, which writes the type byte, length and command id, leaving
     * querySize bytes for the caller to fill.
     */
    public ByteBuffer encode(int querySize) {
        return MessageType.AGENT_COMMAND.command(rawValue, querySize);
    }
}
