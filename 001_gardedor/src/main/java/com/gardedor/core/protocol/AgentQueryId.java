/*
 * Gives each agent query constant a fixed long id, from UNSPEC as 0 up to PULL_LOGS as 8, which
 * getId returns.
 */
package com.gardedor.core.protocol;

public enum AgentQueryId {
    UNSPEC(0), 
    PULL_HOTMETHODS(1), 
    PULL_JMX_MBEANS(2), 
    PULL_PACKAGES(3), 
    PULL_CLASSBYTES(4), 
    PULL_CLASSLOADERS(5), 
    PULL_JVM_PROPS(6),
    PULL_THREAD_DUMP(7),
    PULL_LOGS(8);
    
    private long qid;

    private AgentQueryId(long qid) {
        this.qid = qid;
    }

    
    public long getId() {
        return qid;
    }
}
