/*
 * Gives each database query constant a fixed long id, from UNSPEC as 0 up to CALLSGRID as 12,
 * which getId returns.
 */
package com.gardedor.core.protocol;

public enum DatabaseQueryId {
    UNSPEC(0), 
    EXCEPTIONS_TOP(1),
    SYMBOLS(2),
    ONLINE_DATA(3),
    EXECUTIONS(4),
    KVMETRICS(5),
    FLAME_GRAPH(6),
    EXCEPTIONS_OCCURS(7),
    ROOT_CALLS(8),
    EXECUTION_STACK(9),
    EXTENSIONS(10),
    INDEX(11),
    CALLSGRID(12);
    
    private long qid;

    private DatabaseQueryId(long qid) {
        this.qid = qid;
    }

    
    public long getId() {
        return qid;
    }
}
