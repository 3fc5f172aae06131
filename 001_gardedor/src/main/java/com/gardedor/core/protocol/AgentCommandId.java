/*
 * Gives each agent command constant a fixed long id, from UNSPEC as 0 up to CONFIGURATION_UNLOAD
 * as 7, which getId returns.
 */
package com.gardedor.core.protocol;

public enum AgentCommandId {
    UNSPEC(0), 
    HOTMETHOD_ENABLE(1),
    HOTMETHOD_DISABLE(2),
    LOGGER_UPDATE(3),
    CONFIGURATION_RELOAD(4),
    DATABASE_RETARGET(5),
    DUMP_INSTR_METHODS(6),
    CONFIGURATION_UNLOAD(7);
    
    private long qid;

    private AgentCommandId(long qid) {
        this.qid = qid;
    }

    
    public long getId() {
        return qid;
    }
}
