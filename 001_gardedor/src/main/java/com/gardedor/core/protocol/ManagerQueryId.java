/*
 * Gives each manager query constant a fixed long id, from UNSPEC as 0 up to AGENT_CONF_DETACH as
 * 10, which getId returns.
 */
package com.gardedor.core.protocol;

public enum ManagerQueryId {
    UNSPEC(0),
    
    AGENTS_ALL(1),
    AGENTS_SINGLE(2),
    
    CONFS_INFO(3),
    CONF_SAVE(4),
    CONF_READ(5),
    CONF_UPDATE_LABEL(6),
    CONF_ACTIVATE(7),
    CONF_DELETE(8),
    AGENT_CONF_ATTACH(9),
    AGENT_CONF_DETACH(10);

    private long qid;

    private ManagerQueryId(long qid) {
        this.qid = qid;
    }

    
    public long getId() {
        return qid;
    }
}
