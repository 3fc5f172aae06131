/*
 * Maps each query response status to a short code, from UNSPEC as 0 to INCOMPLETE as 4. fromValue
 * maps any code with no matching constant to UNSPEC, not null.
 */
package com.gardedor.core.protocol;

public enum QueryResponseStatus {
    UNSPEC((short)0), SUCCESS((short)1), ERROR((short)2), ENOENT((short)3), INCOMPLETE((short)4);

    private short qid;

    private QueryResponseStatus(short qid) {
        this.qid = qid;
    }

    
    public short getId() {
        return qid;
    }
    
    public static QueryResponseStatus fromValue(short b) {
        for (QueryResponseStatus mt : QueryResponseStatus.values()) {
            if (mt.qid == b) {
                return mt;
            }
        }
        return UNSPEC;
    }
}
